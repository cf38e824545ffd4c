/*
 * Posts one Wi-Fi access point's details (bssid, ssid, optional apkey, optional location, country
 * code) to the server for each intent, on the IntentService worker thread. The JSON payload is
 * encrypted with the stored user key, and that key is sent RSA-encrypted with the server's public
 * key. On failure, a notification carries a PendingIntent that starts this same service with the
 * same extras, so tapping it resends. On success, the returned status picks a toast, which is
 * posted to the main thread through mHandler.
 */
package net.norvito.waple;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.SharedPrefs;

/**
 *
 * 네탁워크 접속에 실패하는등에 상황에, 반복해서 전송을 해주어야 할때 사용하기 위한 클래스
 *
 */


public class WifiInfoResendIntentService extends IntentService {

    public WifiInfoResendIntentService() {
        super("WifiInfoResendIntentService");
    }

    /**
     * Bound to the main looper so toasts posted from the worker thread show on the UI thread; it
     * is recreated for each intent.
     */
    private Handler mHandler;

    @Override
    protected void onHandleIntent(Intent intent) {

        mHandler = new Handler(Looper.getMainLooper());

        final String bssid = intent.getStringExtra("bssid");
        final String ssid = intent.getStringExtra("ssid");
        final String apkey = intent.getStringExtra("apkey");
        final Location location = intent.getParcelableExtra("location");
        JSONObject obj = new JSONObject();
        try {
            obj.put("bssid", bssid);
            obj.put("ssid", ssid);
            // The apkey extra must be present, since isEmpty is called on it directly.
            if(!apkey.isEmpty())
                obj.put("apkey", apkey);
            // For example, apkey "" leaves out the apkey field and sends type 1, while any
            // non-empty apkey is included and sends type 0.
            obj.put("type", apkey.isEmpty() ? 1 : 0);
            if(location != null){
                obj.put("lat", location.getLatitude());
                obj.put("lng", location.getLongitude());
            }
            // getCountry returns a region code such as "KR", not a language code.
            obj.put("lang", Locale.getDefault().getCountry());
        } catch (JSONException e) {

            e.printStackTrace();
        }
        RequestParams params = new RequestParams();
        // The "a" field holds the user key encrypted with the server's public key, so the server
        // can recover the key that encrypts "b".
        params.put("a", WapleCrypto.rsaEncrypt(getApplicationContext(), WapleCrypto.getServerSidePublicKey(),
                SharedPrefs.getStringSharedPreference(getApplicationContext(),"SP_USERKEY")));
        try {
            // If this encryption throws, "b" is left out and the request is still sent.
            params.put("b", WapleCrypto.encrypt(getApplicationContext(), 
                    SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_USERKEY"), obj.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reply is awaited here: the worker thread's looper quits once onHandleIntent returns.
        AsyncHttpClient client = new SyncHttpClient();
        client.post(getString(R.string.waple_server_url) + "younf?", params, new JsonHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {


                NotificationFactory notificationFactory = NotificationFactory.getInstance(getApplicationContext());
                notificationFactory.setTickerTitle("WiFi Information shareing incompleted");

                // Copies the original extras, so the retry rebuilds an identical request. With
                // request code 0 and FLAG_UPDATE_CURRENT, a later failure overwrites these extras,
                // and only the most recent failed access point is retried.
                Intent intent = new Intent(getApplicationContext(), WifiInfoResendIntentService.class);
                intent.putExtra("bssid", bssid);
                intent.putExtra("ssid", ssid);
                intent.putExtra("apkey", apkey);
                intent.putExtra("location", location);
                notificationFactory.setPendingIntent(PendingIntent.getService(getApplicationContext(),
                        0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                notificationFactory.notify("Waple failed", "retry again");

            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int nStatus;
                    nStatus = response.getInt("status");
                    // Any status not listed here shows no toast, and a reply without "status"
                    // falls into the catch below.
                    if(nStatus == 0){ // STATUS_REGISTER_SUCCESSED
                        mHandler.post(new ToastRunnable(getString(R.string.notificationServiceSuccessTextMessage)));
                    }else if(nStatus == -12 || nStatus == -13){ // STATUS_WIFI_NOT_EXIST
                        mHandler.post(new ToastRunnable(getString(R.string.notificationServiceWifiNameErrorTextMessage)));
                    }else if(nStatus == -1 || nStatus == -400 || nStatus == -500){ //STATUS_REGISTER_FAILED
                        mHandler.post(new ToastRunnable(getString(R.string.notificationServiceErrorTextMessage)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Wraps one message so it can be posted to mHandler and shown on the main thread.
     */
    private class ToastRunnable implements Runnable {

        String mText;

        public ToastRunnable(String text) {
            mText = text;
        }

        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), mText, Toast.LENGTH_SHORT).show();
        }
    }
}
