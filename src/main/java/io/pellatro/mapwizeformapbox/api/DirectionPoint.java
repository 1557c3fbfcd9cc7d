/*
 * Contract for a parcelable point that can produce JSON and a DirectionPointWrapper.
 */
package io.pellatro.mapwizeformapbox.api;

import android.os.Parcelable;

import androidx.annotation.NonNull;

public interface DirectionPoint extends Parcelable {

    String toJSONString();

    @NonNull
    DirectionPointWrapper toDirectionWrapper();

}
