// Stand-in for the Kakao SDK's AppActionBuilder: the launch parameters of a link button, as text.
package com.kakao.kakaolink;

public class AppActionBuilder {
    public enum DEVICE_TYPE { PHONE }

    private final StringBuilder action = new StringBuilder();

    public AppActionBuilder addActionInfo(String actionInfo) {
        action.append('[').append(actionInfo).append(']');
        return this;
    }

    /**
     * Returns text, while the SDK's builder returns an AppAction object.
     */
    public String build() {
        return action.toString();
    }
}
