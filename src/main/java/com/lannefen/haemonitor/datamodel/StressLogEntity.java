/*
 * Holds one stress log as a date, a note and a level, read and written through plain accessors;
 * the constructor hands the key and the type name "stress" to LogEntity.
 */
package com.lannefen.haemonitor.datamodel;

import java.util.Date;

/**
 * A row of hae_log_stress, level 0-10.
 */
public class StressLogEntity extends LogEntity {

	private static final long serialVersionUID = 1L;

	private Date date;
	private String note;
	/**
	 * Boxed, so null means no level is set; StatusHandler unboxes it when it averages levels, so a
	 * stress log read there needs a level.
	 */
	private Integer level;

	public StressLogEntity(EntityKey entityKey) {
		super(entityKey, "stress");
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}
}
