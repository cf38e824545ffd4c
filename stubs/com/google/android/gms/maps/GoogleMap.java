// Stand-in for the Google Maps API's GoogleMap: keeps the markers, the camera and the listeners; a tap on
// its view clicks the marker under it (info window shown, camera centred on it), its info window, or the map.
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** View size used while the map has no laid-out view. */
    private static final int FIXED_WIDTH = 360, FIXED_HEIGHT = 640;

    final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private boolean myLocationEnabled;
    MapSurface surface;
    Marker infoMarker;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (surface != null) surface.postInvalidate();
        }
    };

    GoogleMap() {}

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        synchronized (markers) {
            markers.add(marker);
        }
        redraw.run();
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        MapSurface s = surface;
        if (s == null || s.getWidth() == 0) return new Projection(camera, FIXED_WIDTH, FIXED_HEIGHT, 1f);
        return new Projection(camera, s.getWidth(), s.getHeight(), s.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        cameraChanged();
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once with no animation, unlike the real map, which moves the camera smoothly.
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only records the flag; no my-location dot or button is drawn, unlike the real map.
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Redraws and, on the main thread once the move is done, tells the camera listener. */
    void cameraChanged() {
        if (surface != null) surface.postRequestLayout();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
            }
        });
    }

    /** Moves the camera so the view's centre goes by (dx, dy) pixels; the listener hears of it at the end of the drag. */
    void pan(float dx, float dy) {
        MapSurface s = surface;
        camera = CameraPosition.fromLatLngZoom(
                getProjection().fromScreenLocation(s.getWidth() / 2f - dx, s.getHeight() / 2f - dy), camera.zoom);
        s.requestLayout();
        s.invalidate();
    }

    /** A tap at (x, y) on the map's view. */
    void tap(float x, float y, float slop) {
        Projection projection = getProjection();
        View info = surface.infoView;
        if (info != null && infoMarker != null
                && new RectF(info.getX(), info.getY(), info.getX() + info.getWidth(), info.getY() + info.getHeight()).contains(x, y)) {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoMarker);
            return;
        }
        Marker hit = null;
        float best = slop * slop;
        synchronized (markers) {
            for (Marker m : markers) {
                PointF p = projection.toScreenLocation(m.getPosition());
                float d = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
                if (d <= best) {
                    best = d;
                    hit = m;
                }
            }
        }
        // No marker-click listener is consulted, so opening the info window and centring the
        // camera always happen, while on the real map a listener returning true stops that
        // default.
        if (hit != null) {
            showInfoWindow(hit);
            moveCamera(CameraUpdateFactory.newLatLngZoom(hit.getPosition(), camera.zoom));
            return;
        }
        showInfoWindow(null);
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(x, y));
    }

    private void showInfoWindow(Marker marker) {
        View view = null;
        // With no adapter, or when both adapter calls give null, no window opens here, while the
        // real map then shows a default window with the marker's title and snippet.
        if (marker != null && infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) view = infoWindowAdapter.getInfoContents(marker);
        }
        infoMarker = view != null ? marker : null;
        surface.setInfoView(view);
    }
}
