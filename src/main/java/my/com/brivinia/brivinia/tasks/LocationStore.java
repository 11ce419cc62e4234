/*
 * Buffers location rows as JSON text in a SQLite table until they are uploaded. record appends one
 * row while recording is on. readBatch reads the oldest rows together with the last one's id, and
 * deleteUpTo then removes rows up to that id, so rows added in between survive. The recording flag
 * belongs to each instance while the database file is shared, so a fresh instance can read and
 * delete rows another one recorded.
 */
package my.com.brivinia.brivinia.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONObject;

import unnamed.TaskListener;

/**
 * Keeps recorded location rows in SQLite, oldest first, until an upload confirms them. Rows are
 * only recorded between startRecording() and stopRecording().
 */
public class LocationStore {
    private final SQLiteOpenHelper helper;

    private boolean recording = false;

    public LocationStore(TaskListener listener) {
        this.helper = new SQLiteOpenHelper(listener.getContext(), "locations.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // A schema version change drops every stored row, uploaded or not.
                db.execSQL("DROP TABLE IF EXISTS locations");
                onCreate(db);
            }
        };
    }

    public void startRecording() {
        recording = true;
    }

    public void stopRecording() {
        recording = false;
    }

    public void record(Map<String, Object> row) {
        if (!recording) {
            // Rows passed while not recording are dropped without any trace.
            return;
        }
        ContentValues values = new ContentValues();
        values.put("data", new JSONObject(row).toString());
        helper.getWritableDatabase().insert("locations", null, values);
    }

    /**
     * "data" is a JSON array text of the oldest rows, at most limit of them; "last" is the id of
     * the last of them, 0 when there are none.
     */
    public Map<String, Object> readBatch(String limit) {
        StringJoiner rows = new StringJoiner(",", "[", "]");
        long last = 0;
        // The limit is bound as text. Over ids 1 to 3, readBatch("2") joins the texts of ids 1 and
        // 2 into one array and sets last to 2; an empty table gives "[]" with last 0.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT id, data FROM locations ORDER BY id LIMIT ?", new String[]{limit})) {
            while (cursor.moveToNext()) {
                last = cursor.getLong(0);
                rows.add(cursor.getString(1));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", rows.toString());
        result.put("last", last);
        return result;
    }

    public void deleteUpTo(long last) {
        // After that batch, deleteUpTo(2) leaves id 3 and anything recorded since; last 0 deletes
        // nothing, as AUTOINCREMENT ids start at 1.
        helper.getWritableDatabase().delete("locations", "id <= ?", new String[]{String.valueOf(last)});
    }
}
