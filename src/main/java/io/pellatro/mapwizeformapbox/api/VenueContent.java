/*
 * Bundles a venue, one of its universes and that universe's places, layers, connector places and
 * style sheets, each list kept by reference. The constructor links style sheets to layers once,
 * through linkStyleSheets. Because that method is private and called nowhere else, sheets or
 * layers added to the lists afterwards are never linked.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Everything needed to show one universe of a venue: the venue, its places, layers, connector
 * places and style sheets. Building it hands each layer the style sheet its styleSheetId names.
 */
public class VenueContent {

    private Venue venue;
    private Universe universe;
    private List<Place> places;
    private List<Layer> layers;
    private List<ConnectorPlace> connectorPlaces;
    private List<StyleSheet> styleSheets;

    VenueContent(Venue venue, Universe universe, List<Place> places, List<Layer> layers,
                 List<ConnectorPlace> connectorPlaces, List<StyleSheet> styleSheets) {
        this.venue = venue;
        this.universe = universe;
        this.places = places;
        this.layers = layers;
        this.connectorPlaces = connectorPlaces;
        this.styleSheets = styleSheets;
        linkStyleSheets();
    }

    /**
     * A layer whose styleSheetId matches no sheet keeps its style sheet unset.
     */
    private void linkStyleSheets() {
        // With either list missing no linking happens, and each layer keeps whatever style sheet
        // it already had.
        if (layers == null || styleSheets == null) {
            return;
        }
        // Nested scan costing layers times sheets. Because of the break, the first sheet with a
        // matching id wins: with sheets A and B both having id "s1", a layer naming "s1" gets A.
        for (Layer layer : layers) {
            String styleSheetId = layer.getStyleSheetId();
            // Skipping null ids means equals is never called on null.
            if (styleSheetId == null) {
                continue;
            }
            for (StyleSheet styleSheet : styleSheets) {
                // Calling equals on the layer's id makes a sheet whose own id is null simply not
                // match, instead of throwing.
                if (styleSheetId.equals(styleSheet.getId())) {
                    layer.setStyleSheet(styleSheet);
                    break;
                }
            }
        }
    }

    @NonNull
    public Venue getVenue() {
        return venue;
    }

    @NonNull
    public Universe getUniverse() {
        return universe;
    }

    @NonNull
    public List<Place> getPlaces() {
        return places;
    }

    @NonNull
    public List<Layer> getLayers() {
        return layers;
    }

    @NonNull
    public List<ConnectorPlace> getConnectorPlaces() {
        return connectorPlaces;
    }

    @NonNull
    public List<StyleSheet> getStyleSheets() {
        return styleSheets;
    }

    /**
     * An absent list prints as null and a present one as its size, so a missing list and an empty
     * one can be told apart.
     */
    @NonNull
    @Override
    public String toString() {
        // Lists are shown by size only, since a venue can hold many places.
        return "VenueContent{" +
                "venue=" + venue +
                ", universe=" + universe +
                ", places=" + (places != null ? places.size() : null) +
                ", layers=" + (layers != null ? layers.size() : null) +
                ", connectorPlaces=" + (connectorPlaces != null ? connectorPlaces.size() : null) +
                ", styleSheets=" + (styleSheets != null ? styleSheets.size() : null) +
                '}';
    }
}
