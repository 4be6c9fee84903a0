/*
 * Records one reading of a custom symptom: the date, a note, the level and the key of the symptom
 * it measures. Its log type is fixed as "custom_symptom".
 */
package com.lannefen.haemonitor.datamodel;

import java.util.Date;

/**
 * A row of hae_log_custom_symptom, level 0-10, for the hae_custom_symptom row it refers to.
 */
public class CustomSymptomLogEntity extends LogEntity {

	private static final long serialVersionUID = 1L;

	private Date date;
	private String note;
	/**
	 * On LogLevel's 0-10 scale, 5 falls in the 4-6 band, so it shows the medium label in yellow.
	 */
	private Integer level;
	private EntityKey refCustomSymptom;

	public CustomSymptomLogEntity(EntityKey entityKey) {
		super(entityKey, "custom_symptom");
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

	public EntityKey getRefCustomSymptom() {
		return refCustomSymptom;
	}

	public void setRefCustomSymptom(EntityKey refCustomSymptom) {
		this.refCustomSymptom = refCustomSymptom;
	}
}
