/*
 * Direction endpoint that also carries a distance and a travel time, as items of the list in
 * DistanceResponse. These two are primitive doubles, so unlike the inherited Double fields they
 * can never be null. The constructor is package-private, and JSON goes through a dedicated
 * converter method.
 */
package io.pellatro.mapwizeformapbox.api;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectionPointWrapperAndDistance extends DirectionPointWrapper {

    private double distance;
    private double traveltime;

    DirectionPointWrapperAndDistance(Double latitude, Double longitude, Double floor, String venueId, String placeId, String placeListId, double distance, double traveltime) {
        super(latitude, longitude, floor, venueId, placeId, placeListId);
        this.distance = distance;
        this.traveltime = traveltime;
    }

    public double getDistance() {
        return distance;
    }

    public double getTraveltime() {
        return traveltime;
    }

    /**
     * Overrides the parent version so ApiJsonConverter receives this subclass, with the same "{}"
     * fallback on JSONException.
     */
    @Override
    public String toJSONString() {
        try {
            return ApiJsonConverter.directionPointWrapperAndDistanceToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }
}
