// Stand-in for the ShallWeAd BnA SDK's AdGcmMsg: one ad push as it came in.
package com.shallwead.bna.object;

public class AdGcmMsg {
    private final String pushIDX, title, content, imageUrl, notiType, linkType, url, des, pkg;

    public AdGcmMsg(String pushIDX, String title, String content, String imageUrl, String notiType,
                    String linkType, String url, String des, String pkg) {
        this.pushIDX = pushIDX;
        this.title = title;
        this.content = content;
        this.imageUrl = imageUrl;
        this.notiType = notiType;
        this.linkType = linkType;
        this.url = url;
        this.des = des;
        this.pkg = pkg;
    }

    public String getPushIDX() {
        return pushIDX;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getPkg() {
        return pkg;
    }

    @Override
    public String toString() {
        return "AdGcmMsg[" + pushIDX + ", " + title + ", " + content + ", " + imageUrl + ", " + notiType + ", "
                + linkType + ", " + url + ", " + des + ", " + pkg + "]";
    }
}
