/*
 * A plain holder for one row's group id and group name, accessed through getters and setters.
 */
package com.jalvirel.network.wf_p2p.group.scheme;

/**
 * group 테이블의 한 행
 */
public class Group {
	private int groupId;
	private String groupName;

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
