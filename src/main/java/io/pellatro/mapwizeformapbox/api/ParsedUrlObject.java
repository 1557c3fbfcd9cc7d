/*
 * Read-only result of parsing a map URL. Every field is set once by the package-private
 * constructor, so only code in this package builds one. The public getters hand back the stored
 * references, and toString prints all fields for logging.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.indoorlocation.core.IndoorLocation;

/**
 * What the server reads from a map URL. Every field is optional and null when the URL does not
 * set it.
 */
public class ParsedUrlObject {

    private Venue venue;
    private String accessKey;
    private IndoorLocation indoorLocation;
    private Double floor;
    private String type;
    private LatLngBounds latLngBounds;
    private Place place;
    private DirectionPoint from;
    private DirectionPoint to;
    private Direction direction;
    /**
     * A Boolean rather than a boolean, so it holds three states: true, false or unset.
     */
    private Boolean accessibility;
    private Universe universe;
    private String language;
    private Double zoom;

    /**
     * Arguments are stored as given, nulls included, with no check that they agree, for example
     * that direction matches from and to.
     */
    ParsedUrlObject(Venue venue, String accessKey, IndoorLocation indoorLocation, Double floor, String type,
                    LatLngBounds latLngBounds, Place place, DirectionPoint from, DirectionPoint to,
                    Direction direction, Boolean accessibility, Universe universe, String language,
                    Double zoom) {
        this.venue = venue;
        this.accessKey = accessKey;
        this.indoorLocation = indoorLocation;
        this.floor = floor;
        this.type = type;
        this.latLngBounds = latLngBounds;
        this.place = place;
        this.from = from;
        this.to = to;
        this.direction = direction;
        this.accessibility = accessibility;
        this.universe = universe;
        this.language = language;
        this.zoom = zoom;
    }

    @Nullable
    public Venue getVenue() {
        return venue;
    }

    @Nullable
    public String getAccessKey() {
        return accessKey;
    }

    @Nullable
    public IndoorLocation getIndoorLocation() {
        return indoorLocation;
    }

    @Nullable
    public Double getFloor() {
        return floor;
    }

    @Nullable
    public String getType() {
        return type;
    }

    @Nullable
    public LatLngBounds getLatLngBounds() {
        return latLngBounds;
    }

    @Nullable
    public Place getPlace() {
        return place;
    }

    @Nullable
    public DirectionPoint getFrom() {
        return from;
    }

    @Nullable
    public DirectionPoint getTo() {
        return to;
    }

    @Nullable
    public Direction getDirection() {
        return direction;
    }

    @Nullable
    public Boolean getAccessibility() {
        return accessibility;
    }

    @Nullable
    public Universe getUniverse() {
        return universe;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    @Nullable
    public Double getZoom() {
        return zoom;
    }

    @NonNull
    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so an unset one prints as 'null'; the other
        // fields rely on their own toString.
        return "ParsedUrlObject{" +
                "venue=" + venue +
                ", accessKey='" + accessKey + '\'' +
                ", indoorLocation=" + indoorLocation +
                ", floor=" + floor +
                ", type='" + type + '\'' +
                ", latLngBounds=" + latLngBounds +
                ", place=" + place +
                ", from=" + from +
                ", to=" + to +
                ", direction=" + direction +
                ", accessibility=" + accessibility +
                ", universe=" + universe +
                ", language='" + language + '\'' +
                ", zoom=" + zoom +
                '}';
    }
}
