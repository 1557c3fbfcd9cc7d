/*
 * One place of a venue, usable both as a PellatroObject and as a DirectionPoint. As a direction
 * end it becomes a wrapper with its place and venue ids, and the offline finder routes from its
 * entrance, else its marker, on its floor. Values arrive through the package-private constructor
 * and are only read afterwards. It crosses processes as a Parcelable whose write and read steps
 * must keep the same field order, and it turns into JSON through ApiJsonConverter.
 */
package io.pellatro.mapwizeformapbox.api;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place of a venue, with its resolved style (the place type's style overridden by the place's
 * own). The geometry is kept as raw JSON text. Null universe and translation lists are stored as
 * empty lists, since the JSON conversion iterates them.
 */
public class Place implements PellatroObject, DirectionPoint {

    private String id;
    private String venueId;
    private String name;
    private String alias;
    /**
     * Returned as is by getIcon; this class stores whatever the constructor receives.
     */
    private String markerUrl;
    /**
     * The base64 icon, the "30" entry of the server's "cache" object.
     */
    private String iconBase64;
    private String fillColor;
    private String strokeColor;
    private Double fillOpacity;
    private Double strokeOpacity;
    private Integer strokeWidth;
    private Integer order;
    /**
     * When set, this floor overrides the marker or entrance floor in offline routing.
     */
    private Double floor;
    private Boolean isSearchable;
    private Boolean isVisible;
    private Boolean isClickable;
    /**
     * Marker and entrance may each carry their own floor; offline routing prefers the entrance
     * over the marker.
     */
    private LatLngFloor marker;
    private LatLngFloor entrance;
    private String geometry;
    private List<Universe> universes;
    private List<Translation> translations;
    private Boolean markerDisplay;
    /**
     * Free-form JSON; it is parcelled as text and reparsed, so the data after unparcelling is a
     * new JSONObject.
     */
    private JSONObject data;

    Place(String id, String venueId, String name, String alias, String markerUrl, String iconBase64,
          String fillColor, String strokeColor, Double fillOpacity, Double strokeOpacity,
          Integer strokeWidth, Integer order, Double floor, Boolean isSearchable, Boolean isVisible,
          Boolean isClickable, LatLngFloor marker, LatLngFloor entrance, String geometry,
          List<Universe> universes, List<Translation> translations, Boolean markerDisplay,
          JSONObject data) {
        this.id = id;
        this.venueId = venueId;
        this.name = name;
        this.alias = alias;
        this.markerUrl = markerUrl;
        this.iconBase64 = iconBase64;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.fillOpacity = fillOpacity;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
        this.order = order;
        this.floor = floor;
        this.isSearchable = isSearchable;
        this.isVisible = isVisible;
        this.isClickable = isClickable;
        this.marker = marker;
        this.entrance = entrance;
        this.geometry = geometry;
        // Only the two lists are normalised; every other argument, including those behind @NonNull
        // getters, is stored unchecked.
        this.universes = universes != null ? universes : new ArrayList<>();
        this.translations = translations != null ? translations : new ArrayList<>();
        this.markerDisplay = markerDisplay;
        this.data = data;
    }

    @NonNull
    @Override
    public String getId() {
        return id;
    }

    @NonNull
    public String getVenueId() {
        return venueId;
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }

    @NonNull
    @Override
    public String getAlias() {
        return alias;
    }

    /**
     * The marker URL; "" when neither the place nor its type sets one.
     */
    @NonNull
    @Override
    public String getIcon() {
        return markerUrl;
    }

    @Nullable
    public String getIconBase64() {
        return iconBase64;
    }

    @NonNull
    public String getFillColor() {
        return fillColor;
    }

    @NonNull
    public String getStrokeColor() {
        return strokeColor;
    }

    @NonNull
    public Double getFillOpacity() {
        return fillOpacity;
    }

    @NonNull
    public Double getStrokeOpacity() {
        return strokeOpacity;
    }

    @NonNull
    public Integer getStrokeWidth() {
        return strokeWidth;
    }

    @NonNull
    public Integer getOrder() {
        return order;
    }

    @Nullable
    public Double getFloor() {
        return floor;
    }

    @NonNull
    public Boolean getSearchable() {
        return isSearchable;
    }

    @NonNull
    public Boolean getVisible() {
        return isVisible;
    }

    @NonNull
    public Boolean getClickable() {
        return isClickable;
    }

    @Nullable
    public LatLngFloor getMarker() {
        return marker;
    }

    @Nullable
    public LatLngFloor getEntrance() {
        return entrance;
    }

    /**
     * Returns the stored geometry text as it is, without parsing.
     */
    @NonNull
    public String getGeometryAsString() {
        return geometry;
    }

    @NonNull
    @Override
    public List<Universe> getUniverses() {
        return universes;
    }

    @NonNull
    @Override
    public List<Translation> getTranslations() {
        return translations;
    }

    /**
     * The translation in the given language, else the first one; null only when there are none.
     */
    @Nullable
    @Override
    public Translation getTranslation(@NonNull String language) {
        return Translation.inLanguage(translations, language);
    }

    @NonNull
    public Boolean getMarkerDisplay() {
        return markerDisplay;
    }

    @Nullable
    @Override
    public JSONObject getData() {
        return data;
    }

    @NonNull
    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // A place end carries both its id and its venue id; a PlaceList end carries only its own
        // id.
        return new DirectionPointWrapper.Builder()
                .placeId(id)
                .venueId(venueId)
                .build();
    }

    /**
     * Returns "{}" if conversion throws.
     */
    @Override
    public String toJSONString() {
        try {
            // ApiJsonConverter does the field mapping; a JSONException is printed and swallowed.
            return ApiJsonConverter.placeToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the value is 0.
        return 0;
    }

    /**
     * Every field is written, nulls included: strings as strings, boxed values with writeValue,
     * marker and entrance as a presence byte and their coordinates, data as its JSON text.
     */
    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        out.writeString(id);
        out.writeString(venueId);
        out.writeString(name);
        out.writeString(alias);
        out.writeString(markerUrl);
        out.writeString(iconBase64);
        out.writeString(fillColor);
        out.writeString(strokeColor);
        // writeValue tags each boxed value with its type, so null survives and the reader casts
        // back to the same type.
        out.writeValue(fillOpacity);
        out.writeValue(strokeOpacity);
        out.writeValue(strokeWidth);
        out.writeValue(order);
        out.writeValue(floor);
        out.writeValue(isSearchable);
        out.writeValue(isVisible);
        out.writeValue(isClickable);
        writeLatLngFloor(out, marker);
        writeLatLngFloor(out, entrance);
        out.writeString(geometry);
        // List encoding is left to Universe and Translation, whose read methods must mirror it.
        Universe.writeListToParcel(out, universes);
        Translation.writeListToParcel(out, translations);
        out.writeValue(markerDisplay);
        // Written as JSON text, since a Parcel cannot hold a JSONObject; a null data writes a null
        // string.
        out.writeString(data != null ? data.toString() : null);
    }

    /**
     * Reads in the same order as writeToParcel.
     */
    private Place(@NonNull Parcel in) {
        // Fetched once and passed to each readValue call for the boxed fields.
        ClassLoader classLoader = Place.class.getClassLoader();
        id = in.readString();
        venueId = in.readString();
        name = in.readString();
        alias = in.readString();
        markerUrl = in.readString();
        iconBase64 = in.readString();
        fillColor = in.readString();
        strokeColor = in.readString();
        // Each cast must match the type writeToParcel stored at the same position; a field out of
        // step misreads every field after it.
        fillOpacity = (Double) in.readValue(classLoader);
        strokeOpacity = (Double) in.readValue(classLoader);
        strokeWidth = (Integer) in.readValue(classLoader);
        order = (Integer) in.readValue(classLoader);
        floor = (Double) in.readValue(classLoader);
        isSearchable = (Boolean) in.readValue(classLoader);
        isVisible = (Boolean) in.readValue(classLoader);
        isClickable = (Boolean) in.readValue(classLoader);
        marker = readLatLngFloor(in);
        entrance = readLatLngFloor(in);
        geometry = in.readString();
        universes = Universe.readListFromParcel(in);
        translations = Translation.readListFromParcel(in);
        markerDisplay = (Boolean) in.readValue(classLoader);
        // Unreadable JSON text gives null data instead of failing the whole read.
        data = readJSONObject(in.readString());
    }

    // Static field used to regenerate object, individually or as arrays
    @NonNull
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        // The platform calls this to rebuild a Place from a parcel written by writeToParcel.
        public Place createFromParcel(@NonNull Parcel pc) {
            return new Place(pc);
        }

        // Allocates an empty array of the requested size when places are unparcelled as an array.
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    /**
     * A presence byte, then latitude, longitude and the floor (null kept as null).
     */
    private static void writeLatLngFloor(@NonNull Parcel out, @Nullable LatLngFloor latLngFloor) {
        out.writeByte((byte) (latLngFloor != null ? 1 : 0));
        if (latLngFloor != null) {
            out.writeDouble(latLngFloor.getLatitude());
            out.writeDouble(latLngFloor.getLongitude());
            out.writeValue(latLngFloor.getFloor());
        }
    }

    @Nullable
    private static LatLngFloor readLatLngFloor(@NonNull Parcel in) {
        // Any nonzero byte counts as present; writeLatLngFloor writes only 0 or 1.
        if (in.readByte() == 0) {
            return null;
        }
        double latitude = in.readDouble();
        double longitude = in.readDouble();
        // The floor was written with writeValue, so it comes back as a Double or null.
        Double floor = (Double) in.readValue(Place.class.getClassLoader());
        return new LatLngFloor(latitude, longitude, floor);
    }

    /**
     * Parses JSON text written to a parcel back to an object; null (or unreadable text) gives null.
     */
    @Nullable
    static JSONObject readJSONObject(@Nullable String raw) {
        // Shared with PlaceList, which restores its data the same way.
        if (raw == null) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the icons, style, geometry and data.
        return "Place{" +
                "id='" + id + '\'' +
                ", venueId='" + venueId + '\'' +
                ", name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                ", floor=" + floor +
                ", marker=" + marker +
                ", entrance=" + entrance +
                ", universes=" + universes +
                ", translations=" + translations +
                '}';
    }
}
