/*
 * Fetches two Wi-Fi counters from a server and publishes them to observers through one Observable
 * instance. getInstance posts a request whose only parameter is the user key, RSA-encrypted with
 * the server's public key. The reply's encrypted payload is decrypted with the same user key and
 * parsed into the two counts, which live in static fields. Observers are notified on success, on a
 * request error and on a parse or decryption failure. RequestManager.init must have run first,
 * because the request goes to the shared queue.
 */
package net.norvito.waplesdk;

import android.content.Context;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.norvito.waple.R;

import org.json.JSONObject;

public class WifiStats extends Observable {
    /**
     * Both stay 0 until a reply succeeds, and clearInstance resets them.
     */
    static long wifiTotalCount = 0, wifiUseCount = 0;
    static Context context = null;
    static WifiStats instance = null;

    private WifiStats() {

    }

    public static long getWifiTotalCount() {
        return wifiTotalCount;
    }

    public static long getWifiUseCount() {
        return wifiUseCount;
    }

    public static String getFormatedWifiTotalCount() {
        // Adds a fixed offset before formatting: a count of 5 becomes 20005, shown as "20,005" in
        // a locale that groups digits with commas.
        return formatNumber(getWifiTotalCount() + 20000L);
    }

    public static String getFormatedWifiUseCount() {
        // Same pattern with a larger offset, so 5 becomes 200005.
        return formatNumber(getWifiUseCount() + 200000);
    }

    private static String formatNumber(long n) {
        NumberFormat form = NumberFormat.getNumberInstance();
        return form.format(n);
    }

    /**
     * The Observable is kept, so registered observers stay attached after a reset.
     */
    public static void clearInstance() {
        context = null;
        wifiTotalCount = 0;
        wifiUseCount = 0;
    }

    /**
     * Returns nothing: it creates the Observable if needed, stores the context for the callbacks
     * and starts one asynchronous request per call.
     */
    public static void getInstance(final Context c) {
        if (instance == null) instance = new WifiStats();
        context = c;

        com.android.volley.toolbox.StringRequest post = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, WapleSDKJniManager.getTotalCountUrl(context),
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject parser = new JSONObject(response);
                            // Status -400 shows a toast and returns without notifying observers; a
                            // reply with no status field goes to the catch block instead.
                            if (parser.getInt("status") == -400) {
                                ToastHelper.getInstance(context).showToast(context.getString(R.string.net_norvito_waplesdk_userkey_fail));
                                return;
                            }

                            response = parser.getString("i");
                            String result = WapleCrypto.decrypt(context, UserKeyHolder.getUserKey(context), response);

                            // The decrypted text is JSON whose field a becomes the total count and
                            // b the use count.
                            wifiTotalCount = new JSONObject(result).getLong("a");
                            wifiUseCount = new JSONObject(result).getLong("b");

                            instance.setChanged();
                            instance.notifyObservers();
                        } catch (Exception e) {
                            // As on a failed request: observers are notified, the counts left unchanged.
                            instance.setChanged();
                            instance.notifyObservers();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                instance.setChanged();
                instance.notifyObservers();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Built when Volley writes the request body, so the user key is read at send time.
                params.put("a", WapleCrypto.rsaEncrypt(context, WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(context)));
                return params;
            }
        };

        RequestManager.getRequestQueue().add(post);
    }

    public static void addObserverObj(Observer o) {
        // Creates the instance on demand, so observers can register before any request is sent.
        if (instance != null) instance.addObserver(o);
        else {
            instance = new WifiStats();
            instance.addObserver(o);
        }
    }

    public static void removeObserverObj(Observer o) {
        if (instance != null) instance.deleteObserver(o);
    }
}
