/*
 * Holds a universe's id and name, writes it to JSON through ApiJsonConverter and moves lists of
 * universes through Android Parcels. The two Parcel methods form a pair: the reader expects
 * exactly the size, presence byte and two strings that the writer emits.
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
 * A universe of a venue. Universes listed inside a venue, place or layer carry only their id, with
 * an empty name.
 */
public class Universe {

    private String id;
    private String name;

    Universe(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    /**
     * Returns "{}" if conversion throws.
     */
    public String toJSONString() {
        try {
            return ApiJsonConverter.universeToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }

    /**
     * Writes a list of universes as its size (-1 for a null list), then per entry a presence byte,
     * the id and the name. Read back with readListFromParcel.
     */
    static void writeListToParcel(@NonNull Parcel out, @Nullable List<Universe> universes) {
        if (universes == null) {
            out.writeInt(-1);
            return;
        }
        // Example: [u, null] is written as 2, then a 1 byte with u's id and name, then a 0 byte.
        out.writeInt(universes.size());
        for (Universe universe : universes) {
            out.writeByte((byte) (universe != null ? 1 : 0));
            if (universe != null) {
                out.writeString(universe.id);
                out.writeString(universe.name);
            }
        }
    }

    @Nullable
    static List<Universe> readListFromParcel(@NonNull Parcel in) {
        int size = in.readInt();
        if (size < 0) {
            // Any negative size yields null, matching the -1 written for a null list.
            return null;
        }
        List<Universe> universes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // A 0 byte puts null back at that position, so the list keeps its length and order.
            if (in.readByte() == 0) {
                universes.add(null);
            } else {
                // Arguments are evaluated left to right, so the first string read is the id and
                // the second the name, as they were written.
                universes.add(new Universe(in.readString(), in.readString()));
            }
        }
        return universes;
    }

    @NonNull
    @Override
    public String toString() {
        return "Universe{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
