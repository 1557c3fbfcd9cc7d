/*
 * Collects search options through Builder and turns them into the JSON body of a search request.
 * Builder holds mutable values, and each build() snapshots them into a SearchParams whose fields
 * are final. toJson, which toString also uses, writes only the fields that are set.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters of a search: a query, and optionally the venue, organization, universe and object
 * classes it is limited to. Instances are immutable and are made only through Builder.
 */
public class SearchParams {

    private final String query;
    private final String venueId;
    private final String organizationId;
    private final String universeId;
    /**
     * Held as the same array the Builder received and returned as is by getObjectClass, so
     * changing that array afterwards also changes what toJson sends.
     */
    private final String[] objectClass;

    private SearchParams(String query, String venueId, String organizationId, String universeId,
                         String[] objectClass) {
        this.query = query;
        this.venueId = venueId;
        this.organizationId = organizationId;
        this.universeId = universeId;
        this.objectClass = objectClass;
    }

    @Nullable
    public String getQuery() {
        return query;
    }

    @Nullable
    public String getVenueId() {
        return venueId;
    }

    @Nullable
    public String getOrganizationId() {
        return organizationId;
    }

    @Nullable
    public String getUniverseId() {
        return universeId;
    }

    /**
     * The object classes to search, e.g. "place", "placeList", "venue"; null searches all.
     */
    @Nullable
    public String[] getObjectClass() {
        return objectClass;
    }

    /**
     * The body of the search request. Null fields are left out; objectClass becomes an array.
     */
    @NonNull
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, which is how unset fields stay
            // out; with only setQuery("cafe") the result is {"query":"cafe"}.
            jsonObject.put("query", query);
            jsonObject.put("venueId", venueId);
            jsonObject.put("organizationId", organizationId);
            jsonObject.put("universeId", universeId);
            // A null array leaves the key out, while an empty array is still written, as
            // "objectClass":[].
            if (objectClass != null) {
                JSONArray objectClasses = new JSONArray();
                // Classes keep their order, so {"place","venue"} becomes ["place","venue"].
                for (String oneClass : objectClass) {
                    objectClasses.put(oneClass);
                }
                jsonObject.put("objectClass", objectClasses);
            }
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, neither of which occurs here.
            e.printStackTrace();
        }
        return jsonObject;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the JSON text right after the class name, for example
        // SearchParams{"query":"cafe"}.
        return "SearchParams" + toJson();
    }

    /**
     * All fields start null; the last value set wins. Each build() makes new SearchParams.
     */
    public static class Builder {
        private String query;
        private String venueId;
        private String organizationId;
        private String universeId;
        /**
         * Builder values are passed into the new object at build(), and setting more afterwards
         * affects only later builds; the objectClass array, though, is shared, not copied.
         */
        private String[] objectClass;

        /**
         * @return The built SearchParams.
         */
        @NonNull
        public SearchParams build() {
            // Performs no checks, so a build with nothing set is allowed, and its toJson is {}.
            return new SearchParams(query, venueId, organizationId, universeId, objectClass);
        }

        @NonNull
        public Builder setQuery(@Nullable String query) {
            this.query = query;
            return this;
        }

        @NonNull
        public Builder setVenueId(@Nullable String venueId) {
            this.venueId = venueId;
            return this;
        }

        @NonNull
        public Builder setOrganizationId(@Nullable String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        @NonNull
        public Builder setUniverseId(@Nullable String universeId) {
            this.universeId = universeId;
            return this;
        }

        /**
         * Stores the array reference itself; passing null drops a class filter set earlier.
         */
        @NonNull
        public Builder setObjectClass(@Nullable String[] objectClass) {
            this.objectClass = objectClass;
            return this;
        }
    }
}
