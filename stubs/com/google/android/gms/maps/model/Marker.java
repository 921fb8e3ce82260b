// Stand-in for Google Maps' Marker: a kept (undrawn) marker with its position and icon.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private final LatLng position;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker; markers is the map's list, which this marker has joined. */
    public Marker(List<Marker> markers, LatLng position) {
        this.markers = markers;
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Takes the marker off its map. */
    public void remove() {
        markers.remove(this);
    }
}
