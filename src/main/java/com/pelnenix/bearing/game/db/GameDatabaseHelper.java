/*
 * Builds one SQLiteOpenHelper for game.db. Its onCreate creates every table in TABLES with the
 * same three-column layout the first time the file is opened. getWritableDatabase then hands out
 * that database wrapped in an SQLiteDatabaseHolder.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Opens the game's database, creating its tables on first use.
 */
public class GameDatabaseHelper {
    private static final String DATABASE_NAME = "game.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * onCreate runs only when game.db does not yet exist and onUpgrade is empty, so a name added
     * here appears only in newly created databases.
     */
    private static final String[] TABLES = {"achievements", "categories", "game_info",
            "rule_actions", "player_progress", "player", "player_actions"};

    private final SQLiteOpenHelper openHelper;

    public GameDatabaseHelper(Context context) {
        openHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    // With oid UNIQUE, a second row with the same oid in one table is refused; _id
                    // numbers rows in insert order.
                    db.execSQL("CREATE TABLE " + table
                            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT NOT NULL UNIQUE, data TEXT)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The file is opened or created on the first call here, not in the constructor; later calls
     * wrap the connection the helper has cached.
     */
    public SQLiteDatabaseHolder getWritableDatabase() {
        return new SQLiteDatabaseHolder(openHelper.getWritableDatabase());
    }
}
