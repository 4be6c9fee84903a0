/*
 * Carries one medication dosage record between storage and screens. It holds the amount and unit,
 * dosing times and frequency as strings, start and end dates, and a refill reminder date with its
 * recurrence. Its log type is fixed as "current_med" through LogEntity.
 */
package com.lannefen.haemonitor.datamodel;

import java.util.Date;

/**
 * A row of hae_current_med: one dosage of the hae_med row refMed. A null end means it is still
 * taken. The reminder recurrence is a day count (7 or 30); storage reads a missing one as 0.
 */
public class CurrentMedLogEntity extends LogEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * A Double rather than a double, so an amount that was never set stays null instead of reading
	 * as 0.
	 */
	private Double amount;
	/**
	 * Stored as its English label such as "mg", which EncoderDecoder turns into the label shown.
	 */
	private String unit;
	private String times;
	/**
	 * Stored as its English label such as "weekly", which is mapped through R.array.med_frequency
	 * for display.
	 */
	private String frequency;
	private Date start;
	private Date end;
	private Date refillReminder;
	/**
	 * An Integer, so it can stay null on the object even though storage reads a missing value as
	 * 0.
	 */
	private Integer reminderRecurrence;
	/**
	 * Only the key of the hae_med row, so a serialized entity does not carry the medication's own
	 * fields.
	 */
	private EntityKey refMed;

	/**
	 * The key should be that of the matching hae_log row, which every typed log shares.
	 */
	public CurrentMedLogEntity(EntityKey entityKey) {
		super(entityKey, "current_med");
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getTimes() {
		return times;
	}

	public void setTimes(String times) {
		this.times = times;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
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

	public Date getRefillReminder() {
		return refillReminder;
	}

	public void setRefillReminder(Date refillReminder) {
		this.refillReminder = refillReminder;
	}

	public Integer getReminderRecurrence() {
		return reminderRecurrence;
	}

	public void setReminderRecurrence(Integer reminderRecurrence) {
		this.reminderRecurrence = reminderRecurrence;
	}

	public EntityKey getRefMed() {
		return refMed;
	}

	public void setRefMed(EntityKey refMed) {
		this.refMed = refMed;
	}
}
