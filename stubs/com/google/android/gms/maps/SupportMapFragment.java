package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the maps SupportMapFragment. The map renderer is not rebuilt: the fragment's view is
 * a plain view that only shows the map's markers (their icons, placed around the camera target in
 * Web Mercator at the camera zoom) and hands a tap on one to the map's marker click listener.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MarkerView view = new MarkerView(inflater.getContext(), map);
        map.setOnChangeListener(view.onMapChanged);
        // A view made again (after onDestroyView) shows the markers the map already holds.
        view.onMapChanged.run();
        return view;
    }

    @Override
    public void onDestroyView() {
        map.setOnChangeListener(null);
        super.onDestroyView();
    }

    /**
     * The callback gets the map on the main thread, after the current message.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // This works from any thread, while the real getMapAsync throws IllegalStateException off
        // the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * One ImageView per marker. Changes of the map are applied once per message, so adding many
     * markers in a row rebuilds the views once.
     */
    private static class MarkerView extends FrameLayout {

        private final GoogleMap map;
        private final Map<Marker, ImageView> markerViews = new IdentityHashMap<>();
        private boolean changesPosted = false;

        private final Runnable applyChanges = new Runnable() {
            @Override
            public void run() {
                changesPosted = false;
                update();
            }
        };

        /**
         * Told by the map on each change.
         */
        final Runnable onMapChanged = new Runnable() {
            @Override
            public void run() {
                if (!changesPosted) {
                    changesPosted = true;
                    post(applyChanges);
                }
            }
        };

        MarkerView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
        }

        private void update() {
            Iterator<Map.Entry<Marker, ImageView>> it = markerViews.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Marker, ImageView> entry = it.next();
                if (!map.getMarkers().contains(entry.getKey())) {
                    removeView(entry.getValue());
                    it.remove();
                }
            }
            for (final Marker marker : map.getMarkers()) {
                if (!markerViews.containsKey(marker)) {
                    ImageView imageView = new ImageView(getContext());
                    if (marker.getIcon() != null) {
                        imageView.setImageResource(marker.getIcon().getResourceId());
                    }
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            map.onMarkerTapped(marker);
                        }
                    });
                    markerViews.put(marker, imageView);
                    addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
            }
            requestLayout();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            CameraPosition camera = map.getCameraPosition();
            double worldSize = 256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
            double originX = mercatorX(camera.target) * worldSize - getWidth() / 2.0;
            double originY = mercatorY(camera.target) * worldSize - getHeight() / 2.0;
            for (Map.Entry<Marker, ImageView> entry : markerViews.entrySet()) {
                Marker marker = entry.getKey();
                View child = entry.getValue();
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                int x = (int) Math.round(mercatorX(marker.getPosition()) * worldSize - originX - marker.getAnchorU() * width);
                int y = (int) Math.round(mercatorY(marker.getPosition()) * worldSize - originY - marker.getAnchorV() * height);
                child.layout(x, y, x + width, y + height);
            }
        }

        private static double mercatorX(LatLng latLng) {
            return (latLng.longitude + 180.0) / 360.0;
        }

        private static double mercatorY(LatLng latLng) {
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latLng.latitude))));
            return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }
    }
}
