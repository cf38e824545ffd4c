// Stand-in for the app's own server: the map tab's spots (WapleSpotFragment), i.e. the stored Wi-Fi keys
// ("wifi", by BSSID) that have a position, and the partner shops ("shops") inside the visible area;
// also the older Wi-Fi list's paths (WifiMgrFragment, WifiInfoResendIntentService) for the same keys.
package backend;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpotApi {
    static final String AREA = "mamamo";     // spots and shops inside the visible map area
    static final String CLICK = "shopstat2"; // a tap on a partner shop's details: counted as shops/click

    static void routes() {
        WapleServer.route(AREA, SpotApi::area);
        WapleServer.route(CLICK, ShopApi::click);
        WapleServer.route("secor", WifiApi::keys);
        WapleServer.route("younf", WifiApi::share);
        WapleServer.route("wiloc", SpotApi::location);
    }

    /** b = {neLat, swLat, neLng, swLng} (two corners, in any order); i = {a: spots inside, b: shops inside with wifi_cnt}. */
    static synchronized Object area(Req r) throws Exception {
        JSONObject q = r.body();
        double[] box = {q.getDouble("neLat"), q.getDouble("swLat"), q.getDouble("neLng"), q.getDouble("swLng")};
        JSONObject wifi = WifiApi.table("wifi");
        JSONArray shops = Store.data.optJSONArray("shops"), a = new JSONArray(), b = new JSONArray();
        for (Iterator<String> it = wifi.keys(); it.hasNext(); ) {
            String bssid = it.next();
            JSONObject row = wifi.getJSONObject(bssid);
            if (row.has("lat") && inside(row, box)) a.put(new JSONObject(row.toString()).put("bssid", bssid).put("address", row.optString("address")));
        }
        for (int i = 0; shops != null && i < shops.length(); i++) {
            JSONObject shop = shops.getJSONObject(i);
            if (!inside(shop, box)) continue;
            int cnt = 0;
            for (Iterator<String> it = wifi.keys(); it.hasNext(); ) {
                if (wifi.getJSONObject(it.next()).optInt("shop_idx", -1) == shop.getInt("idx")) cnt++;
            }
            b.put(new JSONObject(shop.toString()).put("wifi_cnt", cnt));
        }
        return r.reply(new JSONObject().put("a", a).put("b", b));
    }

    static boolean inside(JSONObject o, double[] box) throws Exception {
        double lat = o.getDouble("lat"), lng = o.getDouble("lng");
        return lat >= Math.min(box[0], box[1]) && lat <= Math.max(box[0], box[1])
                && lng >= Math.min(box[2], box[3]) && lng <= Math.max(box[2], box[3]);
    }

    /** b = {bssid, lat, lng}: the position of a stored Wi-Fi key that has none yet. */
    static synchronized Object location(Req r) throws Exception {
        JSONObject b = r.body(), row = WifiApi.table("wifi").optJSONObject(b.getString("bssid"));
        if (row == null) throw new Req.Fail(-1);
        if (!row.has("lat")) row.put("lat", b.getDouble("lat")).put("lng", b.getDouble("lng"));
        return r.reply(new JSONObject());
    }
}
