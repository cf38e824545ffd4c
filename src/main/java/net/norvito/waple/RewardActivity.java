/*
 * Hosts RewardHistoryFragment in the content area and sets the result code as soon as it is
 * created, so that code is returned however the screen is left.
 */
package net.norvito.waple;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Rewards screen: the reward history from the server. It answers 50, so the account screen refreshes.
 */
public class RewardActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.reward_history_title);
        // Only on first creation; after a restore the fragment manager brings back the old
        // fragment, and adding again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, RewardHistoryFragment.newInstance()).commit();
        }
        setResult(50);
    }
}
