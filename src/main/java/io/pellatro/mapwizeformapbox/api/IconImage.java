/*
 * Pairs an image URL with its raw bytes. The array is stored and returned without copying, so
 * later changes to it by a caller show up here.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class IconImage {
    private String url;
    private byte[] imageByte;

    public IconImage(@NonNull String url, @NonNull byte[] imageByte) {
        this.url = url;
        this.imageByte = imageByte;
    }

    @NonNull
    public byte[] getImageByte() {
        return imageByte;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @NonNull
    @Override
    public String toString() {
        // Arrays.toString prints every byte, so the text grows with the image size.
        return "IconImage{" +
                "url='" + url + '\'' +
                ", imageByte=" + Arrays.toString(imageByte) +
                '}';
    }
}
