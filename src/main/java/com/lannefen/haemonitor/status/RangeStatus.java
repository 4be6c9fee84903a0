package com.lannefen.haemonitor.status;

/**
 * The status of a date range. Before one is computed the wellness is 10, the value of a range
 * with nothing logged.
 */
public class RangeStatus {

	private StatusField wellnessLevel = new StatusField(10);

	public StatusField getWellnessLevel() {
		return wellnessLevel;
	}

	public void setWellnessLevel(StatusField wellnessLevel) {
		this.wellnessLevel = wellnessLevel;
	}
}
