// Stand-in for the app's own server: its whole state, one JSON object in memory, seeded from seed.json beside it
// (file from -Dwaple.seed, else stubs/backend/seed.json under the working directory, else backend/seed.json on the classpath).
package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Store {
    public static JSONObject data;

    static synchronized void load() throws IOException {
        File f = new File(System.getProperty("waple.seed", "stubs/backend/seed.json"));
        try (InputStream in = f.exists() ? new FileInputStream(f) : Store.class.getResourceAsStream("seed.json")) {
            data = new JSONObject(Req.read(in));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Registered users by user key. */
    public static synchronized JSONObject users() {
        JSONObject u = data.optJSONObject("users");
        if (u == null) {
            u = new JSONObject();
            try { data.put("users", u); } catch (JSONException e) { throw new IllegalStateException(e); }
        }
        return u;
    }
}
