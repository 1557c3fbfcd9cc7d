/*
 * Starts the SDK once, when Robolectric creates the application named in Example's @Config, so the
 * account is set up before the test makes any API call.
 */
package io.pellatro.example;

import android.app.Application;

import io.pellatro.mapwizeformapbox.AccountManager;

/**
 * The example's app: it starts the SDK in onCreate, on the custom environment of the stand-in API
 * server that example/run.sh starts on this machine (stubs/server).
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AccountManager.start(this, "demo-api-key-7c41", "http", "localhost", "v1/");
    }
}
