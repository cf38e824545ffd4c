// Stand-in for the Kakao SDK's KakaoTalkLinkMessageBuilder: collects the parts of a KakaoTalk link message
// as lines of text.
package com.kakao.kakaolink;

import com.kakao.util.KakaoParameterException;

public class KakaoTalkLinkMessageBuilder {
    final StringBuilder message = new StringBuilder();

    KakaoTalkLinkMessageBuilder() {
    }

    private KakaoTalkLinkMessageBuilder add(String part, String value) throws KakaoParameterException {
        if (value == null || value.isEmpty()) {
            throw new KakaoParameterException(part + " is missing");
        }
        // Each part becomes one line, for example addText("hi") appends "text=hi\n". A null or
        // empty value throws before anything is appended.
        message.append(part).append('=').append(value).append('\n');
        return this;
    }

    public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
        return add("text", text);
    }

    public KakaoTalkLinkMessageBuilder addImage(String url, int width, int height) throws KakaoParameterException {
        return add("image", url == null ? null : url + " " + width + "x" + height);
    }

    public KakaoTalkLinkMessageBuilder addAppButton(String label, String appAction) throws KakaoParameterException {
        return add("button", label == null ? null : label + " " + appAction);
    }
}
