// Stand-in for the Google Maps API's Projection: Web Mercator between the camera's view (its pixel size)
// and latitude/longitude (256 dp world width at zoom 0).
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final int width, height;
    private final double scale, centerX, centerY, world;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.scale = density;
        this.world = 256.0 * Math.pow(2.0, camera.zoom);
        this.centerX = worldX(camera.target);
        this.centerY = worldY(camera.target);
    }

    private double worldX(LatLng p) {
        return (p.longitude + 180.0) / 360.0 * world;
    }

    private double worldY(LatLng p) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, p.latitude))));
        return world * (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI));
    }

    /**
     * Package-private and returning a float PointF here, while the real Projection makes
     * toScreenLocation public and returns an integer Point.
     */
    PointF toScreenLocation(LatLng p) {
        double dx = worldX(p) - centerX;
        if (dx > world / 2) dx -= world;
        if (dx < -world / 2) dx += world;
        return new PointF((float) (width / 2.0 + dx * scale), (float) (height / 2.0 + (worldY(p) - centerY) * scale));
    }

    /**
     * Also package-private, taking two floats where the real method takes a Point.
     */
    LatLng fromScreenLocation(float x, float y) {
        double wx = centerX + (x - width / 2.0) / scale;
        double wy = Math.max(0, Math.min(world, centerY + (y - height / 2.0) / scale));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world)))), wx / world * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(0, height), nearRight = fromScreenLocation(width, height);
        LatLng farLeft = fromScreenLocation(0, 0), farRight = fromScreenLocation(width, 0);
        boolean all = width / scale >= world;
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(nearLeft.latitude, all ? -180.0 : nearLeft.longitude),
                new LatLng(farRight.latitude, all ? 179.999999 : farRight.longitude));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
