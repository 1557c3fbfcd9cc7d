/*
 * Describes a map layer: identity, floor, type, tile sources (URL template, zip URL, max zoom),
 * venue, universes, features, style sheet id, order, bounds, and the geometry kept as raw JSON
 * text. All values come in through the package-private constructor except styleSheet, which stays
 * null until setStyleSheet is called. getGeometry parses the stored text on every call, while
 * getGeometryJson hands package code the text unparsed. toJSONString goes through ApiJsonConverter
 * and returns "{}" on JSONException.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Layer {


    /**
     * The fields are not final, but only styleSheet has a setter, so everything else stays as the
     * constructor set it.
     */
    private String id;
    private String name;
    private Double floor;
    private String type;
    private String tilesUrlTemplate;
    private String tilesZipUrl;
    private String venueId;
    private Integer tilesMaxZoom;
    private List<Universe> universes;
    private String features;
    private String styleSheetId;
    private Integer order;
    /**
     * Kept as JSON text and parsed only when getGeometry is called.
     */
    private String geometry;
    private LatLngBounds bounds;
    /**
     * Not a constructor parameter, so it is null until setStyleSheet runs, even when styleSheetId
     * is set.
     */
    private StyleSheet styleSheet;

    Layer(String id, String name, Double floor, String type, String tilesUrlTemplate, String tilesZipUrl, String venueId, Integer tilesMaxZoom, List<Universe> universes, String features, String styleSheetId, Integer order, String geometry, LatLngBounds bounds) {
        this.id = id;
        this.name = name;
        this.floor = floor;
        this.type = type;
        this.tilesUrlTemplate = tilesUrlTemplate;
        this.tilesZipUrl = tilesZipUrl;
        this.venueId = venueId;
        this.tilesMaxZoom = tilesMaxZoom;
        this.universes = universes;
        this.features = features;
        this.styleSheetId = styleSheetId;
        this.order = order;
        this.geometry = geometry;
        this.bounds = bounds;
    }

    @NonNull
    public LatLngBounds getBounds() {
        return bounds;
    }

    @NonNull
    public String getFeatures() {
        return features;
    }

    @Nullable
    public Double getFloor() {
        return floor;
    }

    /**
     * Parses the text again on each call, so callers that use the shape repeatedly should keep the
     * result.
     */
    @Nullable
    public Polygon getGeometry() {
        // A JSONException gives null; a parsed shape that is not a Polygon would make this cast
        // throw ClassCastException rather than return null.
        try {
            return (Polygon) Parser.parseGeometry(geometry);
        } catch (JSONException e) {
            return null;
        }
    }

    @ NonNull
    public String getId() {
        return id;
    }

    @ NonNull
    public String getName() {
        return name;
    }

    @ NonNull
    public Integer getOrder() {
        return order;
    }

    @Nullable
    public StyleSheet getStyleSheet() {
        return styleSheet;
    }

    @Nullable
    public String getStyleSheetId() {
        return styleSheetId;
    }

    @Nullable
    public Integer getTilesMaxZoom() {
        return tilesMaxZoom;
    }

    @ Nullable
    public String getTilesUrlTemplate() {
        return tilesUrlTemplate;
    }

    @ NonNull
    public String getType() {
        return type;
    }

    @ NonNull
    public List<Universe> getUniverses() {
        return universes;
    }

    @ NonNull
    public String getVenueId() {
        return venueId;
    }

    /**
     * Package-private, so only code in this package reads the zip URL.
     */
    @ Nullable
    String getTilesZipUrl() {
        return tilesZipUrl;
    }

    /**
     * The only mutator; it replaces any earlier style sheet and does not touch styleSheetId.
     */
    public void setStyleSheet(@ NonNull StyleSheet styleSheet) {
        this.styleSheet = styleSheet;
    }

    /**
     * Returns the stored text as it is, without the parsing and cast that getGeometry performs.
     */
    String getGeometryJson() {
        return geometry;
    }

    /**
     * Returns "{}" instead of throwing when ApiJsonConverter raises JSONException.
     */
    public String toJSONString() {
        try {
            return ApiJsonConverter.layerToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out tilesZipUrl, features, the style sheet, order, geometry and bounds.
        return "Layer{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", floor=" + floor +
                ", type='" + type + '\'' +
                ", tilesUrlTemplate='" + tilesUrlTemplate + '\'' +
                ", venueId='" + venueId + '\'' +
                ", tilesMaxZoom=" + tilesMaxZoom +
                ", universes=" + getUniverses() +
                '}';
    }


}
