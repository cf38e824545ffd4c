/*
 * The pager's page count and tab titles both come from TAB_TITLES, and the tab bar is linked to
 * the pager. After the layout is set, it preloads the user key, registers MainActivity as the
 * target of SDK notification taps, sends the Wi-Fi log and gets the push registrar. The options
 * menu maps each known item id to an activity class and starts it; unknown ids go to the
 * superclass.
 */
package net.norvito.waple;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.WapleSdkManager;
import net.norvito.waplesdk.WifiFragment;
import net.norvito.waplesdk.WifiLogger;

/**
 * Main screen: the Wi-Fi, spot map and shop tabs, and a menu for the account, settings, notice,
 * event and gifticon screens. It also hands the SDK its notification tap target, sends the usage
 * log and registers the device for push (with the user key loaded first).
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The order fixes both each tab's title and which fragment getItem returns for that position;
     * a new tab needs an entry here and a case there.
     */
    static final int[] TAB_TITLES = {R.string.tab_wifi, R.string.tab_spot, R.string.tab_shop};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter keeps created fragments in the fragment manager, so getItem runs
        // once per position, not on every page change.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) return WifiFragment.newInstance();
                if (position == 1) return WapleSpotFragment.newInstance();
                // Every position past 1 gets the shop tab, so getItem never returns null.
                return ShopFragment.newInstance();
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        UserKeyHolder.preLoad(this);
        // A one-element array: a tap on an SDK notification opens this activity.
        WapleSdkManager.getInstance().setTargetPendingIntent(this, new Intent[] {new Intent(this, MainActivity.class)});
        WifiLogger.send(this);
        // Called only for its side effect; the returned instance is not kept.
        GcmRegistrar.getInstance(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Assigned in every case that reaches startActivity; the default case returns first.
        Class<?> screen;
        switch (item.getItemId()) {
            case R.id.menu_account: screen = AccountActivity.class; break;
            case R.id.menu_setting: screen = SettingActivity.class; break;
            case R.id.menu_notice: screen = FaqActivity.class; break;
            case R.id.menu_event: screen = EventActivity.class; break;
            case R.id.menu_gifticon: screen = GifticonActivity.class; break;
            default: return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }
}
