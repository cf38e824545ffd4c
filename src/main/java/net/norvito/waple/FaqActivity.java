/*
 * Shows the notice page in a web view on a right-side dragger screen, with a close button that
 * calls closeActivity. The page URL is the SDK notice URL followed directly by the default
 * locale's country code, for example "US" for en_US. When the locale has no country, the code is
 * empty and the bare URL loads.
 */
package net.norvito.waple;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.github.ppamorim.dragger.DraggerActivity;
import com.github.ppamorim.dragger.DraggerPosition;

import java.util.Locale;

import net.norvito.waplesdk.WapleSDKJniManager;

public class FaqActivity extends DraggerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        setDraggerPosition(DraggerPosition.RIGHT);
        setSlideEnabled(false);

        findViewById(R.id.Close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        WebView webView = (WebView) findViewById(R.id.Notice_web);
        webView.loadUrl(WapleSDKJniManager.getNoticeUrl(this)+ Locale.getDefault().getCountry());
        webView.getSettings().setJavaScriptEnabled(true);
    }
}
