/*
 * Opens the uploader's SQLite file lazily and reads trigger URIs per app. getDatabase() creates
 * the file on first use and caches the handle. checkSchema() must run before getTriggerUris() on a
 * fresh file, or the query fails on a missing table.
 */
package app.task;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

// The uploader's SQLite database.
public class LocalDatabase extends ScionComponent {
    public SQLiteDatabase database;

    public LocalDatabase(Uploader uploader) {
        super(uploader);
    }

    public SQLiteDatabase getDatabase() {
        if (database == null) {
            // Opened once in MODE_PRIVATE and reused afterwards.
            database = zza().openOrCreateDatabase("google_app_measurement.db", Context.MODE_PRIVATE, null);
        }
        return database;
    }

    public void checkSchema() {
        // "if not exists" makes repeated schema checks harmless.
        getDatabase().execSQL("create table if not exists trigger_uris (app_id text not null, trigger_uri text not null,"
                + " source integer not null, timestamp_millis integer not null)");
        getDatabase().execSQL("create table if not exists conditional_properties (app_id text not null, name text not null,"
                + " value text, primary key (app_id, name))");
    }

    public void checkReady() {
        checkInitialized();
    }

    public boolean isAvailable() {
        // Calling this opens the database when it is not yet open.
        return getDatabase().isOpen();
    }

    public List<TriggerUri> getTriggerUris(String appId) {
        List<TriggerUri> triggers = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor rows = getDatabase().rawQuery("select trigger_uri, timestamp_millis, source from trigger_uris where app_id = ?",
                new String[]{appId})) {
            while (rows.moveToNext()) {
                // Column indexes follow the select order: uri, timestamp, source. No rows gives an
                // empty list.
                triggers.add(new TriggerUri(rows.getString(0), rows.getLong(1), rows.getInt(2)));
            }
        }
        return triggers;
    }
}
