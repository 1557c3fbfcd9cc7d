/*
 * Persists the server's JSON in SQLite and serves it back as SDK objects. Each write runs inside a
 * single transaction through write and replaces rows on key conflicts through insert. Reads run
 * queries through rows or rowsWhere and feed the json column to a Parser method via parseAll,
 * which drops rows that fail to parse. init must run before any other call, because every method
 * uses helper. Cached and offline contents share one table, told apart by its offline column.
 * Tiles URLs are stored separately and merged into the layers whenever a content is read.
 */
package io.pellatro.mapwizeformapbox.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's local store: a singleton over SQLite that keeps the server's JSON as received, beside
 * the columns that filters and lookups use, and parses it with Parser when read. A venue content
 * is kept per venue and universe, for the online cache or for offline use. Reads give empty lists
 * or null rather than exceptions; rows that fail to parse are printed and skipped.
 */
public class LocalDataStore {

    /**
     * Created eagerly, so getInstance always returns the same object; only init decides whether it
     * is usable.
     */
    private static final LocalDataStore instance = new LocalDataStore();
    /**
     * onUpgrade and clear both walk this list, so it must name every table CREATE makes. A table
     * left out would survive an upgrade, and its CREATE TABLE would then fail.
     */
    private static final String[] TABLES = {"venues", "universes", "contents", "places", "placeLists", "tiles"};
    /**
     * Places are keyed by id and universe, and universes by id and venue, so one place or universe
     * can have several rows; this is why the lookups use GROUP BY id or LIMIT 1.
     */
    private static final String[] CREATE = {
            "CREATE TABLE venues (id TEXT PRIMARY KEY, name TEXT, alias TEXT, organizationId TEXT, json TEXT)",
            "CREATE TABLE universes (id TEXT, venueId TEXT, name TEXT, alias TEXT, organizationId TEXT, json TEXT, PRIMARY KEY (id, venueId))",
            "CREATE TABLE contents (venueId TEXT, universeId TEXT, offline INTEGER, progress REAL, json TEXT, PRIMARY KEY (venueId, universeId))",
            "CREATE TABLE places (id TEXT, venueId TEXT, universeId TEXT, name TEXT, alias TEXT, isVisible TEXT, floor REAL, json TEXT, PRIMARY KEY (id, universeId))",
            "CREATE TABLE placeLists (id TEXT PRIMARY KEY, venueId TEXT, name TEXT, alias TEXT, json TEXT)",
            "CREATE TABLE tiles (venueId TEXT, universeId TEXT, layerId TEXT, url TEXT, PRIMARY KEY (venueId, universeId, layerId))"};

    /**
     * Null until init; every read and write dereferences it, so a call before init throws
     * NullPointerException.
     */
    private SQLiteOpenHelper helper;

    /**
     * Lets parseAll take Parser methods that throw checked exceptions, which
     * java.util.function.Function cannot declare.
     */
    private interface Parse<T> {
        T parse(String json) throws Exception;
    }

    private interface Writes {
        void run(SQLiteDatabase db);
    }

    private LocalDataStore() {
    }

    public static LocalDataStore getInstance() {
        return instance;
    }

    /**
     * Only the first call opens the store, on that context's application context.
     */
    synchronized void init(Context context) {
        // Later calls keep the first store, even when they pass another context.
        if (helper != null) {
            return;
        }
        // Uses the application context when there is one, so the singleton never holds a
        // shorter-lived context, and falls back to the given context otherwise.
        Context app = context.getApplicationContext();
        // Version 1. Raising the version runs onUpgrade, which drops every stored row and
        // recreates the tables instead of migrating them.
        helper = new SQLiteOpenHelper(app != null ? app : context, "pellatro_store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : CREATE) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (String table : TABLES) {
                    db.execSQL("DROP TABLE IF EXISTS " + table);
                }
                onCreate(db);
            }
        };
    }

    void saveVenues(JSONArray venues) {
        write(db -> {
            // A null array saves nothing; entries that are not objects or have no _id are skipped
            // by saveVenueRow.
            for (int i = 0; venues != null && i < venues.length(); i++) {
                saveVenueRow(db, venues.optJSONObject(i));
            }
        });
    }

    /**
     * Stores a content/venues/{id} answer: its venue, universe and place lists in their tables,
     * and the whole answer (layers, main froms and searches, graph...) for its venue and universe.
     * An online-cache save leaves a content stored for offline use as it is.
     */
    void saveVenue(JSONObject content, boolean offline) throws JSONException {
        // getJSONObject and getString throw JSONException when venue, universe or an _id is
        // missing, before anything is written.
        JSONObject venue = content.getJSONObject("venue");
        JSONObject universe = content.getJSONObject("universe");
        String venueId = venue.getString("_id");
        String universeId = universe.getString("_id");
        // Read before the transaction. For example, if a content was saved with offline true, a
        // later saveVenue(content, false) gives keepOffline true: the venue, universe and place
        // list rows are refreshed, but the offline contents row stays as it is. An offline save
        // always replaces the row.
        boolean keepOffline = !offline && isOffline(venueId, universeId);
        JSONArray placeLists = content.optJSONArray("placeLists");
        write(db -> {
            saveVenueRow(db, venue);
            insert(db, "universes", "id", universeId, "venueId", venueId, "name", universe.optString("name", null),
                    "alias", universe.optString("alias", null), "organizationId", universe.optString("organizationId", null),
                    "json", universe.toString());
            for (int i = 0; placeLists != null && i < placeLists.length(); i++) {
                JSONObject list = placeLists.optJSONObject(i);
                // Place lists without an _id are skipped, and a list with no venueId of its own
                // takes the content's venue.
                if (list != null && list.optString("_id", null) != null) {
                    insert(db, "placeLists", "id", list.optString("_id"), "venueId", list.optString("venueId", venueId),
                            "name", list.optString("name", null), "alias", list.optString("alias", null), "json", list.toString());
                }
            }
            if (!keepOffline) {
                // Replacing the row leaves progress NULL, because insert writes only the columns
                // it is given.
                insert(db, "contents", "venueId", venueId, "universeId", universeId, "offline", offline ? 1 : 0,
                        "json", content.toString());
            }
        });
    }

    /**
     * Adds a page of places to the venue and universe; a place met again replaces its row.
     */
    void saveContent(String venueId, String universeId, JSONArray places) {
        write(db -> {
            for (int i = 0; places != null && i < places.length(); i++) {
                JSONObject place = places.optJSONObject(i);
                if (place != null && place.optString("_id", null) != null) {
                    // A missing or unparseable floor becomes NaN and is stored as NULL; isVisible
                    // is stored as the text true or false, and a missing value counts as false.
                    double floor = place.optDouble("floor", Double.NaN);
                    insert(db, "places", "id", place.optString("_id"), "venueId", venueId, "universeId", universeId,
                            "name", place.optString("name", null), "alias", place.optString("alias", null),
                            "isVisible", place.optBoolean("isVisible") ? "true" : "false",
                            "floor", Double.isNaN(floor) ? null : floor, "json", place.toString());
                }
            }
        });
    }

    boolean isVenueCachedForUniverse(String venueId, String universeId) {
        // True for a stored content of either kind, cached or offline.
        return !rows("SELECT venueId FROM contents WHERE venueId = ? AND universeId = ?", venueId, universeId).isEmpty();
    }

    boolean isOffline(String venueId, String universeId) {
        return !rows("SELECT venueId FROM contents WHERE venueId = ? AND universeId = ? AND offline = 1", venueId, universeId).isEmpty();
    }

    VenueContent loadContent(String venueId, String universeId) {
        try {
            JSONObject content = storedContent(venueId, universeId);
            if (content == null) {
                return null;
            }
            JSONArray places = new JSONArray();
            // Places come from the places table, not from the content JSON, so pages saved through
            // saveContent are included.
            for (String json : rows("SELECT json FROM places WHERE venueId = ? AND universeId = ?", venueId, universeId)) {
                places.put(new JSONObject(json));
            }
            return Parser.parseVenueContent(content, places);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    List<Layer> getLayers(String venueId, String universeId) {
        try {
            JSONObject content = storedContent(venueId, universeId);
            if (content != null) {
                // The layers carry the tiles URLs merged in by storedContent; null entries are
                // skipped and unparseable layers dropped, and an empty list means nothing is
                // stored.
                return parseAll(elements(content.optJSONArray("layers")), Parser::parseLayer);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    void setTilesUrl(String venueId, String universeId, String layerId, String tilesUrl) {
        // One URL per layer of a venue and universe; a later call replaces the earlier URL.
        write(db -> insert(db, "tiles", "venueId", venueId, "universeId", universeId, "layerId", layerId, "url", tilesUrl));
    }

    void setDownloadProgress(String venueId, String universeId, double progress) {
        ContentValues values = new ContentValues();
        values.put("progress", progress);
        // Runs outside write and only updates an existing contents row, so nothing changes when
        // the content is not stored.
        helper.getWritableDatabase().update("contents", values, "venueId = ? AND universeId = ?", new String[]{venueId, universeId});
    }

    List<Venue> getOfflineVenues() {
        // The IN subquery lists a venue once, even when several of its universes are offline.
        return parseAll(rows("SELECT json FROM venues WHERE id IN (SELECT venueId FROM contents WHERE offline = 1)"), Parser::parseVenue);
    }

    List<Universe> getOfflineUniverses(Venue venue) {
        return getCachedAccessibleUniversesForVenue(venue.getId());
    }

    void removeVenueUniverse(String venueId, String universeId) {
        String[] args = {venueId, universeId};
        // The same two arguments fit every table, because in universes the universe id is the id
        // column. The venue and place list rows are kept.
        write(db -> {
            for (String table : new String[]{"contents", "places", "tiles"}) {
                db.delete(table, "venueId = ? AND universeId = ?", args);
            }
            db.delete("universes", "venueId = ? AND id = ?", args);
        });
    }

    Venue getCachedVenue(String id) {
        // Null when the venue is not stored or fails to parse.
        return first(parseAll(rows("SELECT json FROM venues WHERE id = ?", id), Parser::parseVenue));
    }

    List<Venue> getCachedVenues(ApiFilter filter) {
        return parseAll(rows(filtered("SELECT json FROM venues", filter, "alias", "name", "organizationId")), Parser::parseVenue);
    }

    Place getCachedPlace(String id) {
        // LIMIT 1 because a place may have one row per universe; the row SQLite returns first is
        // used.
        return first(parseAll(rows("SELECT json FROM places WHERE id = ? LIMIT 1", id), Parser::parsePlace));
    }

    List<Place> getCachedPlaces(ApiFilter filter) {
        String sql = filtered("SELECT json FROM places", filter, "venueId", "universeId", "isVisible", "alias", "name", "floor");
        // GROUP BY id collapses the per-universe copies of each place to one row, and SQLite picks
        // whose json is used; the listed names are the columns handed to buildWhereClause.
        return parseAll(rows(sql + " GROUP BY id"), Parser::parsePlace);
    }

    PlaceList getCachedPlaceList(String id) {
        return first(parseAll(rows("SELECT json FROM placeLists WHERE id = ?", id), Parser::parsePlaceList));
    }

    List<PlaceList> getCachedPlaceLists(ApiFilter filter) {
        return parseAll(rows(filtered("SELECT json FROM placeLists", filter, "venueId", "alias", "name")), Parser::parsePlaceList);
    }

    Universe getCachedUniverse(String id) {
        return first(parseAll(rows("SELECT json FROM universes WHERE id = ? LIMIT 1", id), Parser::parseUniverse));
    }

    List<Universe> getCachedUniverses(ApiFilter filter) {
        String sql = filtered("SELECT json FROM universes", filter, "venueId", "name", "alias", "organizationId");
        return parseAll(rows(sql + " GROUP BY id"), Parser::parseUniverse);
    }

    List<Universe> getCachedUniversesForVenue(String venueId) {
        return parseAll(rows("SELECT json FROM universes WHERE venueId = ?", venueId), Parser::parseUniverse);
    }

    List<Universe> getCachedAccessibleUniversesForVenue(String venueId) {
        // Only universes whose content is stored for offline use, matched on both venue and
        // universe id.
        return parseAll(rows("SELECT u.json FROM universes u JOIN contents c ON c.venueId = u.venueId AND c.universeId = u.id"
                + " WHERE c.venueId = ? AND c.offline = 1", venueId), Parser::parseUniverse);
    }

    List<Place> getCachedMainFromsForVenue(String venueId) {
        // Taken from the first stored content of the venue that has this array, offline contents
        // first.
        return parseAll(elements(venueContentArray(venueId, "mainFroms")), Parser::parsePlace);
    }

    List<PellatroObject> getCachedMainSearchesForVenue(String venueId) {
        JSONArray mainSearches = venueContentArray(venueId, "mainSearches");
        try {
            // The whole array is parsed in one call, so a JSONException gives an empty list rather
            // than a partial one.
            return mainSearches != null ? Parser.parsePellatroObject(mainSearches.toString()) : new ArrayList<>();
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Stored places, place lists and venues whose name, alias or a translation's title contains
     * the query, ignoring case. Empty strings in the params constrain nothing.
     */
    List<PellatroObject> search(SearchParams params) {
        // Lowercased with Locale.ROOT so matching does not depend on the device locale; a null
        // query becomes empty and matches everything.
        String query = params.getQuery() == null ? "" : params.getQuery().toLowerCase(Locale.ROOT);
        String venueId = params.getVenueId();
        List<PellatroObject> candidates = new ArrayList<>();
        if (wants(params, "place")) {
            // Only places are filtered by universe, and an empty or null venue id searches every
            // venue.
            candidates.addAll(parseAll(rowsWhere("SELECT json FROM places", " GROUP BY id",
                    "venueId", venueId, "universeId", params.getUniverseId()), Parser::parsePlace));
        }
        if (wants(params, "placeList")) {
            candidates.addAll(parseAll(rowsWhere("SELECT json FROM placeLists", "", "venueId", venueId), Parser::parsePlaceList));
        }
        if (wants(params, "venue")) {
            candidates.addAll(parseAll(rowsWhere("SELECT json FROM venues", "", "id", venueId), Parser::parseVenue));
        }
        // For example, the query room matches a place named Atlas Room, because both sides are
        // lowercased. Results come as places, then place lists, then venues, each in row order.
        List<PellatroObject> found = new ArrayList<>();
        for (PellatroObject object : candidates) {
            if (matches(object, query)) {
                found.add(object);
            }
        }
        return found;
    }

    /**
     * The routing graph of the venue's content stored for offline use, in any universe.
     */
    IndoorGraph getOfflineGraph(String venueId) {
        // The first offline content with a graph wins; a content that fails to parse is printed
        // and the next one is tried, and null means none has a graph.
        for (String json : rows("SELECT json FROM contents WHERE venueId = ? AND offline = 1", venueId)) {
            try {
                JSONObject graph = new JSONObject(json).optJSONObject("graph");
                if (graph != null) {
                    return Parser.parseGraph(graph.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    void clear() {
        // Deletes the rows but keeps the tables and the open helper, so the store stays usable.
        write(db -> {
            for (String table : TABLES) {
                db.delete(table, null, null);
            }
        });
    }

    private static void saveVenueRow(SQLiteDatabase db, JSONObject venue) {
        // A venue without an _id is skipped without notice.
        if (venue != null && venue.optString("_id", null) != null) {
            insert(db, "venues", "id", venue.optString("_id"), "name", venue.optString("name", null),
                    "alias", venue.optString("alias", null), "organizationId", venue.optString("organizationId", null),
                    "json", venue.toString());
        }
    }

    /**
     * Runs the writes in one transaction.
     */
    private void write(Writes writes) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // If writes throws, setTransactionSuccessful is skipped and endTransaction rolls back the
        // whole batch, and the exception still propagates.
        db.beginTransaction();
        try {
            writes.run(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts or replaces a row given as column and value pairs (String, Integer, Double or null).
     */
    private static void insert(SQLiteDatabase db, String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Pairs are read two at a time, and a trailing column without a value is ignored. A value
        // that is not an Integer or a Double must be a String or null, or the cast throws
        // ClassCastException.
        for (int i = 0; i + 1 < columnsAndValues.length; i += 2) {
            String column = (String) columnsAndValues[i];
            Object value = columnsAndValues[i + 1];
            if (value instanceof Integer) {
                values.put(column, (Integer) value);
            } else if (value instanceof Double) {
                values.put(column, (Double) value);
            } else {
                values.put(column, (String) value);
            }
        }
        // A row with the same primary key is deleted and replaced, so any column not given becomes
        // NULL.
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored content of the venue and universe with each layer's stored tiles URL as its
     * "tilesUrlTemplate", or null when none is stored.
     */
    private JSONObject storedContent(String venueId, String universeId) throws JSONException {
        String json = first(rows("SELECT json FROM contents WHERE venueId = ? AND universeId = ?", venueId, universeId));
        if (json == null) {
            return null;
        }
        // A fresh parse of the row, so the tiles URLs merged below never change the stored json.
        JSONObject content = new JSONObject(json);
        Map<String, String> urls = new HashMap<>();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT layerId, url FROM tiles WHERE venueId = ? AND universeId = ?", new String[]{venueId, universeId})) {
            while (cursor.moveToNext()) {
                urls.put(cursor.getString(0), cursor.getString(1));
            }
        }
        JSONArray layers = content.optJSONArray("layers");
        for (int i = 0; layers != null && i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            // A layer without a stored URL keeps whatever tilesUrlTemplate the server's JSON gave
            // it.
            if (layer != null && urls.containsKey(layer.optString("_id"))) {
                layer.put("tilesUrlTemplate", urls.get(layer.optString("_id")));
            }
        }
        return content;
    }

    /**
     * The named array of the first stored content of the venue that has one, offline ones first.
     */
    private JSONArray venueContentArray(String venueId, String key) {
        // ORDER BY offline DESC puts offline rows (1) before cached ones (0); the order among a
        // venue's universes is left to SQLite.
        for (String json : rows("SELECT json FROM contents WHERE venueId = ? ORDER BY offline DESC", venueId)) {
            try {
                JSONArray array = new JSONObject(json).optJSONArray(key);
                if (array != null) {
                    return array;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private List<String> rows(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        // Only the first column is read, and a NULL value adds null; try-with-resources closes the
        // cursor even when reading fails.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }

    private static String filtered(String sql, ApiFilter filter, String... fields) {
        // A null filter runs the query without a WHERE clause.
        return filter == null ? sql : filter.buildWhereClause(sql, fields);
    }

    /**
     * The rows of sql with "column = ?" for each column and value pair whose value is neither
     * null nor empty, then the suffix.
     */
    private List<String> rowsWhere(String sql, String suffix, String... columnsAndValues) {
        // For example, columns venueId v1 and universeId with an empty value give " WHERE venueId
        // = ?" with the argument v1, followed by the suffix such as " GROUP BY id".
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        for (int i = 0; i + 1 < columnsAndValues.length; i += 2) {
            String value = columnsAndValues[i + 1];
            if (value != null && !value.isEmpty()) {
                where.append(args.isEmpty() ? " WHERE " : " AND ").append(columnsAndValues[i]).append(" = ?");
                args.add(value);
            }
        }
        return rows(sql + where + suffix, args.toArray(new String[0]));
    }

    private static boolean wants(SearchParams params, String objectClass) {
        String[] classes = params.getObjectClass();
        // A null or empty class list searches all three kinds.
        return classes == null || classes.length == 0 || Arrays.asList(classes).contains(objectClass);
    }

    private static boolean matches(PellatroObject object, String query) {
        // Checks the name, then the alias, then each translation's title; null translations are
        // skipped.
        if (query.isEmpty() || contains(object.getName(), query) || contains(object.getAlias(), query)) {
            return true;
        }
        List<Translation> translations = object.getTranslations();
        for (int i = 0; translations != null && i < translations.size(); i++) {
            if (translations.get(i) != null && contains(translations.get(i).getTitle(), query)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(String text, String lowerQuery) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerQuery);
    }

    private static List<String> elements(JSONArray array) {
        List<String> elements = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // JSON nulls are skipped, and each element is turned back into text for the
            // string-based parsers.
            if (!array.isNull(i)) {
                elements.add(array.opt(i).toString());
            }
        }
        return elements;
    }

    private static <T> List<T> parseAll(List<String> jsons, Parse<T> parser) {
        List<T> parsed = new ArrayList<>();
        for (String json : jsons) {
            try {
                T object = parser.parse(json);
                // A parser that returns null drops the row, and an exception prints and skips it,
                // so one bad row never empties the list.
                if (object != null) {
                    parsed.add(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return parsed;
    }

    private static <T> T first(List<T> list) {
        // Null for an empty list; otherwise the first row in query order.
        return list.isEmpty() ? null : list.get(0);
    }
}
