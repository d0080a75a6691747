package com.veltavo.news;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds and upgrades the schema from the asset files discoverynews_<version>.sql, applied in
 * version order.
 */
public class DB extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "discoverynews.db";
    Context context;

    public DB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs one schema file, then each later one up to version 2. A missing file is logged only in
     * debug builds, and the chain still goes on; a failing statement is thrown on, so that the
     * database is left as it was and not marked at the new version.
     */
    public void onCreate(SQLiteDatabase db, int version) {
        String sqlFileName = "discoverynews_" + version + ".sql";
        try {
            InputStream insertsStream = context.getAssets().open(sqlFileName);
            int size = insertsStream.available();
            byte[] buffer = new byte[size];
            insertsStream.read(buffer);
            insertsStream.close();
            // Every ';' ends a statement, so no statement may contain one inside a literal.
            String[] statements = new String(buffer).split(";");
            for(String sql : statements)
                db.execSQL(sql);
            if(BuildConfig.DEBUG)
                Log.i("NewsApp", "Ran Initial DB Schema");
        } catch(IOException e) {
            if(BuildConfig.DEBUG)
                Log.i("NewsApp", "IOException=" + e.getMessage());
        } catch(SQLException sqle) {
            if(BuildConfig.DEBUG)
                Log.i("NewsApp", "sqle=" + sqle.getMessage());
            throw sqle;
        }
        // apply each schema file in turn up to the current version
        if(version < DATABASE_VERSION)
            onCreate(db, version+1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onCreate(db, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Starting from version 1, this runs only file 2, because files up to oldVersion are
        // already applied.
        onCreate(db, oldVersion+1);
    }
}
