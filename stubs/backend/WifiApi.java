// Stand-in for the app's own server: shared Wi-Fi keys by BSSID (lookup and share), the ads and the
// shop promotions it holds for them, the promotion thumbnails, and the page the app's internet check
// fetches (tests reach it through the JVM's http.proxyHost setting).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiApi {
    static void routes() {
        WapleServer.route(Paths.WIFI_KEYS, WifiApi::keys);
        WapleServer.route(Paths.WIFI_SHARE, WifiApi::share);
        WapleServer.route(Paths.ADS_FRONT, WifiApi::front);
        WapleServer.route("wifi/thumb", r -> image(r, "`@ "));
        WapleServer.route("", r -> "ok");
    }

    static JSONObject table(String key) throws Exception {
        if (!Store.data.has(key)) Store.data.put(key, new JSONObject());
        return Store.data.getJSONObject(key);
    }

    /** b = {bssid: [..]}: a = the stored rows of those BSSIDs, b = the ads of those rows' shops. */
    static synchronized Object keys(Req r) throws Exception {
        JSONArray asked = r.body().getJSONArray("bssid");
        JSONObject wifi = table("wifi");
        JSONArray rows = new JSONArray(), ads = new JSONArray();
        JSONArray allAds = Store.data.optJSONArray("wifi_ads");
        for (int i = 0; i < asked.length(); i++) {
            JSONObject row = wifi.optJSONObject(asked.getString(i));
            if (row == null) continue;
            rows.put(new JSONObject(row.toString()).put("bssid", asked.getString(i)));
            for (int j = 0; allAds != null && j < allAds.length(); j++)
                if (allAds.getJSONObject(j).optInt("shop_idx", -2) == row.optInt("shop_idx", -1)) ads.put(allAds.getJSONObject(j));
        }
        return r.reply(new JSONObject().put("a", rows).put("b", ads));
    }

    /** b = {bssid, ssid, apkey?, type 0 key / 1 open, userid?}: stored for later lookups; -12 when already held. */
    static synchronized Object share(Req r) throws Exception {
        JSONObject b = r.body();
        JSONObject wifi = table("wifi");
        JSONObject old = wifi.optJSONObject(b.getString("bssid"));
        String key = b.optString("apkey", "null");
        if (old != null && key.equals(old.optString("apkey"))) throw new Req.Fail(-12);
        JSONObject row = old != null ? old : new JSONObject().put("status", 1);
        wifi.put(b.getString("bssid"), row.put("ssid", b.getString("ssid")).put("apkey", key)
                .put("type", b.getInt("type")).put("sharer", b.optString("userid", r.userKey())));
        return r.reply(new JSONObject());
    }

    /** b = {bssid, idx?}: the promotion of the shop behind that BSSID, a = notification now, b = alarm later. */
    static Object front(Req r) throws Exception {
        JSONObject promo = table("promos").optJSONObject(r.body().getString("bssid"));
        if (promo == null) throw new Req.Fail(-1);
        JSONObject ad = new JSONObject(promo.toString());
        ad.put("thumb", "http://" + r.exchange.getRequestHeaders().getFirst("Host") + "/wifi/thumb");
        JSONObject shop = ad.getJSONObject("shop");
        ad.remove("shop");
        return r.reply(new JSONObject().put(ad.has("timer") ? "b" : "a", new JSONArray().put(ad)).put("c", new JSONArray().put(shop)));
    }

    /** A 4x4 BMP of one colour (bgr: its blue, green and red bytes); all bytes stay below 0x80, so the text reply carries it unchanged. */
    static Object image(Req r, String bgr) {
        r.contentType = "image/bmp";
        StringBuilder s = new StringBuilder("BM");
        int[] head = {102, 0, 54, 40, 4, 4};
        for (int v : head) s.append((char) v).append("\0\0\0");
        s.append("\1\0\30\0").append("\0\0\0\0").append("0\0\0\0");
        for (int i = 0; i < 16; i++) s.append('\0');
        for (int i = 0; i < 16; i++) s.append(bgr);
        return s;
    }
}
