// Stand-in for the Google Maps API's UiSettings: the map's gesture and toolbar switches (the stand-in map
// has no rotation, tilt or toolbar, so they are only kept).
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Only stored: unlike the library's UiSettings, there are no getters such as
     * isRotateGesturesEnabled.
     */
    private boolean rotateGestures = true, tiltGestures = true, mapToolbar = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }
}
