/*
 * Robolectric tests of the account flows against the backend that AccountSetup starts: Kakao and
 * Google login through LoginActivity, logout, the account screen's coins, history and share list,
 * and the bonus-coin buttons. Each test sets the sign-in state through Session, Plus or signedIn,
 * opens screens with fromMenu and waits with waitFor. It then checks both sides: the app
 * (AccountDao, SP_WAPLE_LOGIN, views) and the server's Store.
 */
package net.norvito.waple;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.kakao.auth.Session;
import com.kakao.usermgmt.response.model.UserProfile;

import net.norvito.waplesdk.SharedPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AccountSetup {
    /** The account screen's login item opens the login screen; the Kakao account is stored and the server keeps the user. */
    @Test
    public void kakaoLoginFromAccountMenu() throws Exception {
        // The Kakao profile id 1001 is the account id that the assertions below expect in
        // AccountDao and on the server.
        Session.setLocalAccount(new UserProfile(1001, "Kim", "http://127.0.0.1:18080/kim.png"));
        AccountActivity account = fromMenu(R.id.menu_account, AccountActivity.class);
        shadowOf(account).clickMenuItem(R.id.menu_login);
        // LoginActivity is built from the intent the account screen started, so it gets the same
        // extras as in the app.
        Intent asked = shadowOf(account).getNextStartedActivity();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
        // The login screen finishes itself after the server round trip; waitFor pumps the looper
        // until then.
        waitFor(login::isFinishing);

        // The account screen must receive result code 50.
        assertEquals(50, shadowOf(login).getResultCode());
        assertEquals("1001", AccountDao.getInstance().getAccount(c).accountId);
        assertEquals("KA", SharedPrefs.getStringSharedPreference(c, "SP_WAPLE_LOGIN"));
        assertEquals("1001", backend.Store.users().getJSONObject(KEY).getString("userid"));
        // The server records type 0 for the account, the same type that signedIn uses for a Kakao
        // account.
        assertEquals(0, backend.Store.data.getJSONObject("accounts").getJSONObject("1001").getInt("type"));
    }

    /** A Google sign-in whose account chooser is cancelled leaves the user logged out. */
    @Test
    public void cancelledGoogleSignIn() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("JustFinish", true)).setup().get();
        login.findViewById(R.id.sign_in_button).performClick();
        // The sign-in has reached the account chooser once an IntentSender request has been made.
        waitFor(() -> shadowOf(login).getLastIntentSenderRequest() != null);
        // Delivers a cancelled result with no data for request code 1, as if the user dismissed
        // the chooser.
        login.onActivityResult(1, Activity.RESULT_CANCELED, null);
        waitFor(() -> true);

        assertNull(AccountDao.getInstance().getAccount(c));
        assertEquals("", SharedPrefs.getStringSharedPreference(c, "SP_WAPLE_LOGIN"));
        assertFalse(backend.Store.users().getJSONObject(KEY).has("userid"));
        // The login screen must stay open after the cancel.
        assertFalse(login.isFinishing());
    }

    /** After a Google logout, the login screen signs nobody in until the user chooses an account again. */
    @Test
    public void googleLogoutAsksForTheAccountAgain() throws Exception {
        // Plus supplies an account at once, so LoginActivity signs in without showing a chooser
        // and stores "GP".
        Plus.setAccount("g7", "Lee", "");
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("JustFinish", true)).setup().get();
        waitFor(login::isFinishing);
        assertEquals("GP", SharedPrefs.getStringSharedPreference(c, "SP_WAPLE_LOGIN"));

        AccountActivity account = fromMenu(R.id.menu_account, AccountActivity.class);
        shadowOf(account).clickMenuItem(R.id.menu_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> SharedPrefs.getStringSharedPreference(c, "SP_WAPLE_LOGIN").isEmpty());

        final LoginActivity again = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("JustFinish", true)).setup().get();
        // Runs anything the new login screen posted while it was created before checking that it
        // stored no account on its own.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AccountDao.getInstance().getAccount(c));
        again.findViewById(R.id.sign_in_button).performClick();
        // Clicking sign-in must reach the chooser again rather than finishing with the account
        // from before.
        waitFor(() -> shadowOf(again).getLastIntentSenderRequest() != null);
        assertFalse(again.isFinishing());
    }

    /** Google+ connects but gives no current person: the progress dialog still goes. */
    @Test
    public void googleSignInWithoutPersonDismissesProgress() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("JustFinish", true)).setup().get();
        login.findViewById(R.id.sign_in_button).performClick();
        // Taken right after the click, before onConnected, so no later dialog replaces it.
        Dialog progress = ShadowDialog.getLatestDialog();
        // the attempt ends in onConnected, and the stand-in has no person for an unconnected client
        ReflectionHelpers.<GoogleApiClient>getField(login, "googleApiClient").disconnect();
        // onConnected is called directly with a null bundle, and idle() then runs whatever it
        // posted to the main thread.
        login.onConnected(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
    }

    /** A share row view rebound to another share keeps each check with its own share; two reloads at once list each share once. */
    @Test
    public void shareChecksFollowTheirSharesAndReloadsDontDuplicate() throws Exception {
        // The shares listed are the wifi entries whose sharer is 1001, the account signedIn
        // creates.
        signedIn(c, 0);
        final JSONObject wifi = backend.Store.data.getJSONObject("wifi");
        wifi.put("00:11:22:33:44:91", new JSONObject().put("ssid", "Cafe").put("apkey", "k1").put("type", 0).put("sharer", "1001"));
        wifi.put("00:11:22:33:44:92", new JSONObject().put("ssid", "Library").put("apkey", "k2").put("type", 0).put("sharer", "1001"));
        final AccountActivity account = fromMenu(R.id.menu_account, AccountActivity.class);
        final ListView shares = account.findViewById(R.id.listView3);
        // The list loads from the server asynchronously; two rows mean both shares arrived.
        waitFor(() -> shares.getCount() == 2);

        // Passing row back in as convertView reuses the same view for another position, as a
        // scrolling ListView does.
        View row = shares.getAdapter().getView(0, null, shares);
        CompoundButton box = row.findViewById(R.id.checkBox);
        box.setChecked(true);
        // Rebound to the unchecked share, the box must clear; bound to share 0 again, it must be
        // checked once more. The check state therefore belongs to the share, not to the view.
        shares.getAdapter().getView(1, row, shares);
        assertFalse(box.isChecked());
        shares.getAdapter().getView(0, row, shares);
        assertTrue(box.isChecked());

        wifi.put("00:11:22:33:44:93", new JSONObject().put("ssid", "Park").put("apkey", "k3").put("type", 0).put("sharer", "1001"));
        // Two reloads are started back to back, so their results can overlap.
        DataSyncObservable.getInstance().syncData();
        DataSyncObservable.getInstance().syncData();
        waitFor(() -> shares.getCount() == 3);
        // About 1 s more of looper rounds, so a late second reload also finishes; the count must
        // still be 3, not a duplicated list.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(3, shares.getCount());
    }

    /** Coins and both history tabs from the server; a share is deleted; rewards screen; logout clears the account. */
    @Test
    public void accountScreen() throws Exception {
        final JSONObject acc = signedIn(c, 250);
        // One reward already on the server, so the history list has one row.
        acc.getJSONArray("rewards").put(new JSONObject().put("type", 11).put("coin", 100).put("regdate", "2026-12-02"));
        final JSONObject wifi = backend.Store.data.getJSONObject("wifi");
        wifi.put("00:11:22:33:44:99", new JSONObject().put("ssid", "Cafe").put("apkey", "k1").put("type", 0).put("sharer", "1001"));
        Session.setLocalAccount(new UserProfile(1001, "Kim", ""));
        Session.getCurrentSession().checkAndImplicitOpen();
        final AccountActivity account = fromMenu(R.id.menu_account, AccountActivity.class);
        final ListView rewards = account.findViewById(R.id.listView2), shares = account.findViewById(R.id.listView3);
        // Waits for all three loads together: the coin text, one reward row and one share row.
        waitFor(() -> text(account, R.id.Coin_txt).equals("250") && rewards.getCount() == 1 && shares.getCount() == 1);
        assertEquals("Kim", text(account, R.id.Name_txt));

        View row = shares.getAdapter().getView(0, null, shares);
        assertEquals("Cafe", text(row, R.id.Name_txt));
        ((CompoundButton) row.findViewById(R.id.checkBox)).setChecked(true);
        waitFor(() -> withText(account.getWindow().getDecorView(), account.getString(R.string.snackbar_delete_req)) != null);
        withText(account.getWindow().getDecorView(), account.getString(R.string.snackbar_delete_req)).performClick();
        waitFor(() -> !wifi.has("00:11:22:33:44:99") && shares.getCount() == 0);

        account.findViewById(R.id.fab_action_reward).performClick();
        Intent rewardsAsked = shadowOf(account).getNextStartedActivity();
        assertEquals(RewardActivity.class.getName(), rewardsAsked.getComponent().getClassName());
        // RewardActivity, built from the intent the button started, must set result 50 during
        // setup.
        assertEquals(50, shadowOf(Robolectric.buildActivity(RewardActivity.class, rewardsAsked).setup().get()).getResultCode());

        shadowOf(account).clickMenuItem(R.id.menu_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> SharedPrefs.getStringSharedPreference(c, "SP_WAPLE_LOGIN").isEmpty());
        assertNull(AccountDao.getInstance().getAccount(c));
        // Logout removes the old user key from the server, and the key now in SP_USERKEY is a user
        // the server knows.
        assertFalse(backend.Store.users().has(KEY));
        assertTrue(backend.Store.users().has(SharedPrefs.getStringSharedPreference(c, "SP_USERKEY")));
    }

    /** A KakaoStory post and a KakaoTalk invite each earn bonus coins once, and the balance shows them; the menu offers no store review. */
    @Test
    public void bonusCoins() throws Exception {
        final JSONObject acc = signedIn(c, 0);
        Session.setLocalAccount(new UserProfile(1001, "Kim", ""));
        Session.getCurrentSession().checkAndImplicitOpen();
        // Launcher activities are registered for both packages before the screen opens; the kas
        // and talk buttons are then expected to be visible.
        installed("com.kakao.story");
        installed("com.kakao.talk");
        final AccountActivity account = fromMenu(R.id.menu_account, AccountActivity.class);
        waitFor(() -> text(account, R.id.Coin_txt).equals("0"));
        // The floating menu opens with an animation, so visibility is awaited instead of checked
        // at once.
        account.findViewById(R.id.fabMenu).performClick();
        waitFor(() -> account.findViewById(R.id.fab_action_talk).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, account.findViewById(R.id.fab_action_kas).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.fab_action_review).getVisibility());

        account.findViewById(R.id.fab_action_kas).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        account.findViewById(R.id.fab_action_talk).performClick();
        // Two rewards take the balance from 0 to 200, which the three assertions below check on
        // the screen, the server and the story-post flag.
        waitFor(() -> text(account, R.id.Coin_txt).equals("200"));

        assertEquals(2, acc.getJSONArray("rewards").length());
        assertEquals(200, acc.getInt("coins"));
        assertTrue(SharedPrefs.getbooleanSharedPreference(c, "SP_KAKAO_STORY_POST"));
    }

    /** A bonus paid before (e.g. on an earlier install) is not paid again: the server answers event -1 and the app says so. */
    @Test
    public void bonusPaidOnce() throws Exception {
        final JSONObject acc = signedIn(c, 100);
        // A type 10 reward already on the account makes the talk button's request a duplicate.
        acc.getJSONArray("rewards").put(new JSONObject().put("type", 10).put("coin", 100).put("regdate", "2026-12-01"));
        installed("com.kakao.talk");
        final AccountActivity account = fromMenu(R.id.menu_account, AccountActivity.class);
        account.findViewById(R.id.fab_action_talk).performClick();
        // The toast uses a custom view, so its text is read from
        // R.id.net_norvito_waplesdk_textView.
        waitFor(() -> ShadowToast.getLatestToast() != null && text(ShadowToast.getLatestToast().getView(),
                R.id.net_norvito_waplesdk_textView).equals(account.getString(R.string.event_duplication)));
        // Neither the balance nor the reward list changes.
        assertEquals(100, acc.getInt("coins"));
        assertEquals(1, acc.getJSONArray("rewards").length());
    }

    /** A package with a launcher activity, as getLaunchIntentForPackage finds it. */
    static void installed(String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        // The intent matches the one the package manager resolves for launching this package, so
        // getLaunchIntentForPackage returns this ResolveInfo.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
    }
}
