// Stand-in for the Kakao SDK's response callbacks (base of MeResponseCallback, UnLinkResponseCallback,
// StoryResponseCallback): one outcome, then onDidEnd.
package com.kakao.network.callback;

import com.kakao.network.ErrorResult;

public abstract class ResponseCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onFailure(ErrorResult errorResult);

    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onNotSignedUp();

    public void onDidEnd() {
    }
}
