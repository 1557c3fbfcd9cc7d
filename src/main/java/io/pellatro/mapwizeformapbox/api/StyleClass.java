/*
 * Holds one style class with its fill and stroke settings; it is created in this package and is
 * only read afterwards, through getters and toString.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;

/**
 * One class of a style sheet. The id is the sheet id followed by the class name.
 */
public class StyleClass {

    private String id;
    private String className;
    /**
     * Opacities and width are primitive floats, unlike Style's boxed values, so they cannot be
     * null and always read as the number the constructor received.
     */
    private float fillOpacity;
    private String fillColor;
    private float strokeOpacity;
    private float strokeWidth;
    private String strokeColor;

    /**
     * Stores the strings as given; the getters promise non-null, which holds only if the caller
     * passed non-null strings.
     */
    StyleClass(String id, String className, float fillOpacity, String fillColor, float strokeOpacity,
               float strokeWidth, String strokeColor) {
        this.id = id;
        this.className = className;
        this.fillOpacity = fillOpacity;
        this.fillColor = fillColor;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getClassName() {
        return className;
    }

    public float getFillOpacity() {
        return fillOpacity;
    }

    @NonNull
    public String getFillColor() {
        return fillColor;
    }

    public float getStrokeOpacity() {
        return strokeOpacity;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @NonNull
    public String getStrokeColor() {
        return strokeColor;
    }

    @NonNull
    @Override
    public String toString() {
        // Floats print through Float.toString, so a width of 1 shows as 1.0 and an opacity of 0.5
        // as 0.5.
        return "StyleClass{" +
                "id='" + id + '\'' +
                ", className='" + className + '\'' +
                ", fillOpacity=" + fillOpacity +
                ", fillColor='" + fillColor + '\'' +
                ", strokeOpacity=" + strokeOpacity +
                ", strokeWidth=" + strokeWidth +
                ", strokeColor='" + strokeColor + '\'' +
                '}';
    }
}
