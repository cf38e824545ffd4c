package net.norvito.waple;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.github.ppamorim.dragger.DraggerActivity;
import com.github.ppamorim.dragger.DraggerPosition;

import java.net.URISyntaxException;

import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.WapleSDKJniManager;

public class EventActivity extends DraggerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing 0 for both animations suppresses the default transition, and the call comes
        // before super.onCreate so the screen opens without animation.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        ((TextView)findViewById(R.id.Title_txt)).setText(R.string.navigation_event);
        setDraggerPosition(DraggerPosition.RIGHT);
        // Sliding is turned off, so the close button wired below, which calls closeActivity, is
        // the screen's own way out.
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
                if(url != null && url.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector leaves only the action, data,
                        // package and categories, so the system resolves the target from those
                        // rather than from an explicit class named in the link.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        Intent existPackage = getPackageManager().getLaunchIntentForPackage(intent.getPackage());
                        if(existPackage != null) {
                            startActivity(intent);
                        } else {
                            // target app is not installed: open its store page instead
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            marketIntent.setData(Uri.parse("market://details?id="+intent.getPackage()));
                            startActivity(marketIntent);
                        }

                        // Returning true tells the WebView the link was handled here; an exception
                        // skips this return and falls through to the default handling at the end.
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if(url != null && url.startsWith("market://")){
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if(intent !=null){
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            startActivity(intent);
                        }
                        return true;
                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // The user key is appended directly after the SDK URL, so that URL must already end where
        // a query parameter can begin, for example with '?' or '&'.
        webView.loadUrl(WapleSDKJniManager.getEventUrl(this) + "userkey=" + UserKeyHolder.getUserKey(getApplicationContext()));
        webView.getSettings().setJavaScriptEnabled(true);
    }
}
