/*
 * Holds two Wi-Fi counts fetched once from the server and tells registered observers when that
 * fetch ends. getInstance sends the encrypted user key, decrypts the reply's "i" field with the
 * user key and stores its "a" and "b" values. Observers are notified on success, on an unreadable
 * reply and on an HTTP failure. The static mContext also serves as a marker that a fetch was
 * already sent.
 */
package net.norvito.waple;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.NumberFormat;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONObject;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.SharedPrefs;

public class StaticFactory extends Observable {
    static StaticFactory mInst;
    static long mWifiTotalCount = 0;
    static long mWifiUseCount = 0;
    static Context mContext;

    private StaticFactory() {}

    static public long getWifiTotalCount() {
        return mWifiTotalCount;
    }

    static public long getWifiUseCount() {
        return mWifiUseCount;
    }

    static public String getFormatedWifiTotalCount()
    {
        // Adds a fixed 20000 before formatting; a stored 1234 becomes 21,234 in an English locale.
        return makeFormatedNumber(getWifiTotalCount()+20000);
    }

    static public String getFormatedWifiUseCount()
    {
        // Adds a fixed 200000 before formatting; a stored 0 shows as 200,000 in an English locale.
        return makeFormatedNumber(getWifiUseCount()+200000);
    }

    static private String makeFormatedNumber(long value)
    {
        // Grouping separators follow the default locale.
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        return numberFormat.format(value);
    }

    /**
     * Returns nothing. It sends the request only while mContext is null, so later calls do nothing
     * until an unreadable reply clears it. An HTTP failure leaves mContext set and keeps the
     * previous counts.
     */
    public static void getInstance(final Context context) {
        if(mContext == null) {
            if (mInst == null)
                mInst = new StaticFactory();

            mContext = context;

            AsyncHttpClient httpClient = new AsyncHttpClient();
            RequestParams rp = new RequestParams();
            rp.put("a", WapleCrypto.rsaEncrypt(mContext, WapleCrypto.getServerSidePublicKey(),
                    SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY")));

            httpClient.post(mContext.getString(R.string.waple_server_url) + "ovo?", rp, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // setChanged must come first, or Observable.notifyObservers delivers nothing.
                    mInst.setChanged();
                    mInst.notifyObservers();
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Process Wi-Fi counts
                    try {
                        String szDecrypt = response.getString("i");
                        szDecrypt = WapleCrypto.decrypt(mContext, 
                                SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY"), szDecrypt);

                        mWifiTotalCount = (new JSONObject(szDecrypt)).getLong("a");
                        mWifiUseCount = (new JSONObject(szDecrypt)).getLong("b");

                    } catch (Exception e) { e.printStackTrace(); mContext = null;}
                    // Observers hear of an unreadable response too, and the next getInstance asks again.
                    mInst.setChanged();
                    mInst.notifyObservers();
                }
            });
        }
    }

    /**
     * Creates the instance on demand so observers can register before getInstance is called;
     * getInstance then keeps using that same instance.
     */
    public static void addObserverObj(Observer obj) {
        if (mInst != null)
            mInst.addObserver(obj);
        else {
            mInst = new StaticFactory();
            mInst.addObserver(obj);
        }
    }

    public static void removeObserverObj(Observer obj) {
        if (mInst != null)
            mInst.deleteObserver(obj);
    }
}
