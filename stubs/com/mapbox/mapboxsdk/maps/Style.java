// Stand-in for the Mapbox Maps SDK for Android (a renderer with a native core, which can't load on
// the JVM): only what the Pellatro SDK calls.
package com.mapbox.mapboxsdk.maps;

/**
 * The loaded style of a map, known by its URL.
 */
public class Style {
    private final String url;

    public Style(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
