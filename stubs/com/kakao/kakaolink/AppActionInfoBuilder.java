// Stand-in for the Kakao SDK's AppActionInfoBuilder: one platform's launch parameters of a link button,
// built into a text such as "android:exec=..;market=..".
package com.kakao.kakaolink;

public class AppActionInfoBuilder {
    private final StringBuilder info;

    private AppActionInfoBuilder(String platform) {
        info = new StringBuilder(platform).append(':');
    }

    public static AppActionInfoBuilder createAndroidActionInfoBuilder() {
        return new AppActionInfoBuilder("android");
    }

    public static AppActionInfoBuilder createiOSActionInfoBuilder(AppActionBuilder.DEVICE_TYPE deviceType) {
        return new AppActionInfoBuilder("ios/" + deviceType.name().toLowerCase());
    }

    public AppActionInfoBuilder setExecuteParam(String param) {
        info.append("exec=").append(param).append(';');
        return this;
    }

    public AppActionInfoBuilder setMarketParam(String param) {
        info.append("market=").append(param).append(';');
        return this;
    }

    /**
     * Returns text, while the SDK returns an AppActionInfo object. For example,
     * createAndroidActionInfoBuilder().setExecuteParam("a").setMarketParam("b") gives
     * "android:exec=a;market=b;".
     */
    public String build() {
        return info.toString();
    }
}
