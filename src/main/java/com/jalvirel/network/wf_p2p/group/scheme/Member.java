/*
 * Describes one member of a group: a fixed member id plus a name, an IP, a GO flag, a priority and
 * the ids of its group and device. The id is final and is set only through the Builder
 * constructor, so every Member is made by a Builder and its id cannot change afterwards. The other
 * fields can still be changed with setters. The class is Serializable, so members can be written
 * to Java object streams.
 */
package com.jalvirel.network.wf_p2p.group.scheme;

import java.io.Serializable;

public class Member implements Serializable {
	/**
	 * A fixed stream id keeps previously serialized members readable as long as the field layout
	 * stays compatible. Without it, the runtime would compute an id from the class shape, and any
	 * field change would reject old data.
	 */
	private static final long serialVersionUID = -8118415883487117947L;

	private final int memberId;
	private String memberName;
	private String memberIp;
	private boolean isGO;
	private int priority;
	private int groupId; // Own Group ID
	private int deviceId; // Own Device ID

	public static class Builder {
		private final int memberId;
		private String memberName;
		private String memberIp;
		private boolean isGO;
		private int priority;
		private int groupId; // Own Group ID
		private int deviceId; // Own Device ID

		/**
		 * The member id is the one required argument. The chained setters below are optional and
		 * leave 0, null or false when skipped.
		 */
		public Builder(int val) {
			memberId = val;
		}

		public Builder name(String val) {
			memberName = val;
			return this;
		}

		public Builder ip(String val) {
			memberIp = val;
			return this;
		}

		public Builder isGO(boolean val) {
			isGO = val;
			return this;
		}

		public Builder priority(int val) {
			priority = val;
			return this;
		}

		public Builder groupId(int val) {
			groupId = val;
			return this;
		}

		public Builder deviceId(int val) {
			deviceId = val;
			return this;
		}

		public Member build() {
			return new Member(this);
		}
	}

	public Member(Member.Builder builder) {
		memberId = builder.memberId;
		memberName = builder.memberName;
		memberIp = builder.memberIp;
		isGO = builder.isGO;
		priority = builder.priority;
		groupId = builder.groupId;
		deviceId = builder.deviceId;
	}

	public int getMemberId() {
		return memberId;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getMemberIp() {
		return memberIp;
	}

	public void setMemberIp(String memberIp) {
		this.memberIp = memberIp;
	}

	public boolean isGO() {
		return isGO;
	}

	public void setIsGO(boolean isGO) {
		this.isGO = isGO;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Fields are joined by single spaces in this order; memberIp is not included.
	 */
	public String toString() {
		String str = "";
		str += memberId + " ";
		str += memberName + " ";
		str += isGO + " ";
		str += priority + " ";
		str += groupId + " ";
		str += deviceId;
		return str;
	}
}
