/*
 * Stand-in for Google Play services (not served by any registry these machines reach): a marker
 * image: a drawable resource, or the default pin in a hue.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final int resourceId;
    public final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
