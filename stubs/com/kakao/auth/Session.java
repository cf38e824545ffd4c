// Stand-in for the Kakao SDK's Session: the signed-in account is a local UserProfile that a test or a
// setting supplies with setLocalAccount; with none set the session stays closed. Nothing is sent anywhere.
package com.kakao.auth;

import android.content.Intent;

import com.kakao.usermgmt.response.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static final Session current = new Session();
    private final List<ISessionCallback> callbacks = new ArrayList<ISessionCallback>();
    private UserProfile account;
    private boolean opened;

    public static Session getCurrentSession() {
        return current;
    }

    /** The account the session opens with; null signs out (closes the session). */
    public static void setLocalAccount(UserProfile profile) {
        current.account = profile;
        // A null account closes the session. A non-null one leaves the opened state as it was, so
        // a closed session waits for checkAndImplicitOpen.
        current.opened &= profile != null;
    }

    public UserProfile getAccount() {
        return opened ? account : null;
    }

    public void addCallback(ISessionCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    /** Opens the session when a local account is there; returns whether it did. */
    public boolean checkAndImplicitOpen() {
        if (account == null) {
            return false;
        }
        opened = true;
        for (ISessionCallback cb : new ArrayList<ISessionCallback>(callbacks)) {
            cb.onSessionOpened();
        }
        return true;
    }

    /** The stand-in starts no sign-in screen, so no result is the session's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
