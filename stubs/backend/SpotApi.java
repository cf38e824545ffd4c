// Stand-in for the app's own server: Wi-Fi spots and partner shops of the map tab (WapleSpotFragment),
// from the seed's "spots" and "spotShops".
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpotApi {
    static final String AREA = "mamamo";     // spots and shops inside the visible map area
    static final String CLICK = "shopstat2"; // a tap on a partner shop's details

    static void routes() {
        WapleServer.route(AREA, SpotApi::area);
        WapleServer.route(CLICK, SpotApi::click);
    }

    /** b = {neLat, swLat, neLng, swLng} (two corners, in any order); i = {a: spots inside, b: shops inside with wifi_cnt}. */
    static Object area(Req r) throws Exception {
        JSONObject q = r.body();
        double lat1 = q.getDouble("neLat"), lat2 = q.getDouble("swLat"), lng1 = q.getDouble("neLng"), lng2 = q.getDouble("swLng");
        JSONArray spots = Store.data.optJSONArray("spots"), shops = Store.data.optJSONArray("spotShops");
        JSONArray a = new JSONArray(), b = new JSONArray();
        for (int i = 0; spots != null && i < spots.length(); i++) {
            if (inside(spots.getJSONObject(i), lat1, lat2, lng1, lng2)) a.put(spots.getJSONObject(i));
        }
        for (int i = 0; shops != null && i < shops.length(); i++) {
            JSONObject shop = shops.getJSONObject(i);
            if (!inside(shop, lat1, lat2, lng1, lng2)) continue;
            int wifi = 0;
            for (int j = 0; spots != null && j < spots.length(); j++) {
                if (spots.getJSONObject(j).optInt("shop_idx", -1) == shop.getInt("idx")) wifi++;
            }
            b.put(new JSONObject(shop.toString()).put("wifi_cnt", wifi));
        }
        return r.reply(new JSONObject().put("a", a).put("b", b));
    }

    static boolean inside(JSONObject o, double lat1, double lat2, double lng1, double lng2) throws Exception {
        double lat = o.getDouble("lat"), lng = o.getDouble("lng");
        return lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2) && lng >= Math.min(lng1, lng2) && lng <= Math.max(lng1, lng2);
    }

    /** shop_idx, click: counts the taps per shop in "spotClicks". */
    static synchronized Object click(Req r) throws Exception {
        JSONObject clicks = Store.data.optJSONObject("spotClicks");
        if (clicks == null) Store.data.put("spotClicks", clicks = new JSONObject());
        clicks.put(r.param("shop_idx"), clicks.optInt(r.param("shop_idx")) + Integer.parseInt(r.param("click")));
        return new JSONObject().put("status", 0);
    }
}
