/*
 * Holds one venue as the server described it and hands its fields back through getters, with no
 * setters. The constructor is package-private, so venues are built inside this package, for
 * example by Parser.parseVenue as the tests use it. getTranslation passes the work to
 * Translation.inLanguage over the stored list. toJSONString serializes through
 * ApiJsonConverter.venueToJson. toString gives a short summary for logs.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A venue. The geometry is kept as raw JSON text. Null universe, translation and language lists
 * are stored as empty lists, since the JSON conversion iterates them.
 */
public class Venue implements PellatroObject {

    private String id;
    private String name;
    private String alias;
    private String defaultLanguage;
    /**
     * A non-null list passed to the constructor is stored by reference, so later changes the
     * caller makes to it show through getSupportedLanguages.
     */
    private List<String> supportedLanguages;
    private String icon;
    /**
     * The base64 icon, the "30" entry of the server's "cache" object.
     */
    private String iconBase64;
    private LatLngFloor marker;
    private LatLngFloor defaultCenter;
    private Double defaultZoom;
    private String geometry;
    private List<Universe> universes;
    private List<Translation> translations;
    private Boolean areQrcodesDeployed;
    private Boolean areIbeaconsDeployed;
    private Date updated;
    /**
     * Free-form JSON handed back as the same object by getData, so changes made through the getter
     * change this venue too.
     */
    private JSONObject data;
    private JSONObject indoorLocationProviders;

    Venue(String id, String name, String alias, String defaultLanguage, List<String> supportedLanguages,
          String icon, String iconBase64, LatLngFloor marker, LatLngFloor defaultCenter, Double defaultZoom,
          String geometry, List<Universe> universes, List<Translation> translations,
          Boolean areQrcodesDeployed, Boolean areIbeaconsDeployed, Date updated, JSONObject data,
          JSONObject indoorLocationProviders) {
        this.id = id;
        this.name = name;
        this.alias = alias;
        this.defaultLanguage = defaultLanguage;
        this.supportedLanguages = supportedLanguages != null ? supportedLanguages : new ArrayList<>();
        this.icon = icon;
        this.iconBase64 = iconBase64;
        this.marker = marker;
        this.defaultCenter = defaultCenter;
        this.defaultZoom = defaultZoom;
        this.geometry = geometry;
        // The empty fallbacks are plain ArrayLists, so callers can add to them through
        // getUniverses or getTranslations.
        this.universes = universes != null ? universes : new ArrayList<>();
        this.translations = translations != null ? translations : new ArrayList<>();
        this.areQrcodesDeployed = areQrcodesDeployed;
        this.areIbeaconsDeployed = areIbeaconsDeployed;
        this.updated = updated;
        this.data = data;
        this.indoorLocationProviders = indoorLocationProviders;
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
    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    @NonNull
    public List<String> getSupportedLanguages() {
        return supportedLanguages;
    }

    @NonNull
    @Override
    public String getIcon() {
        return icon;
    }

    @Nullable
    public String getIconBase64() {
        return iconBase64;
    }

    @Nullable
    public LatLngFloor getMarker() {
        return marker;
    }

    @Nullable
    public LatLngFloor getDefaultCenter() {
        return defaultCenter;
    }

    @Nullable
    public Double getDefaultZoom() {
        return defaultZoom;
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
    public Boolean getAreQrcodesDeployed() {
        return areQrcodesDeployed;
    }

    @NonNull
    public Boolean getAreIbeaconsDeployed() {
        return areIbeaconsDeployed;
    }

    @NonNull
    public Date getUpdated() {
        return updated;
    }

    @Nullable
    @Override
    public JSONObject getData() {
        return data;
    }

    @Nullable
    public JSONObject getIndoorLocationProviders() {
        return indoorLocationProviders;
    }

    /**
     * Returns "{}" if conversion throws.
     */
    @Override
    public String toJSONString() {
        try {
            // JSONObject.toString produces compact text with no indentation or line breaks.
            return ApiJsonConverter.venueToJson(this).toString();
        } catch (JSONException e) {
            // The JSONException never reaches the caller: the trace is printed and an empty object
            // is serialized in its place, so the returned text always parses as JSON.
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }

    /**
     * The marker and the QR code and iBeacon flags are also left out, so two venues that differ
     * only in those fields print the same.
     */
    @NonNull
    @Override
    public String toString() {
        // Leaves out the icons, geometry, data and location providers.
        return "Venue{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                ", defaultLanguage='" + defaultLanguage + '\'' +
                ", supportedLanguages=" + supportedLanguages +
                ", defaultCenter=" + defaultCenter +
                ", defaultZoom=" + defaultZoom +
                ", universes=" + universes +
                ", translations=" + translations +
                ", updated=" + updated +
                '}';
    }
}
