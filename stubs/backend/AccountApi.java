// Stand-in for the app's own server: accounts (login, logout), coins, bonus coins, reward history, the user's
// shared Wi-Fi (history, delete) and the app version. Accounts live in Store.data "accounts" by user id;
// shares in "shares" ({idx, ssid, regdate, coin, userkey, userid}); bonus amounts in "bonus" by event type.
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
        reward(acc, type, Store.data.getJSONObject("bonus").getInt(String.valueOf(type)));
        return new JSONObject().put("status", 0).put("event", type);
    }

    /** Adds coins (negative: takes them) and the history row. */
    static void reward(JSONObject acc, int type, int coin) throws Exception {
        acc.put("coins", acc.getInt("coins") + (type < 0 ? -coin : coin));
        acc.getJSONArray("rewards").put(new JSONObject().put("type", type).put("coin", coin)
                .put("regdate", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
    }

    static Object rewards(Req r) throws Exception {
        JSONObject acc = account(r);
        return r.reply(new JSONObject().put("a", acc == null ? new JSONArray() : acc.getJSONArray("rewards")));
    }

    /** A share is the user's when its user key is this one or its user id is the account's. */
    static boolean mine(JSONObject share, Req r, String userid) throws Exception {
        return share.optString("userkey").equals(r.userKey()) || (userid != null && userid.equals(share.optString("userid", null)));
    }

    static Object shares(Req r) throws Exception {
        String userid = r.param("b") == null ? null : r.body().optString("userid", null);
        JSONArray all = Store.data.optJSONArray("shares"), out = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            if (mine(all.getJSONObject(i), r, userid)) out.put(all.getJSONObject(i));
        }
        return r.reply(new JSONObject().put("a", out));
    }

    /** b = {wifi_idx: [..], userid or userkey}: removes the user's shares and takes back the coins they earned (-100 if short). */
    static Object deleteShares(Req r) throws Exception {
        JSONObject b = r.body();
        String userid = b.optString("userid", null);
        JSONArray idx = b.getJSONArray("wifi_idx"), all = Store.data.optJSONArray("shares"), keep = new JSONArray();
        int coin = 0;
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            boolean picked = false;
            for (int j = 0; j < idx.length(); j++) picked |= idx.getString(j).equals(s.getString("idx"));
            if (picked && mine(s, r, userid)) coin += s.optInt("coin");
            else keep.put(s);
        }
        JSONObject acc = userid == null ? null : accounts().optJSONObject(userid);
        if (coin > 0 && (acc == null || acc.getInt("coins") < coin)) throw new Req.Fail(-100);
        if (coin > 0) reward(acc, -10, coin);
        Store.data.put("shares", keep);
        return new JSONObject().put("status", 0);
    }
}
