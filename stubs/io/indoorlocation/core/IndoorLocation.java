// Stand-in for io.indoorlocation:core, which no registry serves here: a location with a floor.
package io.indoorlocation.core;

import android.location.Location;

public class IndoorLocation extends Location {
    private final Double floor;

    public IndoorLocation(Location location, Double floor) {
        super(location);
        this.floor = floor;
    }

    public Double getFloor() {
        return floor;
    }
}
