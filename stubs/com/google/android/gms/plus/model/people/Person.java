// Stand-in for Google Play services' Plus Person: the signed-in user's profile.
package com.google.android.gms.plus.model.people;

public interface Person {
    interface Image {
        String getUrl();
    }

    String getDisplayName();

    String getId();

    Image getImage();
}
