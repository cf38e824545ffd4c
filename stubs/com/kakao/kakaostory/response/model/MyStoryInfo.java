// Stand-in for the Kakao SDK's MyStoryInfo: a story posted by the local account.
package com.kakao.kakaostory.response.model;

public class MyStoryInfo {
    public final String id;
    public final String content;
    public final int imageCount;

    public MyStoryInfo(String id, String content, int imageCount) {
        this.id = id;
        this.content = content;
        this.imageCount = imageCount;
    }
}
