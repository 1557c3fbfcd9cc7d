// Stand-in for the Mapbox Maps SDK for Android (a renderer with a native core, which can't load on
// the JVM): only what the Pellatro SDK calls. It draws nothing; it only holds its style.
package com.mapbox.mapboxsdk.maps;

public class MapboxMap {
    private final Style style;

    public MapboxMap(Style style) {
        this.style = style;
    }

    public Style getStyle() {
        return style;
    }
}
