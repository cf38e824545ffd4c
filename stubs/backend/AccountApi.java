// Stand-in for the app's own server: accounts (login, logout), coins, bonus coins, reward history, the user's
// shared Wi-Fi (history, delete) and the app version. Accounts live in Store.data "accounts" by user id,
// bonus amounts in "bonus" by event type; shared Wi-Fi is WifiApi's "wifi" table.
package backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountApi {
    static void routes() {
        WapleServer.route(Paths.LOGIN, AccountApi::login);
        WapleServer.route(Paths.LOGOUT, AccountApi::logout);
        WapleServer.route(Paths.COINS, AccountApi::coins);
        WapleServer.route(Paths.BONUS, AccountApi::bonus);
        WapleServer.route(Paths.REWARDS, AccountApi::rewards);
        WapleServer.route(Paths.SHARES, AccountApi::shares);
        WapleServer.route(Paths.SHARES_DELETE, AccountApi::deleteShares);
        WapleServer.route(Paths.VERSION, r -> new JSONObject().put("version", Store.data.getJSONObject("app").getString("version")));
    }

    static synchronized JSONObject accounts() throws Exception {
        if (!Store.data.has("accounts")) Store.data.put("accounts", new JSONObject());
        return Store.data.getJSONObject("accounts");
    }

    /** The account named by b's userid, or null when b is absent or names none. */
    static JSONObject account(Req r) throws Exception {
        return r.param("b") == null ? null : accounts().optJSONObject(r.body().optString("userid"));
    }

    /** b = {userid, type}: links the user key to the account, made on its first login. */
    static Object login(Req r) throws Exception {
        JSONObject b = r.body();
        String id = b.getString("userid");
        if (!accounts().has(id)) {
            accounts().put(id, new JSONObject().put("type", b.getInt("type")).put("coins", 0).put("rewards", new JSONArray()));
        }
        r.user().put("userid", id);
        return new JSONObject().put("status", 0);
    }

    /** b = {userid, udid}: the user key is retired; the reply carries a fresh one for the device. */
    static Object logout(Req r) throws Exception {
        String udid = r.body().optString("udid");
        String key = UUID.randomUUID().toString().replace("-", "");
        Store.users().put(key, new JSONObject().put("created", System.currentTimeMillis()).put("device", udid));
        Object reply = r.reply(new JSONObject().put("userkey", key));
        Store.users().remove(r.userKey());
        return reply;
    }

    static Object coins(Req r) throws Exception {
        JSONObject acc = account(r);
        return r.reply(new JSONObject().put("a", acc == null ? 0 : acc.getInt("coins")));
    }

    /** b = {userid, type}: each bonus event pays once per account ({"event": -1} after that). */
    static Object bonus(Req r) throws Exception {
        JSONObject acc = account(r);
        if (acc == null) throw new Req.Fail(-1);
        int type = r.body().getInt("type");
        JSONArray rewards = acc.getJSONArray("rewards");
        for (int i = 0; i < rewards.length(); i++) {
            if (rewards.getJSONObject(i).getInt("type") == type) return new JSONObject().put("status", 0).put("event", -1);
        }
        int coin = Store.data.getJSONObject("bonus").getInt(String.valueOf(type));
        acc.put("coins", acc.getInt("coins") + coin);
        rewards.put(new JSONObject().put("type", type).put("coin", coin).put("regdate", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        return new JSONObject().put("status", 0).put("event", type);
    }

    static Object rewards(Req r) throws Exception {
        JSONObject acc = account(r);
        return r.reply(new JSONObject().put("a", acc == null ? new JSONArray() : acc.getJSONArray("rewards")));
    }

    /** The user's shared Wi-Fi (WifiApi's "wifi" rows by BSSID) that it shared as this user key or as the account in b. */
    static JSONObject mine(Req r, String userid) throws Exception {
        JSONObject wifi = WifiApi.table("wifi"), out = new JSONObject();
        for (String bssid : keys(wifi)) {
            String sharer = wifi.getJSONObject(bssid).optString("sharer");
            if (sharer.equals(r.userKey()) || sharer.equals(userid)) out.put(bssid, wifi.getJSONObject(bssid));
        }
        return out;
    }

    static Iterable<String> keys(JSONObject o) {
        return o::keys;
    }

    static Object shares(Req r) throws Exception {
        JSONObject mine = mine(r, r.param("b") == null ? null : r.body().optString("userid", null));
        JSONArray out = new JSONArray();
        for (String bssid : keys(mine)) {
            JSONObject w = mine.getJSONObject(bssid);
            out.put(new JSONObject().put("idx", w.optString("wifi_idx", bssid)).put("ssid", w.getString("ssid")).put("regdate", w.optString("regdate")));
        }
        return r.reply(new JSONObject().put("a", out));
    }

    /** b = {wifi_idx: [..], userid or userkey}: the user's shares with those indexes are removed. */
    static Object deleteShares(Req r) throws Exception {
        JSONObject b = r.body(), mine = mine(r, b.optString("userid", null));
        JSONArray idx = b.getJSONArray("wifi_idx");
        for (int i = 0; i < idx.length(); i++) {
            for (String bssid : keys(mine)) {
                if (mine.getJSONObject(bssid).optString("wifi_idx", bssid).equals(idx.getString(i))) WifiApi.table("wifi").remove(bssid);
            }
        }
        return new JSONObject().put("status", 0);
    }
}
