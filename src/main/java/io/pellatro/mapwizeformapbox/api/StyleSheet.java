/*
 * Groups a sheet's id and name with its list of style classes; it is built in this package and
 * read through getters.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * A named set of style classes, which layers name by id.
 */
public class StyleSheet {

    private String id;
    private String name;
    private List<StyleClass> styleClasses;

    StyleSheet(String id, String name, List<StyleClass> styleClasses) {
        this.id = id;
        this.name = name;
        this.styleClasses = styleClasses;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public List<StyleClass> getStyleClasses() {
        // Returns the list passed to the constructor, not a copy, so changes made through it
        // change this sheet.
        return styleClasses;
    }

    @NonNull
    @Override
    public String toString() {
        return "StyleSheet{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", styleClasses=" + styleClasses +
                '}';
    }
}
