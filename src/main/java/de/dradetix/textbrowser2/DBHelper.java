/*
 * Stores favorite pages in a SQLite table of id, url and title, and turns them into lists or HTML
 * for the browser screens. SQLiteOpenHelper creates the table on first use and recreates it empty
 * when DB_VERSION rises. Callers must call open() before any query or change, because those
 * methods use the handle that open() sets, and call close() afterwards. Reads walk a cursor by
 * column position and close it before returning.
 */
package de.dradetix.textbrowser2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    private static final String tag = DBHelper.class.getSimpleName();
    public static final String TABLE_FAVORITE = "favorite";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_TITLE = "title";
    public static final String DB_NAME = "db.db";
    public static final int DB_VERSION = 2;
    /**
     * Set only by open() and closed by close(); it is null until open() runs, so every query
     * method depends on that order.
     */
    private SQLiteDatabase database;
    private String[] columns = {
            COLUMN_ID,
            COLUMN_URL,
            COLUMN_TITLE};
    /**
     * The url is UNIQUE, so an add() that repeats an existing url is skipped silently by INSERT OR
     * IGNORE. Pages may share a title.
     */
    public static final String SQL_CREATE =
        "CREATE TABLE `" + TABLE_FAVORITE + "` " +
        "(`" + COLUMN_ID + "` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
        "`" + COLUMN_URL + "`TEXT NOT NULL UNIQUE, " +
        "`" + COLUMN_TITLE + "`TEXT NOT NULL" +
        ")";
    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    public void open() {
        database = this.getWritableDatabase();
    }

    @Override
    public void close() {
        database.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Errors are only logged, and the exception does not reach the caller.
        try {
            db.execSQL(SQL_CREATE);
        }catch (Exception ex){
            Log.e(tag, "Fehler beim Anlegen der Tabelle: " + ex.getMessage());
        }
    }

    public List<FavoriteModel> getAll() {
        ArrayList<FavoriteModel> list = new ArrayList<>();
        String sql = "SELECT * FROM `" + TABLE_FAVORITE + "` ";
        Cursor cursor = database.rawQuery(sql, null);

        // Columns are read by position (0 id, 1 url, 2 title), matching the order in SQL_CREATE;
        // an empty table yields an empty list.
        if(cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                long id = cursor.getLong(0);
                String url = cursor.getString(1);
                String title = cursor.getString(2);
                list.add(new FavoriteModel(url, title, id));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }
    public boolean checkExist(String url) {
        String sql = "SELECT * FROM `" + TABLE_FAVORITE + "` " + " WHERE url = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{url});
        // moveToFirst is true only when at least one row matches, so the result says whether the
        // url is stored.
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }
    public List<FavoriteModel> getAll(int limit) {
        ArrayList<FavoriteModel> list = new ArrayList<>();
        // The limit is appended as text, e.g. 5 gives "... LIMIT 5"; with no ORDER BY the rows
        // come in the order SQLite returns them.
        String sql = "SELECT * FROM `" + TABLE_FAVORITE + "` " + "LIMIT " + limit;
        Cursor cursor = database.rawQuery(sql, null);

        if(cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                long id = cursor.getLong(0);
                String url = cursor.getString(1);
                String title = cursor.getString(2);
                list.add(new FavoriteModel(url, title, id));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }
    public String getMostVisited(int limit) {
        List<FavoriteModel> list = this.getAll(limit);
        StringBuilder str = new StringBuilder();
        str.append("<ul>");

        if(!list.isEmpty()) {
            for (FavoriteModel o : list ) {
                String code = "<p>• <a href=" + o.getUrl() + ">" + o.getUrl() + "</a></p>";
                str.append(code);
            }
            str.append("</ul>");
            return str.toString();
        }else{
            return "";
        }
    }
    public ArrayList<String> getUrls(){
        ArrayList<String> res = new ArrayList<>();
        // Integer.MAX_VALUE as the limit returns every row.
        List<FavoriteModel> list = this.getAll(Integer.MAX_VALUE);
        if(!list.isEmpty()) {
            for (FavoriteModel o : list) {
                res.add(o.getUrl());
            }
        }
        return  res;
    }

    /**
     * Removes the row with this url if present and always returns null.
     */
    public FavoriteModel delete(String url) {
        String sql = "DELETE FROM " + TABLE_FAVORITE + " " +
                " WHERE url=?;";
        database.execSQL(sql, new Object[]{url});
        return null;
    }

    /**
     * Always returns null; an existing url leaves the table unchanged.
     */
    public FavoriteModel add(String url, String title) {
        String sql = "INSERT OR IGNORE INTO " + TABLE_FAVORITE + " (url,title) values (?, ?);";
        database.execSQL(sql, new Object[]{url, title});
        return null;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table, so every stored favorite is lost when DB_VERSION rises.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITE);
        onCreate(db);
    }
}
