// Stand-in for the Kakao SDK's StoryResponseCallback: answers a KakaoStory request.
package com.kakao.kakaostory.callback;

import com.kakao.network.callback.ResponseCallback;

public abstract class StoryResponseCallback<T> extends ResponseCallback<T> {
    public abstract void onNotKakaoStoryUser();
}
