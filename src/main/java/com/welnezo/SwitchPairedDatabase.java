/*
 * Stores, per switch index, an LED type, three MAC address slots and a switch MAC address in one
 * SQLite table, and reads a row back as a SwitchPairedInformation. All instances share one static
 * database handle, which the constructor opens if none is open yet and which count and add replace
 * with a writable handle. New rows are created only through add. updateMacAddress builds the
 * changed values and passes them to updateID, which scans the table for the first row with the
 * same switch index and updates that row by its _id.
 */
package com.welnezo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SwitchPairedDatabase extends SQLiteOpenHelper {
	public static final String TABLE_NAME = "switchPairedItem";
	/**
	 * Holds the _id of the last row read by querySwitchPairedInformation or updateID; each scan
	 * overwrites it.
	 */
	private int db_id;
	private String TAG = "Type_S_LED";
	private String CLASS_NAME = "SwitchPairedDatabase - ";

	/**
	 * Static, so every instance uses the same handle; querySwitchPairedInformation and updateID
	 * dereference it, so a constructor must have run before they are called.
	 */
	private static SQLiteDatabase database;

	/**
	 * Column order here fixes the cursor indexes used in the scans: 0 _id, 1 switch_index, 2
	 * led_type, 3 to 5 the three MAC slots, 6 switch_mac_address.
	 */
	final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
			+ " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ " switch_index INTEGER, "
			+ " led_type INTEGER, "
			+ " mac_address_1 TEXT, "
			+ " mac_address_2 TEXT, "
			+ " mac_address_3 TEXT, "
			+ " switch_mac_address TEXT)";

	public SwitchPairedDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);

		if(database == null)
			database = getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all stored pairings and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public int count(){
		database = getWritableDatabase();
		// Counts by fetching every row and reading the cursor size.
		Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public void add(Integer switch_index, Integer led_type, String mac_address_1,String mac_address_2,String mac_address_3,String switch_mac_address){
		database = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("switch_index", switch_index);
		values.put("led_type", led_type);
		values.put("mac_address_1", mac_address_1);
		values.put("mac_address_2", mac_address_2);
		values.put("mac_address_3", mac_address_3);
		values.put("switch_mac_address", switch_mac_address);

		long result = database.insert(TABLE_NAME, null, values);
		if(!(result == -1))
			Log.d(TAG, CLASS_NAME+"add success -> "+"switch_index"+switch_index+" led_type"+led_type+" mac_address_1"+mac_address_1+" mac_address_2"+mac_address_2+" mac_address_3"+mac_address_3+" switch_mac_address"+switch_mac_address);
		else
			Log.e(TAG, CLASS_NAME+"add fail -> result:"+result);
	}

	public SwitchPairedInformation querySwitchPairedInformation(Integer switch_index) {

		if(!database.isOpen())
			database = getReadableDatabase();

		Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);
		SwitchPairedInformation data = null;
		// An empty table returns null here, the same result as when no row matches the index.
		if(cursor.getCount() == 0) {
			cursor.close();
			return null;
		}

		Integer db_switch_index = 0,db_led_type =0 ;
		String db_mac_address_1=null,db_mac_address_2=null,db_mac_address_3=null,db_switch_mac_address = null;
		while(cursor.moveToNext()) {
			db_switch_index = cursor.getInt(1);
			if(switch_index != db_switch_index) {
				continue;
			}
			db_id = cursor.getInt(0);
			db_led_type = cursor.getInt(2);
			db_mac_address_1 = cursor.getString(3);
			db_mac_address_2 = cursor.getString(4);
			db_mac_address_3 = cursor.getString(5);
			// switch_mac_address is read and logged but is not passed into the result, which has
			// no field for it.
			db_switch_mac_address = cursor.getString(6);
			Log.d(TAG,CLASS_NAME+"querySwitchPairedInformation -> db_switch_mac_address:"+db_switch_mac_address+" db_switch_index:"+db_switch_index+" db_led_type:"+db_led_type+" db_mac_address_1:"+db_mac_address_1+" db_mac_address_2:"+db_mac_address_2+" db_mac_address_3:"+db_mac_address_3);
			data = new SwitchPairedInformation(db_switch_index,db_led_type,db_mac_address_1,db_mac_address_2,db_mac_address_3);
			break;
		}
		cursor.close();
		return data;
	}

	public void updateMacAddress(byte switch_index, Integer led_type,String mac_address,int index,String switch_mac_address){
		ContentValues values = new ContentValues();
		int switchIndex =0;
		// Maps 1, 2 or 3 to the same number; any other byte leaves 0, so switch_index 5 writes
		// switch_index 0 and updates the row whose index is 0.
		switch (switch_index) {
			case 1:
				switchIndex = 1;
				break;
			case 2:
				switchIndex = 2;
				break;
			case 3:
				switchIndex = 3;
				break;
		}
		values.put("switch_index", switchIndex);
		values.put("led_type", led_type);
		// Only the slot chosen by index (1 to 3) is set, so the other slots keep their stored
		// values; any other index changes no MAC slot.
		switch (index) {
			case 1:
				values.put("mac_address_1", mac_address);
				break;
			case 2:
				values.put("mac_address_2", mac_address);
				break;
			case 3:
				values.put("mac_address_3", mac_address);
				break;
		}
		values.put("switch_mac_address", switch_mac_address);

		long result = updateID(switchIndex, values);

	if(!(result == -1))
            Log.d(TAG, CLASS_NAME+"updateMacAddress1 -> success result:"+result);
		else
            Log.e(TAG, CLASS_NAME+"updateMacAddress1 -> fail result:"+result);
	}

	private long updateID(Integer switch_index, ContentValues values) {
		if(!database.isOpen())
			database = getReadableDatabase();

		// Scans rows in query order and stops at the first matching switch_index, so if there are
		// duplicates only the first is updated.
		Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);
		String selectStr = "";
		while(cursor.moveToNext()) {
			db_id = cursor.getInt(0);
			if(switch_index.equals(cursor.getInt(1))) {
				selectStr = String.valueOf(db_id);
				break;
			}
		}

		cursor.close();

		// If no row matched, selectStr stays empty, the where clause matches nothing and 0 rows
		// are updated; no row is inserted.
		return database.update(TABLE_NAME, values, "_id = ?",new String[] { selectStr });
	}
}
