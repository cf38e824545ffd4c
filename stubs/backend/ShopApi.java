// Stand-in for the app's own server: shops near a position, shop detail, reviews, clicks and conversions,
// users' texts on venues; also the venue search (explore, venue detail with photos and tips) and the reverse
// geocoding that the app asks of outside services, all from the shops, venues and places in seed.json; the
// photos, ad images and icons those name are plain one-colour images.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopApi {
    static final double NEAR_METRES = 3000;

    static void routes() {
        WapleServer.route(Paths.SHOPS_NEAR, ShopApi::near);
        WapleServer.route(Paths.SHOPS_CLICK, ShopApi::click);
        WapleServer.route(Paths.SHOPS_DETAIL, ShopApi::detail);
        WapleServer.route(Paths.SHOPS_REVIEWS, ShopApi::reviews);
        WapleServer.route(Paths.SHOPS_REVIEWS_ADD, ShopApi::addReview);
        WapleServer.route(Paths.VENUE_TEXTS, ShopApi::texts);
        WapleServer.route(Paths.VENUE_TEXTS_ADD, ShopApi::addText);
        WapleServer.route(Paths.GEOCODE, ShopApi::geocode);
        WapleServer.route(Paths.VENUES + "explore", ShopApi::explore);
        // every shop photo (green), shop ad image (purple) and venue category icon (red)
        WapleServer.route("photos/", r -> WifiApi.image(r, "0P0"));
        WapleServer.route("ads/", r -> WifiApi.image(r, "p0`"));
        WapleServer.route("icons/", r -> WifiApi.image(r, "  p"));
        JSONArray venues = Store.data.optJSONArray("venues");
        for (int i = 0; venues != null && i < venues.length(); i++) {
            final JSONObject v = venues.optJSONObject(i);
            WapleServer.route(Paths.VENUES + v.optString("id"), r -> venue(r, v));
        }
    }

    /** Metres between two positions (haversine). */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(h));
    }

    /** Absolute URL on this server for a stored relative image path. */
    static String url(Req r, String path) {
        return "http://" + r.exchange.getRequestHeaders().getFirst("Host") + "/" + path;
    }

    static JSONObject shop(Object idx) throws Req.Fail {
        JSONArray shops = Store.data.optJSONArray("shops");
        for (int i = 0; shops != null && i < shops.length(); i++)
            if (String.valueOf(idx).equals(shops.optJSONObject(i).optString("idx"))) return shops.optJSONObject(i);
        throw new Req.Fail(-1);
    }

    /** b = {la, lo, lang}: the shops within NEAR_METRES, nearest first. */
    static Object near(Req r) throws Exception {
        JSONObject b = r.body();
        final double la = b.getDouble("la"), lo = b.getDouble("lo");
        List<JSONObject> found = new ArrayList<>();
        JSONArray shops = Store.data.getJSONArray("shops");
        for (int i = 0; i < shops.length(); i++) {
            JSONObject s = shops.getJSONObject(i);
            if (metres(la, lo, s.getDouble("lat"), s.getDouble("lng")) <= NEAR_METRES) found.add(s);
        }
        found.sort((x, y) -> Double.compare(metres(la, lo, x.optDouble("lat"), x.optDouble("lng")), metres(la, lo, y.optDouble("lat"), y.optDouble("lng"))));
        JSONArray a = new JSONArray();
        for (JSONObject s : found)
            a.put(new JSONObject().put("idx", s.getInt("idx")).put("lat", s.getDouble("lat")).put("lng", s.getDouble("lng"))
                    .put("name", s.getString("name")).put("introduce", s.getString("introduce")).put("address", s.getString("address"))
                    .put("url", url(r, s.getString("url"))).put("phone", s.getString("phone")));
        return r.reply(new JSONObject().put("a", a));
    }

    /** shop_idx with click=1 (a carousel tap) or conversion=1 (a detail screen kept open): counted per shop. */
    static Object click(Req r) throws Exception {
        JSONObject s = shop(r.param("shop_idx"));
        for (String k : new String[]{"click", "conversion"})
            if (r.param(k) != null) s.put(k + "s", s.optInt(k + "s") + Integer.parseInt(r.param(k)));
        return new JSONObject().put("status", 0);
    }

    /** b = {idx, lang}: photos (a[].url), the menu string and the ad image (c). */
    static Object detail(Req r) throws Exception {
        JSONObject s = shop(r.body().get("idx"));
        JSONArray a = new JSONArray();
        JSONArray photos = s.getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) a.put(new JSONObject().put("url", url(r, photos.getString(i))));
        JSONObject d = new JSONObject().put("a", a).put("menu", s.optString("menu", "none"));
        if (s.has("ad")) d.put("c", url(r, s.getString("ad")));
        return r.reply(d);
    }

    /** b = {idx, lang}: the shop's reviews, newest first. */
    static Object reviews(Req r) throws Exception {
        JSONArray stored = shop(r.body().get("idx")).getJSONArray("reviews"), a = new JSONArray();
        for (int i = stored.length() - 1; i >= 0; i--) a.put(stored.get(i));
        return r.reply(new JSONObject().put("a", a));
    }

    /** b = {idx, talk}: stores the review with today's date and its writer. */
    static Object addReview(Req r) throws Exception {
        JSONObject b = r.body();
        shop(b.get("idx")).getJSONArray("reviews").put(new JSONObject().put("talk", b.getString("talk"))
                .put("regdate", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).put("user", r.userKey()));
        return new JSONObject().put("status", 0);
    }

    static JSONArray venueTexts(String id) throws Exception {
        JSONObject all = Store.data.getJSONObject("venue_texts");
        if (!all.has(id)) all.put(id, new JSONArray());
        return all.getJSONArray(id);
    }

    /** foursquareId: the users' texts on that venue (info[].text, timestamp in ms). */
    static Object texts(Req r) throws Exception {
        return new JSONObject().put("status", 0).put("info", venueTexts(r.param("foursquareId")));
    }

    /** foursquareId, text, udid: stores one more text. */
    static Object addText(Req r) throws Exception {
        venueTexts(r.param("foursquareId")).put(new JSONObject().put("text", r.param("text"))
                .put("timestamp", System.currentTimeMillis()).put("udid", r.param("udid")));
        return new JSONObject().put("status", 0);
    }

    /** latlng = "lat,lng": the address of the nearest stored place, in the geocoding reply's shape. */
    static Object geocode(Req r) throws Exception {
        String[] ll = r.param("latlng").split(",");
        double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
        JSONArray places = Store.data.getJSONArray("places"), results = new JSONArray();
        JSONObject best = null;
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            if (best == null || metres(lat, lng, p.getDouble("lat"), p.getDouble("lng")) < metres(lat, lng, best.getDouble("lat"), best.getDouble("lng")))
                best = p;
        }
        // This stub gives at most one result, holding only formatted_address. The Google Geocoding
        // API can return several results, and each of them also carries address_components,
        // geometry, place_id and types.
        if (best != null) results.put(new JSONObject().put("formatted_address", best.getString("address")));
        return new JSONObject().put("results", results).put("status", best == null ? "ZERO_RESULTS" : "OK");
    }

    /** A stored venue as the venue search shows it: category icon made absolute. */
    static JSONObject venueJson(Req r, JSONObject v) throws Exception {
        JSONObject out = new JSONObject(v.toString());
        out.remove("photos");
        out.remove("tips");
        JSONObject cat = out.getJSONArray("categories").getJSONObject(0);
        cat.put("icon", new JSONObject().put("prefix", url(r, cat.getString("icon") + "_")).put("suffix", ".png"));
        return out;
    }

    /** ll = "lat,lng", limit: the venues within NEAR_METRES with their distance, as one group. */
    static Object explore(Req r) throws Exception {
        String[] ll = r.param("ll").split(",");
        double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
        int limit = r.param("limit") == null ? 30 : Integer.parseInt(r.param("limit"));
        JSONArray venues = Store.data.getJSONArray("venues"), items = new JSONArray();
        // Only ll and limit are read here. Other explore parameters, such as radius, query or the
        // client credentials, are ignored. Venues within the fixed NEAR_METRES come back in stored
        // order as one group without a type or name. The Foursquare explore endpoint applies those
        // parameters and rejects requests without credentials.
        for (int i = 0; i < venues.length() && items.length() < limit; i++) {
            JSONObject v = venueJson(r, venues.getJSONObject(i)), loc = v.getJSONObject("location");
            double m = metres(lat, lng, loc.getDouble("lat"), loc.getDouble("lng"));
            if (m > NEAR_METRES) continue;
            loc.put("distance", (int) Math.round(m));
            items.put(new JSONObject().put("venue", v));
        }
        return new JSONObject().put("meta", new JSONObject().put("code", 200))
                .put("response", new JSONObject().put("groups", new JSONArray().put(new JSONObject().put("items", items))));
    }

    /** One venue with its photos (prefix + size + suffix) and tips (createdAt in seconds). */
    static Object venue(Req r, JSONObject stored) throws Exception {
        JSONObject v = venueJson(r, stored);
        JSONArray photos = new JSONArray(), names = stored.getJSONArray("photos");
        for (int i = 0; i < names.length(); i++)
            photos.put(new JSONObject().put("prefix", url(r, names.getString(i) + "_")).put("suffix", ".png"));
        v.put("photos", new JSONObject().put("count", photos.length()).put("groups", new JSONArray().put(new JSONObject().put("items", photos))));
        v.put("tips", new JSONObject().put("groups", new JSONArray().put(new JSONObject().put("items", stored.getJSONArray("tips")))));
        return new JSONObject().put("meta", new JSONObject().put("code", 200)).put("response", new JSONObject().put("venue", v));
    }
}
