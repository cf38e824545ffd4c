// Stand-in for the app's own server: the key exchange of SplashActivity / PermissionNotiActivity (the server key
// reply also carries the service regions, Store.data "regions").
package backend;

import java.util.UUID;

import org.json.JSONObject;

public class AuthApi {
    static void routes() {
        WapleServer.route(Paths.AUTH, AuthApi::auth);
        WapleServer.route(Paths.AUTH_SERVER, AuthApi::serverKey);
    }

    /** a, b = client RSA modulus and exponent (hex); c = AES(first 16 hex of the modulus, device UUID). */
    static Object auth(Req r) throws Exception {
        String modulus = r.param("a");
        String userKey = UUID.randomUUID().toString().replace("-", "");
        JSONObject user = new JSONObject().put("created", System.currentTimeMillis());
        if (r.param("c") != null) user.put("device", Crypto.aesDecrypt(modulus.substring(0, 16), r.param("c")));
        Store.users().put(userKey, user);
        return new JSONObject().put("status", 0).put("a", Crypto.rsaEncrypt(Crypto.publicKey(modulus, r.param("b")), userKey));
    }

    static Object serverKey(Req r) throws Exception {
        String[] k = Crypto.serverKeyHex();
        return new JSONObject().put("m", k[0]).put("e", k[1]).put("country", Store.data.getJSONArray("regions"));
    }
}
