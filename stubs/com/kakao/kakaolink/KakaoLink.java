// Stand-in for the Kakao SDK's KakaoLink: a message "sent" to KakaoTalk is kept in SENT (so a test can read
// it); nothing is sent anywhere.
package com.kakao.kakaolink;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class KakaoLink {
    /** Every message sent, as text, in order. */
    public static final List<String> SENT = new ArrayList<String>();

    public static KakaoLink getKakaoLink(Context context) {
        return new KakaoLink();
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    public void sendMessage(KakaoTalkLinkMessageBuilder builder, Context context) {
        // Only records the text, while the SDK's sendMessage opens KakaoTalk with the message.
        SENT.add(builder.message.toString());
    }
}
