// Stand-in for the app's own server: push registration (GcmRegistrar) and push-open reports (NotiHandleActivity, DetailActivity).
package backend;

import org.json.JSONObject;

public class PushApi {
    static void routes() {
        WapleServer.route(Paths.PUSH_REGISTER, PushApi::register);
        WapleServer.route(Paths.PUSH_OPENED, PushApi::opened);
    }

    /** userkey, gcmkey (the device's push token), gcmmode: the token is stored with its user key. */
    static Object register(Req r) throws Exception {
        if (r.param("gcmkey") == null || r.param("gcmkey").isEmpty()) throw new Req.Fail(-1);
        synchronized (Store.class) {
            Store.data.getJSONObject("push").getJSONObject("tokens").put(r.param("gcmkey"),
                    new JSONObject().put("userkey", r.param("userkey")).put("mode", r.param("gcmmode")));
        }
        return new JSONObject().put("status", 0);
    }

    /** push_idx: counts one opening of that push. */
    static Object opened(Req r) throws Exception {
        String idx = r.param("push_idx");
        if (idx == null) throw new Req.Fail(-1);
        int count;
        synchronized (Store.class) {
            JSONObject opened = Store.data.getJSONObject("push").getJSONObject("opened");
            count = opened.optInt(idx) + 1;
            opened.put(idx, count);
        }
        return new JSONObject().put("status", 0).put("count", count);
    }
}
