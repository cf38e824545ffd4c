// Stand-in for the app's own server: the web pages of the notice, event and gifticon screens, small HTML
// built from the request (country, user key, account) and Store.data "notices", "events", "gifticons".
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageApi {
    static void routes() {
        WapleServer.route(Paths.PAGE_NOTICE, PageApi::notice);
        WapleServer.route(Paths.PAGE_EVENT, PageApi::event);
        WapleServer.route(Paths.PAGE_GIFTICON, PageApi::gifticon);
    }

    static String page(Req r, String title, StringBuilder body) {
        r.contentType = "text/html";
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body><h2>"
                + title + "</h2>" + body + "</body></html>";
    }

    /** Notices for the country (or for every country: "*"). */
    static Object notice(Req r) throws Exception {
        String country = String.valueOf(r.param("country"));
        JSONArray all = Store.data.getJSONArray("notices");
        StringBuilder b = new StringBuilder("<ul>");
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            if (n.getString("country").equals("*") || n.getString("country").equalsIgnoreCase(country)) {
                b.append("<li>").append(n.getString("date")).append(" ").append(n.getString("title")).append("</li>");
            }
        }
        return page(r, "Notices (" + country + ")", b.append("</ul>"));
    }

    /** Running events; a known user key sees its account's coins. */
    static Object event(Req r) throws Exception {
        JSONObject user = Store.users().optJSONObject(String.valueOf(r.param("userkey")));
        JSONObject acc = user == null ? null : AccountApi.accounts().optJSONObject(user.optString("userid"));
        StringBuilder b = new StringBuilder(user == null ? "<p>Unknown device</p>"
                : acc == null ? "<p>Log in to join events</p>" : "<p>Your coins: " + acc.getInt("coins") + "</p>");
        JSONArray all = Store.data.getJSONArray("events");
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            b.append("<p><a href=\"").append(e.getString("link")).append("\">").append(e.getString("title"))
                    .append("</a> until ").append(e.getString("until")).append("</p>");
        }
        return page(r, "Events", b);
    }

    /** a = RSA(user key), b = AES({userid}), Base64 with '=' as '@' and '/' as '$'; the coins of the account against the catalogue. */
    static Object gifticon(Req r) throws Exception {
        String key = Crypto.rsaDecrypt(unmask(r.param("a")));
        if (!Store.users().has(key)) return page(r, "Gifticons", new StringBuilder("<p>Unknown device</p>"));
        JSONObject acc = null;
        if (r.param("b") != null) {
            acc = AccountApi.accounts().optJSONObject(new JSONObject(Crypto.aesDecrypt(key, unmask(r.param("b")))).getString("userid"));
        }
        int coins = acc == null ? 0 : acc.getInt("coins");
        StringBuilder b = new StringBuilder(acc == null ? "<p>Log in to exchange coins</p>" : "<p>Your coins: " + coins + "</p>");
        JSONArray all = Store.data.getJSONArray("gifticons");
        b.append("<ul>");
        for (int i = 0; i < all.length(); i++) {
            JSONObject g = all.getJSONObject(i);
            b.append("<li>").append(g.getString("name")).append(" - ").append(g.getInt("coin")).append(" coins")
                    .append(acc != null && coins >= g.getInt("coin") ? " (exchange)" : "").append("</li>");
        }
        return page(r, "Gifticons", b.append("</ul>"));
    }

    /** Query decoding turned '+' into ' '. */
    static String unmask(String s) {
        return s.replace(' ', '+').replace('@', '=').replace('$', '/');
    }
}
