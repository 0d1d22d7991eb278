package com.syvemex.common.server.model;

/**
 * An access group that can be booked. A group that observes availability is booked by date only.
 */
public class ReservableAccessGroupModel {
	private int accessGroupId;
	private String name;
	/**
	 * Defaults to false when the reply omits it.
	 */
	private boolean observeAvailability;

	public int getAccessGroupId() {
		return accessGroupId;
	}

	public boolean isObserveAvailability() {
		return observeAvailability;
	}

	/**
	 * The spinner that lists the groups shows this text.
	 */
	@Override
	public String toString() {
		// Returns null, not an empty string, when the name is unset.
		return name;
	}
}
