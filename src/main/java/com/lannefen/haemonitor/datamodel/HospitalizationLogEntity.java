/*
 * Records one hospital stay, with its start, end, a note and the intensive care flag. Its log type
 * is fixed as "hospitalization".
 */
package com.lannefen.haemonitor.datamodel;

import java.util.Date;

/**
 * A row of hae_log_hospitalization; icu is 1 or 0.
 */
public class HospitalizationLogEntity extends LogEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * An Integer rather than a boolean, so it maps straight onto the stored 1/0 value and can stay
	 * null while unset.
	 */
	private Integer icu;
	private String note;
	private Date start;
	private Date end;

	public HospitalizationLogEntity(EntityKey entityKey) {
		super(entityKey, "hospitalization");
	}

	public Integer getIcu() {
		return icu;
	}

	public void setIcu(Integer icu) {
		this.icu = icu;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}
}
