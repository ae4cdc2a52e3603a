/*
 * Wraps one SQLite database that stores sensor records and history rows in tables named by the
 * caller. Every public operation is synchronized, opens a writable connection, does its work and
 * closes the helper again, so no connection stays open between calls. Inserts learn the column
 * order from an empty query on the table and map list positions onto columns from index 1 onward,
 * because createTable puts _id first. Readers walk a cursor over all rows and convert each row by
 * fixed column positions.
 */
package com.jalririx.expomlite.api14.Background;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatabaseAdapter {

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	
  public DatabaseAdapter(Context context)
  {
    dbHelper = new DatabaseHelper(context);
  }
  
  public synchronized void open() throws SQLException
  {
    db = dbHelper.getWritableDatabase();
  }
  
  public synchronized void close()
  {
    dbHelper.close();
  }
  
  /**
   * Value j goes into column j+1, after _id. Example: [1.0, 2.0] on a table created with columns
   * a, b sets a=1.0 and b=2.0. Any exception, such as more values than columns, is printed and the
   * transaction ends without success, so nothing is inserted.
   */
  public synchronized void createHistoryEntry(String tableName, ArrayList<Double> entry) {
	  open();
	  // WHERE 0 matches no row, so this query only supplies the column names.
	  Cursor c = db.rawQuery("SELECT * FROM " + tableName + " WHERE 0", null);
	  String[] columnNames = c.getColumnNames();
	  c.close();
	  db.beginTransaction();
	    try {
	      ContentValues insertValues = new ContentValues();
	      for(int j = 0; j < entry.size(); j++) {
			  insertValues.put(columnNames[j+1], entry.get(j));
	      }
	      db.insert(tableName, null, insertValues);
	      db.setTransactionSuccessful();
	    }
	    catch (Exception e) {
		  e.printStackTrace();
	      } 
	    finally {
	      db.endTransaction();
	      }
	    close();
  }
  
  /**
   * All rows share one transaction, so if any row throws, none of them is kept.
   */
  public synchronized void createHistoryEntryList(String tableName, ArrayList<ArrayList<Double>> entries) {
	  open();
	  Cursor c = db.rawQuery("SELECT * FROM " + tableName + " WHERE 0", null);
	  String[] columnNames = c.getColumnNames();
	  c.close();
	  db.beginTransaction();
	    try {
	      for(int i = 0; i < entries.size(); i++) {
	      ContentValues insertValues = new ContentValues();
	      ArrayList<Double> entry = entries.get(i);
	      for(int j = 0; j < entry.size(); j++) {
			  insertValues.put(columnNames[j+1], entry.get(j));
	      }
	      db.insert(tableName, null, insertValues);
	    }
	      db.setTransactionSuccessful();
	    }
	    catch (Exception e) {
		  e.printStackTrace();
	      } 
	    finally {
	      db.endTransaction();
	      }
	    close();
}
  
  /**
   * Column layout: column 1 holds the date formatted with BackgroundService.dateFormatText,
   * columns 2 to 17 the values, column 18 the overdrive text, and columns 19 onward the GPS
   * fields. The values list must hold 16 entries, as the default BTDataEntry does, so they end at
   * column 17. With 7 GPS fields the table needs 26 columns including _id.
   */
  public synchronized void createBTDataEntry(String tableName, BTDataEntry entry)
  {
	  open();
	  Cursor c = db.rawQuery("SELECT * FROM " + tableName + " WHERE 0", null);
	  String[] columnNames = c.getColumnNames();
	  c.close();
	  db.beginTransaction();
	    try {
	      ContentValues insertValues = new ContentValues();
		  insertValues.put(columnNames[1], BackgroundService.dateFormatText.format(entry.getDate().getTime()));
	      for(int j = 2; j < entry.getData().size()+2; j++) {
			  insertValues.put(columnNames[j], entry.getData().get(j-2));
	      }
	      insertValues.put(columnNames[18], entry.getOverdrive());
	      for(int j = 19; j < entry.getGPSData().size()+19; j++) {
			  insertValues.put(columnNames[j], entry.getGPSData().get(j-19));
	      }
	      db.insert(tableName, null, insertValues);
	      db.setTransactionSuccessful();
	    }
	    catch (Exception e) {
		  e.printStackTrace();
	      } 
	    finally {
	      db.endTransaction();
	      }
	    close();
  }
  
  /**
   * Uses the same layout as createBTDataEntry, with every entry in one transaction that keeps
   * either all rows or none.
   */
  public synchronized void createBTDataEntryList(String tableName, ArrayList<BTDataEntry> entries) 
  {
	  open();
	  Cursor c = db.rawQuery("SELECT * FROM " + tableName + " WHERE 0", null);
	  String[] columnNames = c.getColumnNames();
	  c.close();
	  db.beginTransaction();
	    try {
	      for(int x = 0; x < entries.size(); x++) {
	      ContentValues insertValues = new ContentValues();
	      insertValues.put(columnNames[1], BackgroundService.dateFormatText.format(entries.get(x).getDate().getTime()));
	      for(int j = 2; j < entries.get(x).getData().size()+2; j++) {
			  insertValues.put(columnNames[j], entries.get(x).getData().get(j-2));
	      }
	      insertValues.put(columnNames[18], entries.get(x).getOverdrive());
	      for(int j = 19; j < entries.get(x).getGPSData().size()+19; j++) {
			  insertValues.put(columnNames[j], entries.get(x).getGPSData().get(j-19));
	      }
	      db.insert(tableName, null, insertValues);
	    }
	      db.setTransactionSuccessful();
	    }
	    catch (Exception e) {
		  e.printStackTrace();
	      } 
	    finally {
	      db.endTransaction();
	      }
	    close();
	  }

  public synchronized void deleteEntry(String tableName, int id)
  {
	  open();
	  // Removes the row whose _id equals id; if no row matches, nothing is deleted.
	  db.delete(tableName, "_id" + " = " + id, null);
      close(); 
  }
  
  /**
   * An empty table gives an empty list, because moveToFirst on no rows leaves the cursor after the
   * last row.
   */
  public synchronized ArrayList<BTDataEntry> getBTDataEntries(String tableName)
  {
	    ArrayList<BTDataEntry> entries = new ArrayList<BTDataEntry>();
	    open();     
	    Cursor c = db.rawQuery("select * from " + tableName, null);
	    c.moveToFirst();
	    while (!c.isAfterLast()) {
	      entries.add(cursorToBTDataEntry(c));
	      c.moveToNext();
	    }
	    c.close();
	    close();
	    return entries;
  }
  
  public synchronized ArrayList<ArrayList<Double>> getHistoryDataEntries(String tableName)
  {
	    ArrayList<ArrayList<Double>> entries = new ArrayList<ArrayList<Double>>();
	    open();     
	    Cursor c = db.rawQuery("select * from " + tableName, null);
	    c.moveToFirst();
	    while (!c.isAfterLast()) {
	      entries.add(cursorToHistoryDataEntry(c));
	      c.moveToNext();
	    }
	    c.close();
	    close();
	    return entries;
  }
  
  /**
   * Column 0 is read as a long and turned into text; every other column is read as a string.
   */
  private synchronized ArrayList<String> cursorToEntry(Cursor c)
  {
	ArrayList<String> entry = new ArrayList<String>();
    entry.add(String.valueOf(c.getLong(0)));
    for(int i = 1; i < c.getColumnCount(); i++) {
    	entry.add(c.getString(i));
    }
    return entry;
  }
  
  /**
   * Mirrors the layout used in createBTDataEntry, and every field of the placeholder entry is
   * replaced. A date that fails to parse leaves the current time. The GPS list takes every column
   * from 19 to the end, so its length follows the table.
   */
  private synchronized BTDataEntry cursorToBTDataEntry(Cursor c)
  {
	BTDataEntry temp = new BTDataEntry();
	ArrayList<String> gpsData = new ArrayList<String>();
	ArrayList<Double> data = new ArrayList<Double>();
    temp.setId(c.getInt(0));
    Calendar cal = Calendar.getInstance();
	try {
		cal.setTime(BackgroundService.dateFormatText.parse(c.getString(1)));
	} catch (ParseException e) {
		e.printStackTrace();
	}
    temp.setDate(cal);
    for(int i = 0; i < 16; i++) {
    	data.add(c.getDouble(i+2));
    }
    temp.setData(data);
    temp.setOverdrive(c.getString(18));
    for(int i = 19; i < c.getColumnCount(); i++) {
    	gpsData.add(c.getString(i));
    }
    temp.setGPSData(gpsData);
    return temp;
  }
  
  /**
   * Reads columns 1 to 16 and skips _id at 0, so the table needs at least 17 columns.
   */
  private synchronized ArrayList<Double> cursorToHistoryDataEntry(Cursor c)
  {
	ArrayList<Double> data = new ArrayList<Double>();
    for(int i = 0; i < 16; i++) {
    	data.add(c.getDouble(i+1));
    	if(i == 0)
    	Log.v("history", "database " + String.valueOf(data.get(0)));
    }
    return data;
  }
  
  public synchronized int getSizeOfTable(String tableName) {
	  int count;
	  open();
	  Cursor c = db.rawQuery("SELECT * FROM " + tableName, null);
	  count = c.getCount();
	  c.close();
	  close();
	  return count;
  }
  
  /**
   * Keeps only table names that contain "history". The match is case-sensitive, so "History1" is
   * left out.
   */
  public synchronized ArrayList<String> getListOfTables() {
	  ArrayList<String> dirArray = new ArrayList<String>();
	  open();
	  Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
	  while (c.moveToNext()) {
		  String s = c.getString(0);
		  if(s.contains("history")){
			  dirArray.add(s);
		  }
	  }
	  c.close();
	  close();
	  return dirArray;
  }

  /**
   * Example: names [a, b] with types [real, text] build "create table if not exists t(_id integer
   * primary key autoincrement, a real , b text );". The last name closes the parenthesis, so
   * columnNames must not be empty and columnTypes must be at least as long.
   */
  public synchronized void createTable(String tableName, List<String> columnNames, List<String> columnTypes) {

	  String dbCreate = "create table if not exists " + tableName;
	  String columnsStr = "(_id integer primary key autoincrement, ";
	  for(int i = 0; i < columnNames.size(); i++) {
		  if(i <= columnNames.size()-2) {
			  columnsStr += columnNames.get(i) + " " 
				  				+ columnTypes.get(i) + " , ";
		  }
		  else {
			  columnsStr += columnNames.get(i) + " " 
			  				+ columnTypes.get(i) + " );";
		  }
	  }
	  open();
	  db.execSQL(dbCreate+columnsStr);
	  close();
  }
  
  /**
   * Returns true whenever the drop ran without an exception, including when no such table existed.
   */
  public synchronized boolean deleteTable(String tableName)
  {
    boolean result = false;
    try {
      open();
      db.execSQL("DROP TABLE IF EXISTS " + tableName);
      close();
      result = true;
    }
    catch(Exception e){
    }
     return result;
  }
  
  /**
   * Creates activities.db with a fixed details table on first open; tables added through
   * createTable are not part of this helper's own schema.
   */
  public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_DETAILS = "details";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_OS = "osversion";

    private static final String DATABASE_NAME = "activities.db";
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " 
        + TABLE_DETAILS + "(" 
        + COLUMN_ID + " integer primary key autoincrement, " 
        + COLUMN_DATE + " text not null, "
        + COLUMN_PHONE + " text not null, "
        + COLUMN_OS + " text not null);";

    public DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
      database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.w(DatabaseHelper.class.getName(),
          "Upgrading database from version " + oldVersion + " to "
              + newVersion + ", which will destroy all old data");
      db.execSQL("DROP TABLE IF EXISTS " + TABLE_DETAILS);
      onCreate(db);
    }
  }
}
