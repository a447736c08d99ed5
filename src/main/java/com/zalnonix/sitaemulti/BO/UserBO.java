/*
 * Holds a user's numeric group, id and node together with user name, password and ticket strings,
 * through plain getters and setters. Every string, including the password and ticket, is stored
 * and returned as given.
 */
package com.zalnonix.sitaemulti.BO;

public class UserBO {
    private int groupId;
    private int id;
    private int nodeId;
    private String password;
    private String ticket;
    private String userName;

	public int getGroupId() {
		return groupId;
	}

	public int getId() {
		return id;
	}

	public int getNodeId() {
		return nodeId;
	}

	public String getPassword() {
		return password;
	}

	public String getTicket() {
		return ticket;
	}

	public String getUserName() {
		return userName;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
    
	
	
}
