// Stands for LitePal (org.litepal), the app's SQLite ORM: the database it keeps its tables in.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class LitePal {
    private static Context context;
    private static SQLiteDatabase db;

    public static synchronized void initialize(Context context) {
        LitePal.context = context.getApplicationContext();
        db = null;
    }

    /** The database, opened on first use. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (db == null) {
            db = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        return db;
    }
}
