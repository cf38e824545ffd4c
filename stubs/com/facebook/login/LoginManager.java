// Stand-in for the Facebook SDK's LoginManager: sign-in answers at once with the local account set by
// setLocalAccount (a test or a setting); with none set the sign-in is cancelled. Nothing is sent anywhere.
package com.facebook.login;

import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static String localAccount;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The account id sign-in answers with; null means the user cancels. */
    public static void setLocalAccount(String userId) {
        localAccount = userId;
    }

    /** Also used by ShareDialog: the signed-in account, or null. */
    public static String getLocalAccount() {
        return localAccount;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // Ignores callbackManager; the SDK registers the callback there and reports through its
        // onActivityResult.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        // Calls back at once, where the SDK first opens a login screen.
        if (callback == null) {
            return;
        }
        if (!FacebookSdk.isInitialized()) {
            callback.onError(new FacebookException("sdkInitialize was not called"));
        } else if (localAccount == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new LoginResult(localAccount, permissions));
        }
    }
}
