/*
 * Holds one language version of an object's texts and moves lists of them through JSON and Android
 * Parcels. inLanguage picks a translation for display. writeListToParcel and readListFromParcel
 * must write and read the fields in exactly the same order, since a Parcel carries no field names.
 */
package io.pellatro.mapwizeformapbox.api;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The texts of an object in one language. Text fields default to "" when the server leaves them
 * out.
 */
public class Translation {

    private String id;
    private String title;
    private String subTitle;
    private String details;
    private String language;

    Translation(String id, String title, String subTitle, String details, String language) {
        this.id = id;
        this.title = title;
        this.subTitle = subTitle;
        this.details = details;
        this.language = language;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public String getSubtitle() {
        return subTitle;
    }

    @NonNull
    public String getDetails() {
        return details;
    }

    @NonNull
    public String getLanguage() {
        return language;
    }

    /**
     * Returns "{}" if conversion throws.
     */
    public String toJSONString() {
        try {
            return ApiJsonConverter.translationToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }

    /**
     * The translation in the given language, else the first one; null only when there are none.
     */
    @Nullable
    static Translation inLanguage(@NonNull List<Translation> translations, @NonNull String language) {
        // Remembers the first non-null entry as the fallback while looking for an exact match;
        // with [fr, en], "en" returns en and "de" returns fr.
        Translation first = null;
        for (Translation translation : translations) {
            // Null entries, which readListFromParcel can produce, are skipped rather than matched.
            if (translation == null) {
                continue;
            }
            // Plain equals, so the match is case-sensitive: "EN" does not match "en".
            if (language.equals(translation.getLanguage())) {
                return translation;
            }
            if (first == null) {
                first = translation;
            }
        }
        return first;
    }

    /**
     * Writes a list of translations as its size (-1 for a null list), then per entry a presence
     * byte and the five strings. Read back with readListFromParcel.
     */
    static void writeListToParcel(@NonNull Parcel out, @Nullable List<Translation> translations) {
        if (translations == null) {
            out.writeInt(-1);
            return;
        }
        // Example: [a, null] is written as 2, then a 1 byte and a's five strings, then a 0 byte.
        out.writeInt(translations.size());
        for (Translation translation : translations) {
            out.writeByte((byte) (translation != null ? 1 : 0));
            if (translation != null) {
                // The order id, title, subTitle, details, language matches the constructor's
                // parameters, which readListFromParcel relies on.
                out.writeString(translation.id);
                out.writeString(translation.title);
                out.writeString(translation.subTitle);
                out.writeString(translation.details);
                out.writeString(translation.language);
            }
        }
    }

    @Nullable
    static List<Translation> readListFromParcel(@NonNull Parcel in) {
        int size = in.readInt();
        // A -1, or any other negative size, gives back null, mirroring a null list on the writing
        // side.
        if (size < 0) {
            return null;
        }
        List<Translation> translations = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // A 0 byte restores a null entry at the same position, so indexes match the written
            // list.
            if (in.readByte() == 0) {
                translations.add(null);
            } else {
                // Java evaluates arguments left to right, so the five reads fill id, title,
                // subTitle, details and language in the order they were written.
                translations.add(new Translation(in.readString(), in.readString(), in.readString(),
                        in.readString(), in.readString()));
            }
        }
        return translations;
    }

    @NonNull
    @Override
    public String toString() {
        return "Translation{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", details='" + details + '\'' +
                ", language='" + language + '\'' +
                '}';
    }
}
