/*
 * Holds a fixed set of optional filter values and turns them into two request forms: a SQL-like
 * WHERE clause appended to a query string, limited to the field names the caller allows, and
 * OkHttp query parameters for every value that is set. Instances come only from the nested
 * Builder, whose setters each store one value and return the builder, and whose build passes all
 * eleven values to the private constructor. A null value means that field is not filtered, in both
 * outputs. The four latitude and longitude bounds go only into the URL parameters, never into the
 * WHERE clause.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The api's filter parameters
 * Can be used to query objects from the api
 * Available fields depends on the used method
 */
public class ApiFilter {
    /**
     * Every field may be null, and null always means "no condition on this field".
     */
    private final String venueId;
    private final String universeId;
    private final Boolean visible;
    private final String alias;
    private final String name;
    private final Double floor;
    private final String organizationId;
    /**
     * These four bounds are read in this class only by addQueryParameters and their getters.
     */
    private final Double latitudeMin;
    private final Double latitudeMax;
    private final Double longitudeMin;
    private final Double longitudeMax;

    /**
     * Private, so within this class only Builder.build creates instances, and the fields never
     * change afterwards.
     */
    private ApiFilter(String venueId, String universeId, Boolean visible, String alias, String name,
                      Double floor, String organizationId, Double latitudeMin, Double latitudeMax,
                      Double longitudeMin, Double longitudeMax) {
        this.venueId = venueId;
        this.universeId = universeId;
        this.visible = visible;
        this.alias = alias;
        this.name = name;
        this.floor = floor;
        this.organizationId = organizationId;
        this.latitudeMin = latitudeMin;
        this.latitudeMax = latitudeMax;
        this.longitudeMin = longitudeMin;
        this.longitudeMax = longitudeMax;
    }

    /**
     * Gives the lowercase text used for the isVisible URL parameter, so true is sent as "true".
     */
    private String booleanToString(boolean bool) {
        return bool ? "true" : "false";
    }

    // Doubles embedded quotes so a value cannot close the quoted literal
    private String escape(String value) {
        // A null value would throw NullPointerException here, so each caller checks for null
        // before calling.
        return value.replace("\"", "\"\"");
    }

    /**
     * Adds one condition for each field that is both set and listed in fields, so a value the
     * caller's query does not support is skipped silently; next records whether a condition is
     * already written so that later ones get "AND " first. Example: with venueId v1 and name n set
     * and fields {"venueId", "name"}, the query Q becomes Q WHERE venueId = "v1" AND name = "n"
     * with a trailing space. The four coordinate bounds are never added here.
     */
    String buildWhereClause(String query, String[] fields) {
        List<String> fieldList = Arrays.asList(fields);
        // Boxed but always assigned true or false, so the unboxing in the checks below cannot
        // fail.
        Boolean next = false;
        String clause = " WHERE ";
        if (venueId != null && fieldList.contains("venueId")) {
            clause += "venueId = \"" + escape(venueId) + "\" ";
            next = true;
        }
        if (universeId != null && fieldList.contains("universeId")) {
            if (next) {
                clause += "AND ";
            }
            clause += "universeId = \"" + escape(universeId) + "\" ";
            next = true;
        }
        // The allowed-field name is "isVisible", not the field name visible; the Boolean
        // concatenates as true or false inside the quotes, without escaping.
        if (visible != null && fieldList.contains("isVisible")) {
            if (next) {
                clause += "AND ";
            }
            clause += "isVisible = \"" + visible + "\" ";
            next = true;
        }
        if (alias != null && fieldList.contains("alias")) {
            if (next) {
                clause += "AND ";
            }
            clause += "alias = \"" + escape(alias) + "\" ";
            next = true;
        }
        if (name != null && fieldList.contains("name")) {
            if (next) {
                clause += "AND ";
            }
            clause += "name = \"" + escape(name) + "\" ";
            next = true;
        }
        // The Double concatenates in its Java form, so a floor of 2 is written as floor = "2.0".
        if (floor != null && fieldList.contains("floor")) {
            if (next) {
                clause += "AND ";
            }
            clause += "floor = \"" + floor + "\" ";
            next = true;
        }
        if (organizationId != null && fieldList.contains("organizationId")) {
            if (next) {
                clause += "AND ";
            }
            clause += "organizationId = \"" + escape(organizationId) + "\" ";
            next = true;
        }
        // With no condition written, the query comes back unchanged, so a bare " WHERE " is never
        // appended.
        if (next) {
            query += clause;
        }
        return query;
    }

    /**
     * Unlike buildWhereClause, this adds every set value, the coordinate bounds included, with no
     * allowed-field list; OkHttp encodes each name and value. The same builder is changed and
     * returned, and addQueryParameter appends rather than replaces, so calling this twice on one
     * builder adds each parameter twice.
     */
    HttpUrl.Builder addQueryParameters(HttpUrl.Builder urlBuilder) {
        if (venueId != null) {
            urlBuilder.addQueryParameter("venueId", venueId);
        }
        if (universeId != null) {
            urlBuilder.addQueryParameter("universeId", universeId);
        }
        if (visible != null) {
            urlBuilder.addQueryParameter("isVisible", booleanToString(visible));
        }
        if (alias != null) {
            urlBuilder.addQueryParameter("alias", alias);
        }
        if (name != null) {
            urlBuilder.addQueryParameter("name", name);
        }
        if (floor != null) {
            // Double.toString is used, so 1 becomes "1.0" and very large or small values use
            // exponent form such as "1.0E7".
            urlBuilder.addQueryParameter("floor", floor.toString());
        }
        if (organizationId != null) {
            urlBuilder.addQueryParameter("organizationId", organizationId);
        }
        if (latitudeMin != null) {
            urlBuilder.addQueryParameter("latitudeMin", latitudeMin.toString());
        }
        if (latitudeMax != null) {
            urlBuilder.addQueryParameter("latitudeMax", latitudeMax.toString());
        }
        if (longitudeMin != null) {
            urlBuilder.addQueryParameter("longitudeMin", longitudeMin.toString());
        }
        if (longitudeMax != null) {
            urlBuilder.addQueryParameter("longitudeMax", longitudeMax.toString());
        }
        return urlBuilder;
    }

    @Nullable
    public String getAlias() {
        return alias;
    }

    @Nullable
    public Double getFloor() {
        return floor;
    }

    @Nullable
    public Double getLatitudeMax() {
        return latitudeMax;
    }

    @Nullable
    public Double getLatitudeMin() {
        return latitudeMin;
    }

    @Nullable
    public Double getLongitudeMax() {
        return longitudeMax;
    }

    @Nullable
    public Double getLongitudeMin() {
        return longitudeMin;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getOrganizationId() {
        return organizationId;
    }

    @Nullable
    public String getUniverseId() {
        return universeId;
    }

    @Nullable
    public String getVenueId() {
        return venueId;
    }

    @Nullable
    public Boolean getVisible() {
        return visible;
    }

    /**
     * Delegates to ApiJsonConverter; on JSONException it prints the stack trace and returns "{}",
     * the text of an empty JSONObject, instead of throwing.
     */
    public String toJSONString() {
        try {
            return ApiJsonConverter.apiFilterToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }

    /**
     * Every field starts null, so anything not set stays unfiltered; a setter called again
     * overwrites, and passing null clears a value. Each build call makes a new filter from the
     * current values, and later setter calls do not change filters already built.
     */
    public static class Builder {
        private String venueId;
        private String universeId;
        private Boolean visible;
        private String alias;
        private String name;
        private Double floor;
        private String organizationId;
        private Double latitudeMin;
        private Double latitudeMax;
        private Double longitudeMin;
        private Double longitudeMax;

        /**
         * @param alias The alias to filter the object with.
         * @return this.
         */
        @NonNull
        public Builder alias(@Nullable String alias) {
            this.alias = alias;
            return this;
        }

        /**
         * @return The built ApiFilter.
         */
        @NonNull
        public ApiFilter build() {
            // The arguments must follow the constructor's parameter order; neighbouring parameters
            // share types (String, Double), so two swapped values would still compile.
            return new ApiFilter(venueId, universeId, visible, alias, name, floor, organizationId,
                    latitudeMin, latitudeMax, longitudeMin, longitudeMax);
        }

        /**
         * @param floor The floor to filter the object with.
         * @return this.
         */
        @NonNull
        public Builder floor(@Nullable Double floor) {
            this.floor = floor;
            return this;
        }

        /**
         * @param visible The visibility to filter the object with.
         * @return this.
         */
        @NonNull
        public Builder isVisible(@Nullable Boolean visible) {
            // Stored in the field visible, which is emitted under the name isVisible in both the
            // WHERE clause and the URL parameters.
            this.visible = visible;
            return this;
        }

        /**
         * @param latitudeMax The maximum latitude to filter the object with.
         * @return this.
         */
        @NonNull
        public Builder latitudeMax(@Nullable Double latitudeMax) {
            this.latitudeMax = latitudeMax;
            return this;
        }

        /**
         * @param latitudeMin The minimum latitude to filter the object with.
         * @return this.
         */
        @NonNull
        public Builder latitudeMin(@Nullable Double latitudeMin) {
            this.latitudeMin = latitudeMin;
            return this;
        }

        /**
         * @param longitudeMax The maximum longitude to filter the object with.
         * @return this.
         */
        @NonNull
        public Builder longitudeMax(@Nullable Double longitudeMax) {
            this.longitudeMax = longitudeMax;
            return this;
        }

        /**
         * @param longitudeMin The minimum longitude to filter the object with.
         * @return this.
         */
        @NonNull
        public Builder longitudeMin(@Nullable Double longitudeMin) {
            this.longitudeMin = longitudeMin;
            return this;
        }

        /**
         * @param name The name to filter the object with.
         * @return this.
         */
        @NonNull
        public Builder name(@Nullable String name) {
            this.name = name;
            return this;
        }

        /**
         * @param organizationId The organizationId to filter the object with.
         * @return this.
         */
        @NonNull
        public Builder organizationId(@Nullable String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        /**
         * @param universeId The universeId to filter the object with.
         * @return this.
         */
        @NonNull
        public Builder universeId(@Nullable String universeId) {
            this.universeId = universeId;
            return this;
        }

        /**
         * @param venueId The venueId to filter the object with.
         * @return this.
         */
        @NonNull
        public Builder venueId(@Nullable String venueId) {
            this.venueId = venueId;
            return this;
        }
    }
}
