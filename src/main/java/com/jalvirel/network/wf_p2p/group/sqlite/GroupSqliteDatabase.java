/*
 * Stores groups, devices and members in a local SQLite file through the helper, which creates the
 * three tables. Each create, read, update and delete method opens a database from the helper and
 * runs its statement. It then closes both the database and the helper before returning, so no
 * connection stays open between calls. Methods are synchronized on the instance because they all
 * assign the shared db field. Read methods map rows to objects by column position, which depends
 * on the column order in the helper's CREATE TABLE statements.
 */
package com.jalvirel.network.wf_p2p.group.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cappuccino.log.Log;
import com.jalvirel.network.wf_p2p.group.scheme.Device;
import com.jalvirel.network.wf_p2p.group.scheme.Group;
import com.jalvirel.network.wf_p2p.group.scheme.Member;

import java.util.ArrayList;
import java.util.Locale;

public class GroupSqliteDatabase {
	static String TAG = GroupSqliteDatabase.class.getSimpleName();
	boolean DEBUG = false;
	Context context;
	GroupSqliteHelper helper;

	SQLiteDatabase db;
	/**
	 * The file name and version go to the helper. Raising the version makes the helper's upgrade
	 * drop and recreate every table.
	 */
	String dbName = "cloudlet.db";
	int version = 1;

	public GroupSqliteDatabase(Context context) {
		this.context = context;
		helper = new GroupSqliteHelper(context, dbName, version);
	}

	public synchronized int createGroup(Group obj) {
		db = helper.getWritableDatabase();
		ContentValues data = new ContentValues();
		data.put("groupname", obj.getGroupName());

		// insert returns the new row id, which for these AUTOINCREMENT tables is the generated
		// groupid, or -1 when the insert fails. The long is narrowed to int. Only the name is
		// written; the Group's own id is ignored.
		int index = (int) db.insert("groups", null, data);

		db.close();
		helper.close();
		return index;
	}

	public synchronized int createGroup(String groupName) {
		db = helper.getWritableDatabase();
		ContentValues data = new ContentValues();
		data.put("groupname", groupName);

		int index = (int) db.insert("groups", null, data);

		db.close();
		helper.close();
		return index;
	}

	/**
	 * The Device's id and network address are not written. SQLite assigns deviceid, and the
	 * returned index is that id, or -1 on failure.
	 */
	public synchronized int createDevice(Device obj) {
		db = helper.getWritableDatabase();
		ContentValues data = new ContentValues();
		data.put("devicename", obj.getDeviceName());
		data.put("deviceaddress", obj.getDeviceAddress());
		data.put("deviceip", obj.getDeviceIP());
		// The boolean goes into an integer column; readers turn it back with getInt(4) == 1.
		data.put("connection", obj.getConnection());

		int index = (int) db.insert("device", null, data);

		db.close();
		helper.close();
		return index;
	}

	public synchronized int createDevice(String deviceName,
			String deviceAddress, String deviceIP, boolean connection) {
		db = helper.getWritableDatabase();
		ContentValues data = new ContentValues();
		data.put("devicename", deviceName);
		data.put("deviceaddress", deviceAddress);
		data.put("deviceip", deviceIP);
		data.put("connection", connection);

		int index = (int) db.insert("device", null, data);

		db.close();
		helper.close();
		return index;
	}

	/**
	 * The member id in obj is ignored because memberid is generated. The isgl column is not
	 * written, so it is left NULL.
	 */
	public synchronized int createMember(Member obj) {
		db = helper.getWritableDatabase();
		ContentValues data = new ContentValues();
		data.put("membername", obj.getMemberName());
		data.put("memberip", obj.getMemberIp());
		data.put("isgo", obj.isGO());
		data.put("priority", obj.getPriority());
		data.put("groupid", obj.getGroupId());
		data.put("deviceid", obj.getDeviceId());

		int index = (int) db.insert("member", null, data);

		db.close();
		helper.close();
		return index;
	}

	public synchronized int createMember(String memberName, String memberIP,
			boolean isGO, int priority, int groupId, int deviceId) {
		db = helper.getWritableDatabase();
		ContentValues data = new ContentValues();
		data.put("membername", memberName);
		data.put("memberip", memberIP);
		data.put("isgo", isGO);
		data.put("priority", priority);
		data.put("groupid", groupId);
		data.put("deviceid", deviceId);

		int index = (int) db.insert("member", null, data);

		db.close();
		helper.close();
		return index;
	}

	public synchronized ArrayList<Group> readGroups() {
		ArrayList<Group> list = new ArrayList<Group>();
		db = helper.getReadableDatabase();
		String sql = "SELECT * FROM groups;";

		if (DEBUG) {
			Log.d(sql);
		}

		Cursor c = db.rawQuery(sql, null);

		// Each row becomes one Group; an empty table yields an empty list, never null.
		for (; c.moveToNext();) {
			Group obj = new Group();
			obj.setGroupId(c.getInt(0));
			obj.setGroupName(c.getString(1));

			list.add(obj);
		}
		c.close();
		db.close();
		helper.close();
		return list;
	}

	/**
	 * The argument is placed after WHERE unchanged, so callers must pass a complete condition.
	 * When several rows match, each overwrites obj and the last one is returned; null comes back
	 * when none match.
	 */
	public synchronized Group readGroup(String qurey) {
		Group obj = null;
		db = helper.getReadableDatabase();
		String sql = "SELECT * FROM groups WHERE " + qurey
				+ ";";

		if (DEBUG) {
			Log.d(sql);
		}

		Cursor c = db.rawQuery(sql, null);

		for (; c.moveToNext();) {
			obj = new Group();
			obj.setGroupId(c.getInt(0));
			obj.setGroupName(c.getString(1));
		}
		c.close();
		db.close();
		helper.close();
		return obj;
	}

	public synchronized Group readGroupbyGroupID(int groupId) {
		// Example: groupId 7 gives the condition "groupid = 7".
		String query = "groupid = " + groupId;
		return readGroup(query);
	}

	/**
	 * A null name becomes the text null through String.valueOf, so it matches rows named with
	 * those four letters, not rows where the column is NULL. Example: O'Neil is searched as
	 * 'O''Neil'.
	 */
	public synchronized Group readGroupbyGroupName(String groupName) {
		// quotes are doubled so the value stays inside the SQL literal
		String query = "groupname = '" + String.valueOf(groupName).replace("'", "''") + "'";
		return readGroup(query);
	}

	public synchronized ArrayList<Device> readDevices() {
		ArrayList<Device> list = new ArrayList<Device>();
		db = helper.getReadableDatabase();
		String sql = "SELECT * FROM device;";

		if (DEBUG) {
			Log.d(sql);
		}

		Cursor c = db.rawQuery(sql, null);

		for (; c.moveToNext();) {
			// Columns are read by position: 0 deviceid, 1 devicename, 2 deviceaddress, 3 deviceip,
			// 4 connection. The network address is never stored, so it stays null on loaded
			// devices.
			Device obj = new Device.Builder()
				.id(c.getInt(0))
				.name(c.getString(1))
				.address(c.getString(2))
				.ip(c.getString(3))
				.connection(c.getInt(4) == 1)
				.build();
			list.add(obj);
		}
		c.close();
		db.close();
		helper.close();
		return list;
	}

	/**
	 * Behaves like readGroup: the condition is inserted as given, the last matching row wins, and
	 * null is returned when nothing matches.
	 */
	public synchronized Device readDevice(String qurey) {
		Device obj = null;
		db = helper.getReadableDatabase();
		String sql = "SELECT * FROM device WHERE " + qurey
				+ ";";

		if (DEBUG) {
			Log.d(sql);
		}

		Cursor c = db.rawQuery(sql, null);

		for (; c.moveToNext();) {
			obj = new Device.Builder()
				.id(c.getInt(0))
				.name(c.getString(1))
				.address(c.getString(2))
				.ip(c.getString(3))
				.connection(c.getInt(4) == 1)
				.build();
		}
		c.close();
		db.close();
		helper.close();
		return obj;
	}

	public synchronized Device readDevicebyId(int deviceId) {
		String query = "deviceid = " + deviceId;
		return readDevice(query);
	}

	public synchronized Device readDevicebyName(String deviceName) {
		String query = "devicename = '" + String.valueOf(deviceName).replace("'", "''") + "'";
		return readDevice(query);
	}

	public synchronized Device readDevicebyAddress(String deviceAddress) {
		String query = "deviceaddress = '" + String.valueOf(deviceAddress).replace("'", "''") + "'";
		return readDevice(query);
	}

	public synchronized Device readDevicebyIp(String deviceIP) {
		String query = "deviceip = '" + String.valueOf(deviceIP).replace("'", "''") + "'";
		return readDevice(query);
	}

	public synchronized ArrayList<Member> readMembers() {
		ArrayList<Member> list = new ArrayList<Member>();
		db = helper.getReadableDatabase();
		String sql = "SELECT * FROM member;";

		if (DEBUG) {
			Log.d(sql);
		}

		Cursor c = db.rawQuery(sql, null);

		// Positions 0 to 3 and 5 to 7 map to memberid, membername, memberip, isgo, priority,
		// groupid and deviceid. isgo is true only for the stored value 1.
		for (; c.moveToNext();) {
			// column 4 (isgl) is not read
			Member obj = new Member.Builder(c.getInt(0))
				.name(c.getString(1))
				.ip(c.getString(2))
				.isGO(c.getInt(3) == 1)
				.priority(c.getInt(5))
				.groupId(c.getInt(6))
				.deviceId(c.getInt(7))
				.build();
				list.add(obj);
		}
		c.close();
		db.close();
		helper.close();
		return list;
	}

	/**
	 * Behaves like readGroup: the condition is used verbatim, the last match is returned, and the
	 * result is null when no row matches.
	 */
	public synchronized Member readMember(String qurey) {
		Member obj = null;
		db = helper.getReadableDatabase();
		String sql = "SELECT * FROM member WHERE " + qurey
				+ ";";

		if (DEBUG) {
			Log.d(sql);
		}

		Cursor c = db.rawQuery(sql, null);

		for (; c.moveToNext();) {
			obj = new Member.Builder(c.getInt(0))
				.name(c.getString(1))
				.ip(c.getString(2))
				.isGO(c.getInt(3) == 1)
				.priority(c.getInt(5))
				.groupId(c.getInt(6))
				.deviceId(c.getInt(7))
				.build();
		}
		c.close();
		db.close();
		helper.close();
		return obj;
	}

	public synchronized Member readMemberbyId(int memberId) {
		String query = "memberid = " + memberId;
		return readMember(query);
	}

	public synchronized Member readMemberbyName(String memberName) {
		String query = "membername = '" + String.valueOf(memberName).replace("'", "''") + "'";
		return readMember(query);
	}

	public synchronized void updateGroup(Group o) {
		db = helper.getWritableDatabase();
		// Locale.US keeps %d as ASCII digits whatever the device locale. Single quotes in the name
		// are doubled, and a null name is written as the text null.
		String sql = String.format(Locale.US,
				"UPDATE groups SET groupname = '%s' WHERE groupid = %d",
				String.valueOf(o.getGroupName()).replace("'", "''"), o.getGroupId());

		if (DEBUG) {
			Log.d(sql);
		}

		db.execSQL(sql);
		db.close();
		helper.close();
	}

	/**
	 * Overwrites every stored column of the row whose deviceid equals obj's id. If no row has that
	 * id, nothing changes and no error is raised.
	 */
	public synchronized void updateDevice(Device obj) {
		db = helper.getWritableDatabase();
		ContentValues data = new ContentValues();
		data.put("devicename", obj.getDeviceName());
		data.put("deviceaddress", obj.getDeviceAddress());
		data.put("deviceip", obj.getDeviceIP());
		data.put("connection", obj.getConnection());

		db.update("device", data,
				"deviceid = " + obj.getDeviceId(), null);
		db.close();
		helper.close();
	}

	/**
	 * memberid selects the row, and every other column except isgl is overwritten. A missing id
	 * changes nothing.
	 */
	public synchronized void updateMember(Member obj) {
		db = helper.getWritableDatabase();
		ContentValues data = new ContentValues();
		data.put("membername", obj.getMemberName());
		data.put("memberip", obj.getMemberIp());
		data.put("isgo", obj.isGO());
		data.put("priority", obj.getPriority());
		data.put("groupid", obj.getGroupId());
		data.put("deviceid", obj.getDeviceId());

		db.update("member", data,
				"memberid = " + obj.getMemberId(), null);
		db.close();
		helper.close();
	}

	public synchronized void deleteGroup(int groupId) {
		db = helper.getWritableDatabase();
		db.delete("groups", "groupid = " + groupId,
				null);
		db.close();
		helper.close();
	}

	/**
	 * The string is used as the WHERE clause. As with SQLiteDatabase.delete in general, a null
	 * clause removes every row of the table.
	 */
	public synchronized void deleteGroup(String query) {
		db = helper.getWritableDatabase();
		db.delete("groups", query, null);
		db.close();
		helper.close();
	}

	public synchronized void deleteDevice(int deviceId) {
		db = helper.getWritableDatabase();
		db.delete("device",
				"deviceid = " + deviceId, null);
		db.close();
		helper.close();
	}

	public synchronized void deleteDevice(String query) {
		db = helper.getWritableDatabase();
		db.delete("device", query, null);
		db.close();
		helper.close();
	}

	public synchronized void deleteMember(int memberId) {
		db = helper.getWritableDatabase();
		db.delete("member",
				"memberid = " + memberId, null);
		db.close();
		helper.close();
	}

	public synchronized void deleteMember(String query) {
		db = helper.getWritableDatabase();
		db.delete("member", query, null);
		db.close();
		helper.close();
	}

	/**
	 * This method is not synchronized itself. It reads through readGroups, so the rows come from
	 * one synchronized call. The output is the header, one "id name" line per group, then a dashed
	 * line.
	 */
	public String printGroups() {
		StringBuilder sb = new StringBuilder();

		sb.append("-- GroupList --\n");
		sb.append("ID Name\n");

		for (Group i : readGroups()) {
			sb.append(i.getGroupId());
			sb.append(" ");
			sb.append(i.getGroupName());
			sb.append("\n");
		}
		sb.append("--------------\n");

		return sb.toString();
	}

	public String printMembers() {
		StringBuilder sb = new StringBuilder();

		sb.append("-- MemberList --\n");
		sb.append("ID Name isGO Priority GroupID DeviceID\n");

		for (Member i : readMembers()) {
			sb.append(i.getMemberId());
			sb.append(" ");
			sb.append(i.getMemberName());
			sb.append(" ");
			sb.append(i.isGO() ? "true" : "false");
			sb.append(" ");
			sb.append(i.getPriority());
			sb.append(" ");
			sb.append(i.getGroupId());
			sb.append(" ");
			sb.append(i.getDeviceId());
			sb.append("\n");
		}
		sb.append("--------------\n");

		return sb.toString();
	}

	public String printDevices() {
		StringBuilder sb = new StringBuilder();

		sb.append("-- DeviceList --\n");
		sb.append("ID Name Address IP Connection\n");

		for (Device i : readDevices()) {
			sb.append(i.getDeviceId());
			sb.append(" ");
			sb.append(i.getDeviceName());
			sb.append(" ");
			sb.append(i.getDeviceAddress());
			sb.append(" ");
			sb.append(i.getDeviceIP());
			sb.append(" ");
			sb.append(i.getConnection());
			sb.append("\n");
		}
		sb.append("--------------\n");

		return sb.toString();
	}

	/**
	 * Clears all three tables over one open connection, then VACUUM rebuilds the file to release
	 * the freed pages. AUTOINCREMENT counters are kept in sqlite_sequence, which is not cleared,
	 * so new rows keep numbering after the highest id ever used.
	 */
	public synchronized void dropAllGroupData() {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM groups");
		db.execSQL("DELETE FROM member");
		db.execSQL("DELETE FROM device");

		db.execSQL("VACUUM");
		db.close();
		helper.close();
	}
}
