/*
 * Holds the signed-in user's display name and email, read through getters and written back as JSON
 * through ApiJsonConverter.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user. Both fields default to "" when the server leaves them out.
 */
public class UserInfo {

    private String displayName;
    private String email;

    /**
     * Stores the strings as given and applies no defaults itself.
     */
    UserInfo(String displayName, String email) {
        this.displayName = displayName;
        this.email = email;
    }

    @NonNull
    public String getDisplayName() {
        return displayName;
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    /**
     * Returns "{}" if conversion throws.
     */
    public String toJSONString() {
        try {
            // userInfoToJson builds the object; a JSONException is printed to standard error and
            // replaced by {}, so this method never throws it.
            return ApiJsonConverter.userInfoToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "UserInfo{" +
                "displayName='" + displayName + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
