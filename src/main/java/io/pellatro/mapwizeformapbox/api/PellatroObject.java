/*
 * Common read-only view of a map entity: its identifiers, display name and icon, translations,
 * optional custom data and universes, and a JSON string form.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.json.JSONObject;

public interface PellatroObject {

    @NonNull
    String getId();

    @NonNull
    String getAlias();

    @NonNull
    List<Translation> getTranslations();

    @Nullable
    JSONObject getData();

    @NonNull
    String getIcon();

    @Nullable
    List<Universe> getUniverses();

    @NonNull
    String getName();

    @NonNull
    Translation getTranslation(@NonNull String language);

    String toJSONString();
}
