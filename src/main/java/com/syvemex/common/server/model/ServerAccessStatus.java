/*
 * Holds an access status: a free-space count, whether the access group is full, whether entry has
 * happened, a last-change time and a service message.
 */
package com.syvemex.common.server.model;

public class ServerAccessStatus {
	public int getAvailableSpaces() {
		return availableSpaces;
	}
	public String getLastChangeTime() {
		return lastChangeTime;
	}
	public String getServiceMessage() {
		return serviceMessage;
	}
	public boolean isAccessGroupFull() {
		return accessGroupFull;
	}
	public boolean isHasEntered() {
		return hasEntered;
	}
	public void setAccessGroupFull(boolean accessGroupFull) {
		this.accessGroupFull = accessGroupFull;
	}
	public void setAvailableSpaces(int availableSpaces) {
		this.availableSpaces = availableSpaces;
	}
	public void setHasEntered(boolean hasEntered) {
		this.hasEntered = hasEntered;
	}
	public void setLastChangeTime(String lastChangeTime) {
		this.lastChangeTime = lastChangeTime;
	}
	public void setServiceMessage(String serviceMessage) {
		this.serviceMessage = serviceMessage;
	}
	/**
	 * accessGroupFull is set on its own and is not derived from availableSpaces; lastChangeTime is
	 * plain text that this class does not parse.
	 */
	public int availableSpaces;
	public String lastChangeTime, serviceMessage;
	public boolean hasEntered, accessGroupFull;
}
