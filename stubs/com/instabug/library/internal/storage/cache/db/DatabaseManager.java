// Stand-in for Instabug's database manager: the SDK's SQLite database ("instabug.db"), created at schema 1 and upgraded by the SDK's migrations.
package com.instabug.library.internal.storage.cache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.instabug.library.Instabug;
import com.instabug.library.internal.storage.cache.db.migrations.ApmTablesMigration;
import com.instabug.library.internal.storage.cache.db.migrations.NetworkLogsMigration;

public final class DatabaseManager {

    static final String NAME = "instabug.db";
    static final int VERSION = 2;

    private static DatabaseManager instance;

    private final Context context;
    private final SQLiteOpenHelper helper;
    private int openCount;

    private DatabaseManager(Context context) {
        this.context = context;
        this.helper = new SQLiteOpenHelper(context, NAME, null, VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createSchema1(db);
                onUpgrade(db, 1, VERSION);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (oldVersion < 2) {
                    new NetworkLogsMigration().migrate(db);
                    new ApmTablesMigration().migrate(db);
                }
            }
        };
    }

    /** One manager per application context. */
    public static synchronized DatabaseManager getInstance() {
        Context context = Instabug.getApplicationContext();
        if (instance == null || instance.context != context) instance = new DatabaseManager(context);
        return instance;
    }

    public synchronized SQLiteDatabaseWrapper openDatabase() {
        SQLiteDatabase db = helper.getWritableDatabase();
        openCount++;
        return new SQLiteDatabaseWrapper(db, this);
    }

    /** The database closes when the last opener closes it. */
    synchronized void release() {
        if (openCount > 0 && --openCount == 0) helper.close();
    }

    static void createSchema1(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE apm_session_table (session_id INTEGER PRIMARY KEY, os TEXT, app_version TEXT, started_at INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE apm_session_meta_data (session_id INTEGER PRIMARY KEY, traces_total_count INTEGER DEFAULT 0, network_logs_total_count INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE apm_network_log (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER, url TEXT, start_time INTEGER)");
        db.execSQL("CREATE TABLE dangling_apm_network_log (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, start_time INTEGER)");
        db.execSQL("CREATE TABLE network_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, method TEXT, response_code INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE user_attributes (key TEXT PRIMARY KEY, value TEXT, time INTEGER)");
    }
}
