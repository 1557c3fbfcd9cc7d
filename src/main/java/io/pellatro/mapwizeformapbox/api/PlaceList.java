/*
 * A named group of place ids within a venue, usable as a PellatroObject and as a direction end. As
 * a direction point it becomes a wrapper holding only its own id, and the offline finder refuses
 * it because it is neither a LatLngFloor nor a Place. It is parcelled field by field in a fixed
 * order and rebuilt through CREATOR, and ApiJsonConverter turns it into JSON.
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
 * A named list of places of one venue. It belongs to no universe, so getUniverses gives null. Null
 * translation and place id lists are stored as empty lists, since the JSON conversion iterates
 * them.
 */
public class PlaceList implements PellatroObject, DirectionPoint {

    private String id;
    private String name;
    private String alias;
    private List<Translation> translations;
    /**
     * Ids only; the places themselves are neither held nor resolved here.
     */
    private List<String> placeIds;
    private String icon;
    /**
     * A primitive, so unlike the flags of Place it is never null, and it is parcelled as a single
     * byte.
     */
    private boolean isSearchable;
    private String venueId;
    private JSONObject data;

    /**
     * Only the two lists are normalised; the other arguments are stored as given.
     */
    PlaceList(String id, String name, String alias, List<Translation> translations, List<String> placeIds,
              String icon, boolean isSearchable, String venueId, JSONObject data) {
        this.id = id;
        this.name = name;
        this.alias = alias;
        this.translations = translations != null ? translations : new ArrayList<>();
        this.placeIds = placeIds != null ? placeIds : new ArrayList<>();
        this.icon = icon;
        this.isSearchable = isSearchable;
        this.venueId = venueId;
        this.data = data;
    }

    @NonNull
    @Override
    public String getId() {
        return id;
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
    public List<String> getPlaceIds() {
        return placeIds;
    }

    /**
     * "" when the server gives no icon.
     */
    @NonNull
    @Override
    public String getIcon() {
        return icon;
    }

    public boolean isSearchable() {
        return isSearchable;
    }

    @NonNull
    public String getVenueId() {
        return venueId;
    }

    @Nullable
    @Override
    public JSONObject getData() {
        return data;
    }

    /**
     * Always null: a place list has no universes.
     */
    @Nullable
    @Override
    public List<Universe> getUniverses() {
        return null;
    }

    @NonNull
    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // Carries only the list id, with no venueId, unlike a Place end.
        return new DirectionPointWrapper.Builder()
                .placeListId(id)
                .build();
    }

    /**
     * Returns "{}" if conversion throws.
     */
    @Override
    public String toJSONString() {
        try {
            // ApiJsonConverter does the field mapping; a JSONException is printed and swallowed.
            return ApiJsonConverter.placeListToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every field is written, nulls included; data goes as its JSON text.
     */
    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(alias);
        Translation.writeListToParcel(out, translations);
        // Written with writeStringList and read with createStringArrayList, so the list comes back
        // as a new ArrayList.
        out.writeStringList(placeIds);
        out.writeString(icon);
        // 1 for true and 0 for false; the reader treats any nonzero byte as true.
        out.writeByte((byte) (isSearchable ? 1 : 0));
        out.writeString(venueId);
        // A null data writes a null string, which reads back as null.
        out.writeString(data != null ? data.toString() : null);
    }

    /**
     * Reads in the same order as writeToParcel.
     */
    private PlaceList(@NonNull Parcel in) {
        id = in.readString();
        name = in.readString();
        alias = in.readString();
        translations = Translation.readListFromParcel(in);
        // Must read in the order used by writeToParcel; one field out of step misreads every field
        // after it.
        placeIds = in.createStringArrayList();
        icon = in.readString();
        isSearchable = in.readByte() != 0;
        venueId = in.readString();
        // Reuses the Place parser, so unreadable text gives null instead of an error.
        data = Place.readJSONObject(in.readString());
    }

    // Static field used to regenerate object, individually or as arrays
    @NonNull
    public static final Parcelable.Creator<PlaceList> CREATOR = new Parcelable.Creator<PlaceList>() {
        public PlaceList createFromParcel(@NonNull Parcel pc) {
            // The platform calls this to rebuild a PlaceList from a parcel written by
            // writeToParcel.
            return new PlaceList(pc);
        }

        public PlaceList[] newArray(int size) {
            // Allocates an empty array of the requested size when lists are unparcelled as an
            // array.
            return new PlaceList[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        // Leaves out icon and data.
        return "PlaceList{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                ", venueId='" + venueId + '\'' +
                ", placeIds=" + placeIds +
                ", isSearchable=" + isSearchable +
                ", translations=" + translations +
                '}';
    }
}
