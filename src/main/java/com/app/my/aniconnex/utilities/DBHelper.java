/*
 * Keeps the app's local data in one SQLite database with four tables: a watch list, a recent list
 * carrying an episode and an update time, friend rows flagged 1 for friends and 0 for blacklisted,
 * and a bare set of episode ids. Each method takes the helper's shared connection, runs one
 * statement and closes any cursor it opened. No call order is needed, since the first database
 * access runs onCreate to build the tables.
 */
package com.app.my.aniconnex.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.my.aniconnex.model.DatabaseAnime;
import com.app.my.aniconnex.model.Friend;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * File name of the database on the device; changing it makes the helper open a new, empty
     * database under that name.
     */
    public static final String DATABASE_NAME = "Aniconnex";

    /**
     * These column names are repeated literally in the CREATE statements in onCreate, so renaming
     * a constant needs the matching SQL edit or queries will name a missing column.
     */
    public static final String WATCH_LIST_TABLE_NAME = "watch_list";
    public static final String WATCH_LIST_COLUMN_ID = "id";
    public static final String WATCH_LIST_COLUMN_NAME = "name";
    public static final String WATCH_LIST_COLUMN_YEAR = "year";
    public static final String WATCH_LIST_COLUMN_URL = "url";
    public static final String WATCH_LIST_COLUMN_GENRE = "genre";

    public static final String RECENT_TABLE_NAME = "recent";
    public static final String RECENT_COLUMN_ID = "id";
    public static final String RECENT_COLUMN_NAME = "name";
    public static final String RECENT_COLUMN_YEAR = "year";
    public static final String RECENT_COLUMN_URL = "url";
    public static final String RECENT_COLUMN_EPISODE = "episode";
    public static final String RECENT_COLUMN_UPDATED = "updated";
    public static final String RECENT_COLUMN_GENRE = "genre";

    public static final String FRIEND_LIST_TABLE_NAME = "friend_list";
    public static final String FRIEND_LIST_COLUMN_ID = "id";
    public static final String FRIEND_LIST_COLUMN_NAME = "name";
    public static final String FRIEND_LIST_COLUMN_URL = "url";
    public static final String FRIEND_LIST_COLUMN_CREATED = "created";
    /**
     * Stored as an integer: getAllFriendList reads rows with 1, getAllBlackList rows with 0, and a
     * row with any other value shows in neither list.
     */
    public static final String FRIEND_LIST_COLUMN_IS_FRIEND = "is_friend";

    /**
     * Holds only ids and is used as a set: findEpisodeById tests membership and getAllEpisode
     * lists them.
     */
    public static final String EPISODE_TABLE_NAME = "episode";
    public static final String EPISODE_COLUMN_ID = "id";

    public DBHelper(Context context) {
        // Schema version 2; a device holding a lower version runs onUpgrade on its next open.
        super(context, DATABASE_NAME, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every id column is a text primary key, so each table holds at most one row per id. Only
        // recent gives a default to a column, the insert time for updated.
        db.execSQL("create table if not exists watch_list(id text primary key, name text,year integer,url text,genre text)");
        db.execSQL("create table if not exists recent(id text primary key, name text,year integer,url text,episode text,genre text, updated datetime default current_timestamp)");
        db.execSQL("create table if not exists friend_list(id text primary key, name text,url text,created text,is_friend integer)");
        db.execSQL("create table if not exists episode(id text primary key)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because each CREATE uses if not exists, an upgrade adds any missing table but leaves
        // existing tables, their columns and their rows unchanged.
        onCreate(db);
    }

    public boolean insertWatchList(String id, String name, int year, String url, String genre) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(WATCH_LIST_COLUMN_ID, id);
        contentValues.put(WATCH_LIST_COLUMN_NAME, name);
        contentValues.put(WATCH_LIST_COLUMN_YEAR, year);
        contentValues.put(WATCH_LIST_COLUMN_URL, url);
        contentValues.put(WATCH_LIST_COLUMN_GENRE, genre);
        // If the id is already present, the primary key stops the insert; SQLiteDatabase.insert
        // reports the conflict by returning -1 instead of throwing, so the existing row stays as
        // it was.
        db.insert(WATCH_LIST_TABLE_NAME, null, contentValues);
        return true;
    }

    public boolean insertRecent(String id, String name, int year, String url, String genre, String episode, String updated) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(RECENT_COLUMN_ID, id);
        contentValues.put(RECENT_COLUMN_NAME, name);
        contentValues.put(RECENT_COLUMN_YEAR, year);
        contentValues.put(RECENT_COLUMN_URL, url);
        contentValues.put(RECENT_COLUMN_EPISODE, episode);
        contentValues.put(RECENT_COLUMN_GENRE, genre);
        // Putting updated, even as null, overrides the column's current_timestamp default; a null
        // here stores NULL, which sorts as oldest in deleteRecent.
        contentValues.put(RECENT_COLUMN_UPDATED, updated);
        db.insert(RECENT_TABLE_NAME, null, contentValues);
        return true;
    }

    public boolean insertFriendList(String id, String name, String url, String created, int is_friend) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(FRIEND_LIST_COLUMN_ID, id);
        contentValues.put(FRIEND_LIST_COLUMN_NAME, name);
        contentValues.put(FRIEND_LIST_COLUMN_URL, url);
        contentValues.put(FRIEND_LIST_COLUMN_CREATED, created);
        contentValues.put(FRIEND_LIST_COLUMN_IS_FRIEND, is_friend);
        db.insert(FRIEND_LIST_TABLE_NAME, null, contentValues);
        return true;
    }

    public boolean insertEpisode(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(EPISODE_COLUMN_ID, id);
        db.insert(EPISODE_TABLE_NAME, null, contentValues);
        return true;
    }

    public int numberOfRowsRecent() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts every recent row, giving 0 for an empty table.
        return (int) DatabaseUtils.queryNumEntries(db, RECENT_TABLE_NAME);
    }

    public boolean updateRecent(String id, String updated, String episode) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(RECENT_COLUMN_UPDATED, updated);
        contentValues.put(RECENT_COLUMN_EPISODE, episode);
        // Changes only updated and episode, and only on the row whose id matches; an unknown id
        // changes nothing.
        db.update(RECENT_TABLE_NAME, contentValues, "id = ? ", new String[] { id});
        return true;
    }

    public boolean findWatchListById(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is bound through the ? placeholder rather than joined into the SQL text, so
        // quotes in it are matched as plain characters.
        String query = "Select * from " + WATCH_LIST_TABLE_NAME + " where " + WATCH_LIST_COLUMN_ID + " = ?";
        // String.valueOf turns a null id into the text "null", so a null id looks for a row with
        // that literal id instead of failing.
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(id) });
        // With id as primary key the count is 0 or 1; the cursor is closed on both paths before
        // returning.
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    public boolean findRecentById(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "Select * from " + RECENT_TABLE_NAME + " where " + RECENT_COLUMN_ID + " = ?";
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(id) });
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    public boolean findFriendListById(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same membership test as findWatchListById, over friend rows whatever their is_friend
        // value, so a blacklisted id also returns true.
        String query = "Select * from " + FRIEND_LIST_TABLE_NAME + " where " + FRIEND_LIST_COLUMN_ID + " = ?";
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(id) });
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    public boolean findEpisodeById(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "Select * from " + EPISODE_TABLE_NAME + " where " + EPISODE_COLUMN_ID + " = ?";
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(id) });
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    public Integer deleteWatchList(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows removed, 0 or 1 since id is the key.
        return db.delete(WATCH_LIST_TABLE_NAME,
                "id = ? ",
                new String[] { id });
    }

    public Integer deleteFriendList(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(FRIEND_LIST_TABLE_NAME,
                FRIEND_LIST_COLUMN_ID + " = ? ",
                new String[] { id });
    }

    public void deleteRecent() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes the one recent row with the smallest updated value, the oldest; rows with NULL
        // updated sort first and go before any dated row. If several rows share that value, only
        // one of them is removed. On an empty table the subquery yields NULL, id = NULL matches
        // nothing, and nothing is deleted.
        db.execSQL("delete from " + RECENT_TABLE_NAME + " where " + RECENT_COLUMN_ID + " = " +
                "(select " + RECENT_COLUMN_ID + " from " + RECENT_TABLE_NAME + " order by " +
                RECENT_COLUMN_UPDATED + " limit 1)");
    }

    public void deleteAllRecent() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties the recent table but keeps the table itself.
        db.execSQL("delete from " + RECENT_TABLE_NAME);
    }

    public ArrayList<DatabaseAnime> getAllWatchList() {
        ArrayList<DatabaseAnime> animeList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Sorted by name with SQLite's default binary collation, so names starting in uppercase
        // come before those starting in lowercase.
        Cursor res =  db.rawQuery( "select * from " + WATCH_LIST_TABLE_NAME + " order by " + WATCH_LIST_COLUMN_NAME, null );
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        res.moveToFirst();

        while(res.isAfterLast() == false){
            String id = res.getString(res.getColumnIndex(WATCH_LIST_COLUMN_ID));
            String name = res.getString(res.getColumnIndex(WATCH_LIST_COLUMN_NAME));
            Integer year = res.getInt(res.getColumnIndex(WATCH_LIST_COLUMN_YEAR));
            String url = res.getString(res.getColumnIndex(WATCH_LIST_COLUMN_URL));
            String genre = res.getString(res.getColumnIndex(WATCH_LIST_COLUMN_GENRE));
            // The constructor takes url before year, unlike the column order.
            DatabaseAnime anime = new DatabaseAnime(id, name, url, year, genre);
            animeList.add(anime);
            res.moveToNext();
        }
        res.close();
        return animeList;
    }

    public ArrayList<DatabaseAnime> getAllRecent() {
        ArrayList<DatabaseAnime> animeList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Newest first, the reverse of the order deleteRecent uses to pick its row.
        Cursor res =  db.rawQuery( "select * from " + RECENT_TABLE_NAME + " order by " + RECENT_COLUMN_UPDATED + " desc", null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            String id = res.getString(res.getColumnIndex(RECENT_COLUMN_ID));
            String name = res.getString(res.getColumnIndex(RECENT_COLUMN_NAME));
            Integer year = res.getInt(res.getColumnIndex(RECENT_COLUMN_YEAR));
            String url = res.getString(res.getColumnIndex(RECENT_COLUMN_URL));
            String episode = res.getString(res.getColumnIndex(RECENT_COLUMN_EPISODE));
            String genre = res.getString(res.getColumnIndex(RECENT_COLUMN_GENRE));
            String updated = res.getString(res.getColumnIndex(RECENT_COLUMN_UPDATED));
            // This seven-argument constructor also carries episode and updated, which the
            // five-argument one in getAllWatchList does not receive.
            DatabaseAnime anime = new DatabaseAnime(id, name, url, year, genre, episode, updated);
            animeList.add(anime);
            res.moveToNext();
        }
        res.close();
        return animeList;
    }

    public ArrayList<Friend> getAllFriendList() {
        ArrayList<Friend> friendList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from " + FRIEND_LIST_TABLE_NAME +
                " where " + FRIEND_LIST_COLUMN_IS_FRIEND + " = 1" + " order by " +
                FRIEND_LIST_COLUMN_NAME, null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            String id = res.getString(res.getColumnIndex(FRIEND_LIST_COLUMN_ID));
            String name = res.getString(res.getColumnIndex(FRIEND_LIST_COLUMN_NAME));
            String url = res.getString(res.getColumnIndex(FRIEND_LIST_COLUMN_URL));
            String created = res.getString(res.getColumnIndex(FRIEND_LIST_COLUMN_CREATED));
            Integer is_friend = res.getInt(res.getColumnIndex(FRIEND_LIST_COLUMN_IS_FRIEND));
            Friend friend = new Friend(id, name, url, created, is_friend);
            friendList.add(friend);
            res.moveToNext();
        }
        res.close();
        return friendList;
    }

    public ArrayList<Friend> getAllBlackList() {
        ArrayList<Friend> friendList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from " + FRIEND_LIST_TABLE_NAME +
                " where " + FRIEND_LIST_COLUMN_IS_FRIEND + " = 0" + " order by " +
                FRIEND_LIST_COLUMN_NAME, null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            String id = res.getString(res.getColumnIndex(FRIEND_LIST_COLUMN_ID));
            String name = res.getString(res.getColumnIndex(FRIEND_LIST_COLUMN_NAME));
            String url = res.getString(res.getColumnIndex(FRIEND_LIST_COLUMN_URL));
            String created = res.getString(res.getColumnIndex(FRIEND_LIST_COLUMN_CREATED));
            Integer is_friend = res.getInt(res.getColumnIndex(FRIEND_LIST_COLUMN_IS_FRIEND));
            Friend friend = new Friend(id, name, url, created, is_friend);
            friendList.add(friend);
            res.moveToNext();
        }
        res.close();
        return friendList;
    }

    public ArrayList<String> getAllEpisode() {
        ArrayList<String> episodeList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // There is no order by clause, so the list comes in whatever order SQLite returns.
        Cursor res =  db.rawQuery( "select * from " + EPISODE_TABLE_NAME + " ", null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            String id = res.getString(res.getColumnIndex(EPISODE_COLUMN_ID));
            episodeList.add(id);
            res.moveToNext();
        }
        res.close();
        return episodeList;
    }

    public void closeDB() {
        // Closes the connection shared by all methods; a later call to any method reopens it
        // through the helper.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }
}
