// Stand-in for the Google Maps API's Marker: a marker on a GoogleMap (the map keeps the list it sits in).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private final Runnable changed;
    private volatile LatLng position;

    /** Made by GoogleMap.addMarker: owner is the map's marker list, changed redraws the map. */
    public Marker(MarkerOptions options, Collection<Marker> owner, Runnable changed) {
        this.owner = owner;
        this.changed = changed;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed.run();
    }

    public void remove() {
        synchronized (owner) {
            owner.remove(this);
        }
        changed.run();
    }
}
