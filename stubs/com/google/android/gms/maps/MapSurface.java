// Stand-in for the map view a SupportMapFragment shows: draws the markers of its GoogleMap as dots and the
// open info window above its marker; a drag moves the camera, a tap goes to GoogleMap.tap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

final class MapSurface extends FrameLayout {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int slop;
    private float downX, downY, lastX, lastY;
    private boolean dragging;
    View infoView;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        map.surface = this;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(0xFFE8E4D8);
        setWillNotDraw(false);
        paint.setColor(0xFFD0463B);
    }

    void setInfoView(View view) {
        if (infoView != null) removeView(infoView);
        infoView = view;
        if (view != null) addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void postRequestLayout() {
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
                invalidate();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.cameraChanged();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Marker m = map.infoMarker;
        if (infoView != null && m != null) {
            PointF p = map.getProjection().toScreenLocation(m.getPosition());
            infoView.setX(p.x - infoView.getWidth() / 2f);
            infoView.setY(p.y - infoView.getHeight() - 12 * getResources().getDisplayMetrics().density);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        float r = 6 * getResources().getDisplayMetrics().density;
        synchronized (map.markers) {
            for (Marker m : map.markers) {
                PointF p = projection.toScreenLocation(m.getPosition());
                canvas.drawCircle(p.x, p.y, r, paint);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only one-finger drags and taps are handled; pinch zoom, double-tap zoom and marker
        // drags, which the real map supports, do nothing in this stub.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(e.getX() - downX, e.getY() - downY) > slop) dragging = true;
                if (dragging) {
                    map.pan(e.getX() - lastX, e.getY() - lastY);
                    lastX = e.getX();
                    lastY = e.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.pan(e.getX() - lastX, e.getY() - lastY);
                    map.cameraChanged();
                } else {
                    map.tap(e.getX(), e.getY(), 24 * getResources().getDisplayMetrics().density);
                }
                return true;
        }
        return true;
    }
}
