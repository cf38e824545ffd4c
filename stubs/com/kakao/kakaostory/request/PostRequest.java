// Stand-in for the Kakao SDK's PostRequest: who may see a story post.
package com.kakao.kakaostory.request;

public class PostRequest {
    public enum StoryPermission { PUBLIC }
}
