/*
 * Describes the look of a place and writes it as JSON through ApiJsonConverter. Values enter only
 * through the chained Builder methods, and build() copies them into a Style with final fields. The
 * getters and toJSONString then read those values back, and boxed types let every field report
 * "not set" as null.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a place is drawn: fill, stroke and marker. Instances are immutable and are made only
 * through Builder; unset fields stay null.
 */
public class Style {

    private final String fillColor;
    /**
     * A boxed Double, so an unset opacity is null rather than 0.
     */
    private final Double fillOpacity;
    /**
     * Boolean, not boolean, so null (not set) stays distinct from an explicit false.
     */
    private final Boolean markerDisplay;
    private final String markerUrl;
    private final Boolean shapeDisplay;
    private final String strokeColor;
    private final Double strokeOpacity;
    /**
     * Integer, so an unset stroke width is null rather than 0.
     */
    private final Integer strokeWidth;

    private Style(String fillColor, Double fillOpacity, Boolean markerDisplay, String markerUrl,
                  Boolean shapeDisplay, String strokeColor, Double strokeOpacity, Integer strokeWidth) {
        this.fillColor = fillColor;
        this.fillOpacity = fillOpacity;
        this.markerDisplay = markerDisplay;
        this.markerUrl = markerUrl;
        this.shapeDisplay = shapeDisplay;
        this.strokeColor = strokeColor;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
    }

    @Nullable
    public String getFillColor() {
        return fillColor;
    }

    @Nullable
    public Double getFillOpacity() {
        return fillOpacity;
    }

    @Nullable
    public Boolean getMarkerDisplay() {
        // Returns the boxed value; assigning it straight to a boolean throws NullPointerException
        // when it was never set.
        return markerDisplay;
    }

    @Nullable
    public String getMarkerUrl() {
        return markerUrl;
    }

    @Nullable
    public Boolean getShapeDisplay() {
        return shapeDisplay;
    }

    @Nullable
    public String getStrokeColor() {
        return strokeColor;
    }

    @Nullable
    public Double getStrokeOpacity() {
        return strokeOpacity;
    }

    @Nullable
    public Integer getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Returns "{}" if conversion throws (for instance on a NaN opacity).
     */
    public String toJSONString() {
        try {
            // The converter's result is serialized at once; only a JSONException is caught, so
            // callers get "{}" in that case and the full text otherwise.
            return ApiJsonConverter.styleToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Strings are quoted and numbers are not, so an unset color prints as 'null' and an unset
        // opacity as null.
        return "Style{" +
                "fillColor='" + fillColor + '\'' +
                ", fillOpacity=" + fillOpacity +
                ", markerDisplay=" + markerDisplay +
                ", markerUrl='" + markerUrl + '\'' +
                ", shapeDisplay=" + shapeDisplay +
                ", strokeColor='" + strokeColor + '\'' +
                ", strokeOpacity=" + strokeOpacity +
                ", strokeWidth=" + strokeWidth +
                '}';
    }

    /**
     * All fields start null; the last value set wins. Each build() makes a new Style.
     */
    public static class Builder {
        private String fillColor;
        private Double fillOpacity;
        private Boolean markerDisplay;
        private String markerUrl;
        private Boolean shapeDisplay;
        private String strokeColor;
        private Double strokeOpacity;
        private Integer strokeWidth;

        /**
         * @return The built Style.
         */
        @NonNull
        public Style build() {
            // Copies the builder's current values, so the builder can be changed and built again
            // without touching Styles built before.
            return new Style(fillColor, fillOpacity, markerDisplay, markerUrl, shapeDisplay,
                    strokeColor, strokeOpacity, strokeWidth);
        }

        @NonNull
        public Builder markerDisplay(@Nullable Boolean markerDisplay) {
            this.markerDisplay = markerDisplay;
            return this;
        }

        @NonNull
        public Builder shapeDisplay(@Nullable Boolean shapeDisplay) {
            this.shapeDisplay = shapeDisplay;
            return this;
        }

        @NonNull
        public Builder setFillColor(@Nullable String fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        @NonNull
        public Builder setFillOpacity(@Nullable Double fillOpacity) {
            this.fillOpacity = fillOpacity;
            return this;
        }

        @NonNull
        public Builder setMarkerUrl(@Nullable String markerUrl) {
            this.markerUrl = markerUrl;
            return this;
        }

        @NonNull
        public Builder setStrokeColor(@Nullable String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        @NonNull
        public Builder setStrokeOpacity(@Nullable Double strokeOpacity) {
            this.strokeOpacity = strokeOpacity;
            return this;
        }

        /**
         * Stored without any check on the sign or size of the width.
         */
        @NonNull
        public Builder setStrokeWidth(@Nullable Integer strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }
    }
}
