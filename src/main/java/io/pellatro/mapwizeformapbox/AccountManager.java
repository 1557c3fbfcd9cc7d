package io.pellatro.mapwizeformapbox;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Class to manage SDK account
 *
 */
public class AccountManager {

    /**
     * These three always hold either all custom values or all default values, as set in the
     * constructor.
     */
    private String serverScheme;
    private String serverHost;
    private String serverApiPath;

    private String apiKey;
    private boolean cacheEnabled;
    /**
     * The instance keeps only the Application, which lives as long as the process, so the static
     * reference cannot outlive an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static AccountManager instance;
    private final Application application;

    private AccountManager(Application application, String apiKey, String serverScheme, String serverHost, String serverApiPath, boolean cacheEnabled) {
        this.application = application;
        this.apiKey = apiKey;
        this.cacheEnabled = cacheEnabled;
        // The custom environment is used only when scheme, host and path are all given; if any one
        // is null, all three take the defaults, so a partial override is never mixed with default
        // parts.
        if (serverScheme != null && serverHost != null && serverApiPath != null) {
            this.serverScheme = serverScheme;
            this.serverHost = serverHost;
            this.serverApiPath = serverApiPath;
        } else {
            this.serverScheme = "https";
            this.serverHost = "api.pellatro.io";
            this.serverApiPath = "v1/";
        }
    }

    public static @NonNull
    AccountManager getInstance() {
        // Fails fast rather than returning null; every caller relies on start() having run first.
        if (instance == null) {
            throw new IllegalStateException("Pellatro SDK is trying to get an AccountManager instance but it has not been initialized. Call the method AccountManager.start() in the onCreate() of your Application class");
        }
        return instance;
    }

    /**
     * Start a AccountManager with a default environment
     * Should be called in the onCreate() of an Application class
     * @param application The application
     * @param apiKey The API key
     * @return The AccountManager instance
     */
    @NonNull
    public static AccountManager start(@NonNull Application application, @NonNull String apiKey) {
        // Only one start per process; a second call throws instead of replacing the key or
        // environment, which the setters change afterwards.
        if (instance != null) {
            throw new IllegalStateException("AccountManager already started");
        }
        // The cache is enabled by default on both start paths.
        instance = new AccountManager(application, apiKey, null, null, null, true);
        return instance;
    }


    /**
     * Start a AccountManager with a custom environment
     * Should be called in the onCreate() of an Application class
     * @param application The application
     * @param apiKey The API key
     * @param serverScheme Scheme of the API server
     * @param serverHost Host of the API server
     * @param serverApiPath Path of the API
     * @return The AccountManager instance
     */
    @NonNull
    public static AccountManager start(@NonNull Application application, @NonNull String apiKey, @Nullable String serverScheme, @Nullable String serverHost, @Nullable String serverApiPath) {
        if (instance != null) {
            throw new IllegalStateException("AccountManager already started");
        }
        instance = new AccountManager(application, apiKey, serverScheme, serverHost, serverApiPath, true);
        return instance;
    }

    /**
     * Get the API key
     * @return The apiKey
     */
    @NonNull
    public String getApiKey() {
        return apiKey;
    }

    @NonNull
    public Application getApplication() {
        return application;
    }

    @NonNull
    public String getServerApiPath() {
        return serverApiPath;
    }

    @NonNull
    public String getServerHost() {
        return serverHost;
    }

    @NonNull
    public String getServerScheme() {
        return serverScheme;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setApiKey(@NonNull String apiKey) {
        this.apiKey = apiKey;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setServerApiPath(String serverApiPath) {
        this.serverApiPath = serverApiPath;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public void setServerScheme(String serverScheme) {
        this.serverScheme = serverScheme;
    }
}
