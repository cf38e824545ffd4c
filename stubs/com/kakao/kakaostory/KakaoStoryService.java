// Stand-in for the Kakao SDK's KakaoStoryService: a photo post by the local account of the open Session
// "succeeds" locally with a story built from the request, and is kept in POSTED; nothing is sent anywhere.
package com.kakao.kakaostory;

import com.kakao.auth.Session;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.kakaostory.request.PostRequest;
import com.kakao.kakaostory.response.model.MyStoryInfo;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.model.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KakaoStoryService {
    /** Every story posted, in order. */
    public static final List<MyStoryInfo> POSTED = new ArrayList<MyStoryInfo>();

    public static void requestPostPhoto(StoryResponseCallback<MyStoryInfo> callback, List<File> files, String content,
                                        PostRequest.StoryPermission permission, boolean sharable,
                                        String androidExecParam, String iosExecParam,
                                        String androidMarketParam, String iosMarketParam) {
        UserProfile me = Session.getCurrentSession().getAccount();
        File missing = null;
        for (File f : files) {
            if (!f.isFile()) missing = f;
        }
        if (me == null) {
            callback.onSessionClosed(new ErrorResult("session closed"));
        } else if (missing != null) {
            callback.onFailure(new ErrorResult("no image " + missing));
        } else {
            // The id counts every post in POSTED, not just this account's. Account 7's first post
            // is "7.1", and if account 8 posts next, it gets "8.2".
            MyStoryInfo story = new MyStoryInfo(me.getId() + "." + (POSTED.size() + 1), content, files.size());
            POSTED.add(story);
            callback.onSuccess(story);
        }
        callback.onDidEnd();
    }
}
