/*
 * Handles a KakaoStory photo post: success stores the posted flag, shows a toast and schedules
 * extra-coin event 11 three seconds later, and when the request ends the cached image file is
 * deleted.
 */
package net.norvito.waple;

import com.kakao.kakaostory.response.model.MyStoryInfo;

import java.io.File;

import net.norvito.waplesdk.ToastHelper;
import net.norvito.waplesdk.SharedPrefs;

class StoryPostCallback extends AccountActivity.KakaoStoryCallback<MyStoryInfo> {
    final AccountActivity activity;
    final File file;

    StoryPostCallback(AccountActivity activity, File file) {
        // The qualified super call supplies the enclosing AccountActivity that the inner
        // KakaoStoryCallback needs.
        activity.super();
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onSuccess(MyStoryInfo myStoryInfo) {
        SharedPrefs.putbooleanSharedPreference(activity.getApplicationContext(), "SP_KAKAO_STORY_POST", true);
        ToastHelper.getInstance(activity.getApplicationContext()).showToast(activity.getString(R.string.success_post));
        activity.handler.sendEmptyMessageDelayed(11, 3000);
    }

    private void deleteImageFile() {
        if (file != null) {
            file.delete();
        }
    }

    @Override
    public void onDidEnd() {
        deleteImageFile();
    }

}
