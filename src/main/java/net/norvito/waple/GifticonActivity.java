/*
 * Loads the SDK withdraw URL in a web view with query parameter a, the user key encrypted through
 * rsaEncrypt with the server-side public key. When a login is stored and an account is found, it
 * adds parameter b, the account id as JSON encrypted with the user key. onCreate builds the URL
 * for the first load, and the WebViewClient builds it again and calls loadUrl each time a link is
 * followed. The login comes from the shared preference SP_WAPLE_LOGIN. An empty value sends only
 * a, and a stored login whose account lookup returns null loads nothing.
 */
package net.norvito.waple;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.github.ppamorim.dragger.DraggerActivity;
import com.github.ppamorim.dragger.DraggerPosition;

import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.WapleSDKJniManager;
import net.norvito.waplesdk.SharedPrefs;

import org.json.JSONObject;

public class GifticonActivity extends DraggerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        ((TextView)findViewById(R.id.Title_txt)).setText(R.string.navigation_gifticon);
        setDraggerPosition(DraggerPosition.RIGHT);
        setSlideEnabled(false);

        findViewById(R.id.Close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        WebView webView = (WebView) findViewById(R.id.Notice_web);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String loginUserId = SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_WAPLE_LOGIN");
                if(loginUserId.isEmpty()) {
                    // Each '=' in the encrypted text becomes '@' and each '/' becomes '$'; for
                    // example, "Ab/c==" turns into "Ab$c@@" before it is placed in the query
                    // string.
                    view.loadUrl(WapleSDKJniManager.getWithdrawUrl(GifticonActivity.this) + "a="+ WapleCrypto.rsaEncrypt(getApplicationContext(), WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(getApplicationContext())).replaceAll("=", "@").replaceAll("\\/", "\\$"));
                }else {
                    AccountDao.AccountInfo accountInfo = AccountDao.getInstance().getAccount(getApplicationContext());
                    if(accountInfo != null) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            // b encrypts a one-field JSON object, for example {"userid":"abc"}
                            // when accountId is the string abc, using the user key instead of the
                            // public key.
                            jsonObject.put("userid", accountInfo.accountId);

                            view.loadUrl(WapleSDKJniManager.getWithdrawUrl(GifticonActivity.this) + "a="+ WapleCrypto.rsaEncrypt(getApplicationContext(), WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(getApplicationContext())).replaceAll("=", "@").replaceAll("\\/", "\\$") + "&b="+WapleCrypto.encrypt(getApplicationContext(), UserKeyHolder.getUserKey(getApplicationContext()), jsonObject.toString()).replaceAll("=", "@").replaceAll("\\/", "\\$"));
                        } catch (Exception e) {
                            // If building the JSON or encrypting throws, the stack trace is
                            // printed and this branch loads nothing.
                            e.printStackTrace();
                        }
                    }
                }

                // The default result is returned after the reload of the withdraw URL has been
                // requested.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        String loginUserId = SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_WAPLE_LOGIN");
        if(loginUserId.isEmpty()) {
            webView.loadUrl(WapleSDKJniManager.getWithdrawUrl(GifticonActivity.this) + "a="+ WapleCrypto.rsaEncrypt(getApplicationContext(), WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(getApplicationContext())).replaceAll("=", "@").replaceAll("\\/", "\\$"));
        }else {
            AccountDao.AccountInfo accountInfo = AccountDao.getInstance().getAccount(getApplicationContext());
            // When no account is found, nothing is loaded, so the web view stays blank on first
            // display.
            if(accountInfo != null) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("userid", accountInfo.accountId);

                    webView.loadUrl(WapleSDKJniManager.getWithdrawUrl(GifticonActivity.this) + "a=" + WapleCrypto.rsaEncrypt(getApplicationContext(), WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(getApplicationContext())).replaceAll("=", "@").replaceAll("\\/", "\\$") + "&b=" + WapleCrypto.encrypt(getApplicationContext(), UserKeyHolder.getUserKey(getApplicationContext()), jsonObject.toString()).replaceAll("=", "@").replaceAll("\\/", "\\$"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // JavaScript is enabled only after loadUrl has been called in whichever branch ran.
        webView.getSettings().setJavaScriptEnabled(true);
    }
}
