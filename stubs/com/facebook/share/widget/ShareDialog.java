// Stand-in for the Facebook SDK's ShareDialog: a link share is "posted" locally by the signed-in local
// account (see LoginManager.setLocalAccount) and kept in SHARED; nothing is sent anywhere.
package com.facebook.share.widget;

import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    /** Every link shared, in order. */
    public static final List<ShareLinkContent> SHARED = new ArrayList<ShareLinkContent>();
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Fragment fragment) {
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        // callbackManager is ignored, unlike the SDK.
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        String account = LoginManager.getLocalAccount();
        // Fails without the local account; the SDK's dialog needs no earlier sign-in.
        if (account == null) {
            if (callback != null) callback.onError(new FacebookException("not signed in"));
            return;
        }
        SHARED.add(content);
        if (callback != null) callback.onSuccess(new Sharer.Result(account + "_" + SHARED.size()));
    }
}
