/*
 * Adds a WifiFragment to the content area on first creation only. After a restore, the fragment
 * manager brings the old fragment back, so it is not added twice.
 */
package net.norvito.waplesdk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The SDK's own screen for host apps (WapleSdkManager.showWifiView): it only hosts WifiFragment.
 */
public class WapleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, WifiFragment.newInstance()).commit();
    }
}
