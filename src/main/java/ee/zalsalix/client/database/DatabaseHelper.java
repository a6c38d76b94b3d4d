/*
 * Creates and opens the app's SQLite database, whose only table, last_location, is made when the
 * file is first created.
 */
package ee.zalsalix.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "zalsaLixClient.db";
    public static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createLastLocationTable(db);
    }

    private void createLastLocationTable(SQLiteDatabase db) {
        // id fills itself on insert; SQLite gives latitude and longitude REAL affinity and
        // added_on NUMERIC, from the declared type names.
        String sql = "CREATE TABLE last_location (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name TEXT,address TEXT,latitude DOUBLE,longitude DOUBLE,added_on DATETIME);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int versionFrom, int versionTo) {

    }
}
