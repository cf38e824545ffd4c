// Stand-in for the Kakao SDK's UserManagement: answers from the local account of the open Session;
// nothing is sent anywhere.
package com.kakao.usermgmt;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.callback.UnLinkResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

public class UserManagement {
    public static void requestMe(MeResponseCallback callback) {
        UserProfile me = Session.getCurrentSession().getAccount();
        if (me == null) {
            // Never answers onNotSignedUp or onFailure, which the SDK's requestMe can call.
            callback.onSessionClosed(new ErrorResult("session closed"));
        } else {
            callback.onSuccess(me);
        }
        callback.onDidEnd();
    }

    /** Unlinking forgets the local account, so the session closes. */
    public static void requestUnlink(UnLinkResponseCallback callback) {
        UserProfile me = Session.getCurrentSession().getAccount();
        if (me == null) {
            callback.onSessionClosed(new ErrorResult("session closed"));
        } else {
            Session.setLocalAccount(null);
            callback.onSuccess(me.getId());
        }
        callback.onDidEnd();
    }
}
