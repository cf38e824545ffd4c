// Stand-in for the app's own server: usage counters (WifiLogger), ad impressions/clicks (AdTracker) and the totals (WifiStats).
package backend;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsApi {
    static void routes() {
        WapleServer.route(Paths.STATS_EVENTS, StatsApi::events);
        WapleServer.route(Paths.ADS_TRACK, StatsApi::adTrack);
        WapleServer.route(Paths.STATS_TOTAL, StatsApi::total);
    }

    /** Counters that count as a use of a shared Wi-Fi. */
    static final String[] USES = {"free_wifi_succ", "pw_wifi_succ", "auto_succ", "manual_succ"};

    /** a = user key (plain), b = [{days, counter: count, ...}]: each counter is added to the stored total. */
    static synchronized Object events(Req r) throws Exception {
        if (r.param("a") == null || !Store.users().has(r.param("a"))) throw new Req.Fail(-400);
        JSONArray logs = new JSONArray(r.param("b"));
        JSONObject events = section("stat_events");
        for (int i = 0; i < logs.length(); i++) add(events, logs.getJSONObject(i), "days");
        return new JSONObject().put("status", 0);
    }

    /** c = [{days, ad_idx, imp, click}]: counts are added per ad. */
    static synchronized Object adTrack(Req r) throws Exception {
        JSONArray rows = new JSONArray(r.param("c"));
        JSONObject ads = section("ad_track");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String idx = row.getString("ad_idx");
            if (!ads.has(idx)) ads.put(idx, new JSONObject());
            add(ads.getJSONObject(idx), row, "days", "ad_idx");
        }
        return new JSONObject().put("status", 0);
    }

    /** a = RSA(user key); i = {a: shared Wi-Fi keys stored, b: uses counted from the received counters}. */
    static synchronized Object total(Req r) throws Exception {
        r.userKey();
        JSONObject wifi = Store.data.optJSONObject("wifi");
        long uses = 0;
        for (String k : USES) uses += section("stat_events").optLong(k);
        return r.reply(new JSONObject().put("a", wifi == null ? 0 : wifi.length()).put("b", uses));
    }

    private static JSONObject section(String name) throws Exception {
        if (!Store.data.has(name)) Store.data.put(name, new JSONObject());
        return Store.data.getJSONObject(name);
    }

    private static void add(JSONObject to, JSONObject counts, String... skip) throws Exception {
        for (Iterator<String> it = counts.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!java.util.Arrays.asList(skip).contains(k)) to.put(k, to.optLong(k) + counts.getLong(k));
        }
    }
}
