// Stand-in for the app's own server: one request, with the shared format of the app's calls
// (a = user key RSA-encrypted with the server key, b = AES of the JSON body, reply field i AES-encrypted).
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class Req {
    /** Thrown to answer {"status": status}, e.g. -400 for an unknown user key. */
    public static class Fail extends Exception {
        final int status;
        public Fail(int status) { this.status = status; }
    }

    public final HttpExchange exchange;
    public final Map<String, String> params = new HashMap<>();
    public String contentType = "application/json";
    private String userKey;

    Req(HttpExchange ex) throws Exception {
        exchange = ex;
        parse(ex.getRequestURI().getRawQuery());
        parse(read(ex.getRequestBody()));
    }

    /** Query or form parameter, URL-decoded; null when absent. */
    public String param(String name) {
        return params.get(name);
    }

    /** The user key from parameter a; Fail(-400) when it cannot be read or is unknown. */
    public String userKey() throws Fail {
        if (userKey == null) {
            String k;
            try {
                k = Crypto.rsaDecrypt(param("a"));
            } catch (Exception e) {
                throw new Fail(-400);
            }
            if (!Store.users().has(k)) throw new Fail(-400);
            userKey = k;
        }
        return userKey;
    }

    /** The user's record in Store. */
    public JSONObject user() throws Fail {
        return Store.users().optJSONObject(userKey());
    }

    /** The JSON body from parameter b, AES-decrypted with the user key. */
    public JSONObject body() throws Exception {
        return new JSONObject(Crypto.aesDecrypt(userKey(), param("b")));
    }

    /** {"status": 0, "i": data AES-encrypted with the user key}. */
    public JSONObject reply(Object data) throws Exception {
        return new JSONObject().put("status", 0).put("i", Crypto.aesEncrypt(userKey(), data.toString()));
    }

    private void parse(String s) throws Exception {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    static String read(InputStream in) {
        Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
