// Stand-in for the Google Maps API's SupportMapFragment: a support Fragment showing the stand-in map view
// (MapSurface) of its GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapSurface(getActivity(), map);
    }

    /** The map, once the fragment has its view; null before. */
    public final GoogleMap getMap() {
        return map.surface != null ? map : null;
    }

    /** Calls back on the main thread once the fragment has its view. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map.surface != null) callback.onMapReady(map);
                else getMapAsync(callback);
            }
        });
    }
}
