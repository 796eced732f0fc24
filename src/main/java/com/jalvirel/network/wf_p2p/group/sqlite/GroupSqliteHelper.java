/*
 * Creates and versions the SQLite schema: three tables for groups, members and devices, each keyed
 * by an AUTOINCREMENT integer. SQLiteOpenHelper calls onCreate when the file has no schema yet and
 * onUpgrade when the stored version is lower than the one passed in.
 */
package com.jalvirel.network.wf_p2p.group.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GroupSqliteHelper extends SQLiteOpenHelper {
	Context context;

	public GroupSqliteHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	public void onCreate(SQLiteDatabase db) {
		Log.e("GroupSqliteHelper", "onCreate");
		db.execSQL("CREATE TABLE groups( "
				+ "groupid INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "groupname VARCHAR(256) " + "); ");

		// The column order here fixes the positions that SELECT * readers use. Inserting or
		// reordering columns shifts those indexes.
		db.execSQL("CREATE TABLE member( " + "memberid INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "membername VARCHAR(256), " + "memberip VARCHAR(16), "
				+ "isgo INTEGER, " + "isgl INTEGER, "
				+ "priority INTEGER, " + "groupid INTEGER, "
				+ "deviceid INTEGER );");
		db.execSQL("CREATE TABLE device( "
				+ "deviceid INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "devicename VARCHAR(256), " + "deviceaddress VARCHAR(20), "
				+ "deviceip VARCHAR(16), " + "connection INTEGER );");
	}

	/**
	 * Upgrading drops all three tables and rebuilds them, so every stored row is lost.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("GroupSqliteHelper", "onUpgrade] old : " + oldVersion + "/"
				+ " new : " + newVersion);

		db.execSQL("DROP TABLE IF EXISTS groups");
		db.execSQL("DROP TABLE IF EXISTS member");
		db.execSQL("DROP TABLE IF EXISTS device");

		onCreate(db);
	}
}
