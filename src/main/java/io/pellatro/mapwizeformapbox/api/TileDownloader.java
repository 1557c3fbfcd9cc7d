/*
 * Fetches a layer's tiles archive over HTTP and extracts it into a per-layer folder of app
 * storage, or removes that folder again. download resolves the folder, enqueues the request on the
 * shared OkHttp client, and then streams the response body straight through unzip. The callback
 * gets the folder path only after every entry is written. deleteTiles clears the same folder,
 * because both methods go through tilesFolder to agree on it.
 */
package io.pellatro.mapwizeformapbox.api;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a layer's tiles zip and unpacks it into the app's files, under tiles/{layerId}/, where
 * its z/x/y.png entries are then found. Callbacks run on the HTTP client's thread.
 */
class TileDownloader {

    public interface Callback {
        /**
         * @param path the absolute path of the layer's tiles folder, ending with "/".
         */
        void onSuccess(String path);

        void onFailure(Exception exception);
    }

    /**
     * Private constructor: the class has only static methods and is never instantiated.
     */
    private TileDownloader() {
    }

    /**
     * A non-2xx answer fails with a PellatroApiError carrying its code and body.
     */
    static void download(@NonNull Context context, @NonNull String layerId, @NonNull String url, @NonNull Callback callback) {
        // Resolved once before the request, so onSuccess reports the folder that unzip actually
        // wrote to.
        File folder = tilesFolder(context, layerId);
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once, so download does not wait; the result comes only through
        // callback.
        Api.getPellatroOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException exception) {
                callback.onFailure(exception);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        callback.onFailure(new PellatroApiError(response.code(), body != null ? body.string() : ""));
                        return;
                    }
                    // Entries are written while the body is still being received, so an
                    // IOException partway through leaves the files already written in place.
                    unzip(body.byteStream(), folder);
                } catch (IOException exception) {
                    callback.onFailure(exception);
                    return;
                }
                // onSuccess runs after the body is closed and outside the try, so an exception
                // thrown by the caller's callback is not reported back to it as a failure.
                callback.onSuccess(folder.getAbsolutePath() + "/");
            }
        });
    }

    static void deleteTiles(@NonNull Context context, @NonNull String layerId) {
        delete(tilesFolder(context, layerId));
    }

    @NonNull
    private static File tilesFolder(@NonNull Context context, @NonNull String layerId) {
        // With layerId "abc" this is the files directory plus tiles/abc; nothing here creates the
        // folder, because unzip creates it through mkdirs.
        return new File(context.getFilesDir(), "tiles/" + layerId);
    }

    private static void unzip(@NonNull InputStream input, @NonNull File folder) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(input)) {
            // One 8192-byte buffer is reused for every entry.
            byte[] buffer = new byte[8192];
            // getNextEntry moves the stream to the next entry's data, and read returns -1 at the
            // end of that entry, not at the end of the archive.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(folder, entry.getName());
                // A directory entry creates its own folder, while a file entry needs its parent;
                // for example "12/3/5.png" needs folder/12/3.
                File directory = entry.isDirectory() ? file : file.getParentFile();
                // An existing directory is fine; otherwise mkdirs must succeed, and a false result
                // aborts the whole extraction with an IOException.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create " + directory);
                }
                if (!entry.isDirectory()) {
                    // FileOutputStream replaces an existing file, so downloading a layer again
                    // overwrites its tiles.
                    try (OutputStream output = new FileOutputStream(file)) {
                        for (int read = zip.read(buffer); read != -1; read = zip.read(buffer)) {
                            output.write(buffer, 0, read);
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first: children are removed before the file itself, since a directory can be deleted
     * only once it is empty. listFiles returns null for a plain file or a missing path, which ends
     * the recursion.
     */
    private static void delete(@NonNull File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
