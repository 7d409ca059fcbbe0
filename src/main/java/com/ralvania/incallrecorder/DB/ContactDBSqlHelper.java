/*
 * Keeps one SQLite table, contact, whose rows hold a user name (the primary key), a number and an
 * _id, all as text. It offers count, insert, update, delete and list operations on that table.
 * onCreate builds the table through CreateTable, and onUpgrade is empty. Most methods get a
 * database from the helper and close it before returning; updateContact and DeleteContact leave it
 * open. ServiceCallReceiver uses GetNamesList to decide whether a call should be recorded
 * automatically.
 */
package com.ralvania.incallrecorder.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class ContactDBSqlHelper extends SQLiteOpenHelper {

  private static final int SCHEMA_VERSION = 1;
  private static final String DATABASE_NAME = "incallrecorder.db";

  public ContactDBSqlHelper(Context context) {

    // Passing a null cursor factory uses the default cursors; schema version 1 is the only version
    // this helper knows.
    super(context, DATABASE_NAME, null, SCHEMA_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {

    CreateTable(db);
  }

  /*
   * Create the contact table if it does not exist yet
   */
  private void CreateTable(SQLiteDatabase db) {

    // Checking sqlite_master first means the CREATE only runs when no table named contact exists,
    // so calling this on a database that already has the table does not fail.
    Cursor cursor = db
        .rawQuery(
            "select DISTINCT tbl_name from sqlite_master where tbl_name = 'contact'",
            null);
    if (cursor != null) {
      if (cursor.getCount() <= 0) {

        // Because user_name is the primary key, a second row with the same name is refused by
        // SQLite.
        db.execSQL("CREATE TABLE contact (user_name TEXT PRIMARY KEY,"
            + "number TEXT," + "_id TEXT" + ");");
      }
      cursor.close();
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  /*
   * Get rows count in the contact table
   */
  public long fetchRowsCount() {

    SQLiteDatabase db = this.getReadableDatabase();
    String sql = "SELECT COUNT(*) FROM contact";
    SQLiteStatement statement = db.compileStatement(sql);
    // COUNT(*) yields a single row and column, which simpleQueryForLong returns directly; a table
    // of 3 rows gives 3, and an empty table gives 0.
    long count = statement.simpleQueryForLong();
    db.close();
    return count;
  }

  /*
   * Insert new row (value)
   */
  public void InsertContact(String sID, String sNumber, String sName) {

    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("user_name", sName);
    cv.put("number", sNumber);
    cv.put("_id", sID);
    // A refused insert, such as a repeated user_name, is not reported to the caller.
    try {
      db.insert("contact", null, cv);
    } catch (SQLException e) {

    }
    cv.clear();
    db.close();
  }

  public int updateContact(String sID, String sNumber, String sName) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("user_name", sName);
    cv.put("number", sNumber);
    cv.put("_id", sID);
    // Rows are matched by number, not by user name, so every row with that number gets the new
    // name and _id; the return value is the count of rows changed, 0 when none match.
    return db.update("contact", cv, "number = ?",
        new String[] { String.valueOf(sNumber) });
  }

  /*
   * Delete the contact row with the given user name
   */
  public void DeleteContact(String user_name) {

    SQLiteDatabase db = this.getWritableDatabase();
    // The name is bound as an argument instead of being pasted into the SQL text.
    db.execSQL("DELETE from contact where user_name = ?", new Object[] { user_name });
  }

  /*
   * Get all rows from the contact table, ordered by user name
   */
  public ArrayList<mContant> GetNumbersToList() {

    ArrayList<mContant> Contant = new ArrayList<mContant>();

    SQLiteDatabase db = this.getReadableDatabase();
    String sql = "SELECT _id,number,user_name FROM contact ORDER BY user_name";
    Cursor c = db.rawQuery(sql, null);
    // For an empty table getCount is 0, so the loop never reads the cursor and an empty list is
    // returned; the indexes 0, 1 and 2 follow the column order of the SELECT.
    c.moveToFirst();
    for (int i = 0; i < c.getCount(); i++) {
      mContant con = new mContant();
      con.sId = c.getString(0);
      con.sNumber = c.getString(1);
      con.sName = c.getString(2);
      Contant.add(con);
      c.moveToNext();
    }
    c.close();
    db.close();
    return Contant;
  }

  public ArrayList<String> GetNamesList() {

    ArrayList<String> names = new ArrayList<String>();

    SQLiteDatabase db = this.getReadableDatabase();
    // There is no ORDER BY, so the names come back in whatever order SQLite returns them.
    Cursor c = db.rawQuery("SELECT user_name FROM contact", null);
    c.moveToFirst();
    for (int i = 0; i < c.getCount(); i++) {
      String sVal = c.getString(0);
      names.add(sVal);
      c.moveToNext();
    }
    c.close();
    db.close();
    return names;
  }

  /**
   * This is an inner, non-static class, so each instance needs an enclosing helper;
   * GetNumbersToList creates them from inside one.
   */
  public class mContant {

    public String sId;
    public String sNumber;
    public String sName;
  }
}
