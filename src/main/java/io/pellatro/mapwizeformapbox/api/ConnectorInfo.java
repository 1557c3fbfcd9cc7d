/*
 * Immutable description of the connector at a routing graph node. Only code in this package can
 * build one, and toString prints every field for logging.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;

/**
 * The connector at a node of the offline routing graph: its type (lift, stairs...), direction and
 * whether it is accessible.
 */
public class ConnectorInfo {

    private boolean isAccessible;
    private String type;
    private String direction;

    /**
     * Package-private, so apps only receive instances the SDK builds; no argument is checked for
     * null.
     */
    ConnectorInfo(boolean isAccessible, String type, String direction) {
        this.isAccessible = isAccessible;
        this.type = type;
        this.direction = direction;
    }

    public boolean isAccessible() {
        return isAccessible;
    }

    @NonNull
    public String getType() {
        return type;
    }

    @NonNull
    public String getDirection() {
        return direction;
    }

    @NonNull
    @Override
    public String toString() {
        return "ConnectorInfo{" +
                "isAccessible=" + isAccessible +
                ", type='" + type + '\'' +
                ", direction='" + direction + '\'' +
                '}';
    }
}
