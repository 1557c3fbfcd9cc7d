/*
 * Pairs one origin point with a list of destinations, each carrying its distance and travel time.
 * Only package code can construct it. The getters return the stored list itself, so changes made
 * through it show up in this object.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DistanceResponse {
    private DirectionPointWrapper from;
    private List<DirectionPointWrapperAndDistance> distances;

    DistanceResponse(DirectionPointWrapper from, List<DirectionPointWrapperAndDistance> distances) {
        this.from = from;
        this.distances = distances;
    }

    @NonNull
    public List<DirectionPointWrapperAndDistance> getDistances() {
        return distances;
    }

    @NonNull
    public DirectionPointWrapper getFrom() {
        return from;
    }

    /**
     * Returns "{}" instead of throwing when ApiJsonConverter raises JSONException.
     */
    public String toJSONString() {
        try {
            return ApiJsonConverter.distanceResponseToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }
}
