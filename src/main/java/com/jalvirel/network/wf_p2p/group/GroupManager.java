/*
 * Keeps group records in a SQLite database and reports members to the daemon's clients.
 * createGroup writes a group, the owner's device and an owner member once per group name, and
 * marks this device as owner. After that, addDevice adds non-owner members under the same groupid,
 * but only on the owner. Member lists read back from the database go to clients as
 * RPT_MEMBER_LIST_UPDATE, either directly or after an incoming list is merged by member name.
 */
package com.jalvirel.network.wf_p2p.group;

import android.content.Context;
import android.os.Build;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.message.internal.android.WfP2pDaemonClientMsgType;
import com.jalvirel.network.wf_p2p.group.scheme.Device;
import com.jalvirel.network.wf_p2p.group.scheme.Group;
import com.jalvirel.network.wf_p2p.group.scheme.Member;
import com.jalvirel.network.wf_p2p.group.sqlite.GroupSqliteDatabase;

import java.net.InetAddress;
import java.util.ArrayList;

public class GroupManager {
	DaemonContext daemonContext;
	GroupSqliteDatabase db;
	/**
	 * Becomes true only in createGroup with a non-null address; nothing here sets it back to
	 * false.
	 */
	boolean isGroupOnwer;
	/**
	 * Set only when createGroup writes a new group. Until then addDevice files members under the
	 * int default 0.
	 */
	int groupid;
	
	public GroupManager(DaemonContext daemonContext, Context context) {
		this.daemonContext = daemonContext;
		initDataBase(context);
	}
	
	public void initDataBase(Context context) {
		db = new GroupSqliteDatabase(context);
		Log.i("SQLite Init complete");
	}
	
	public void createGroup(InetAddress serverAddress) {
		// Uses the device serial as the group name.
		createGroup(serverAddress, Build.SERIAL);
	}
	
	public void createGroup(InetAddress serverAddress, String groupName) {
		// A null address does nothing. Records are written only when no group with this name
		// exists. Repeat calls keep the first group, and groupid is assigned only then.
		if(serverAddress != null){
			Device d = new Device.Builder().ip(serverAddress.getHostAddress()).name(Build.SERIAL)
					.address("").inetAddress(serverAddress).build();
			// Ownership is claimed even when a group with this name already exists and nothing is
			// written.
			isGroupOnwer = true;
			Group g = db.readGroupbyGroupName(groupName);
			// 그룹이 없을 경우 생성
			if(g == null){
				Log.w("group is none. CREATE!");
				groupid = db.createGroup(groupName);
				int deviceid = db.createDevice(d);
				db.createMember(d.getDeviceName(), d.getDeviceIP(), true, 0, groupid, deviceid);
			}
		}
	}
	
	public void addDevice(InetAddress inetAddress) {
		if(isGroupOnwer){
			Device d = new Device.Builder().ip(inetAddress.getHostAddress()).name(inetAddress.getHostName())
								.address("").inetAddress(inetAddress).build();
			int deviceid = db.createDevice(d);
			db.createMember(d.getDeviceName(), d.getDeviceIP(), false, 0, groupid, deviceid);
		}
	}
	
	public ArrayList<String> getConnectList() {
		ArrayList<String> list = new ArrayList<String>();
		for(Device d : db.readDevices()){
			// Returns the IPs of stored devices whose connection flag is set.
			if(d.getConnection()){
				list.add(d.getDeviceIP());
			}
		}
		return list;
	}

	public ArrayList<Member> getMemberList() {
		return db.readMembers();
	}
	
	/**
	 * Returns the first member read from the database, or null when there are none.
	 */
	public Member getMember() {
		for(Member m : getMemberList()){
			return m;
		}
		return null;
	}
	
	public void drop(){
		db.dropAllGroupData();
	}

	public void updateGroupMemberList(ArrayList<Member> lists) {
		Log.d("update member db");
		for(Member member : lists){
			// Only members whose name is not stored yet are added; existing names keep their
			// stored records.
			Member m = db.readMemberbyName(member.getMemberName());
			if(m == null){
				db.createMember(member);
			}
		}
		
		daemonContext.sendMsgToAllClients(WfP2pDaemonClientMsgType.RPT_MEMBER_LIST_UPDATE, db.readMembers());
	}
	
	public void updateGroupMemberList() {
		daemonContext.sendMsgToAllClients(WfP2pDaemonClientMsgType.RPT_MEMBER_LIST_UPDATE, db.readMembers());
	}
	
	public void leaveGroupMember(Member member) {
	}
	public void exitGroup() {
		
	}
	
	public boolean amIGroupOwner() {
		return isGroupOnwer;
	}
}
