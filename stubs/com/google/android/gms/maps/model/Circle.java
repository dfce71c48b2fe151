package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps Circle: a circle held by its map, with its centre and radius in metres.
 * The map does not draw it.
 */
public final class Circle {

    private LatLng center;
    private double radius;

    public Circle(CircleOptions options) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public LatLng getCenter() {
        return center;
    }
}
