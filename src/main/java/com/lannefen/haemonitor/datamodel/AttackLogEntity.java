package com.lannefen.haemonitor.datamodel;

import java.util.Date;

/**
 * A row of hae_log_attack. The level is 0 (mild), 5 (moderate) or 10 (severe); a null end means
 * the attack is still going on.
 */
public class AttackLogEntity extends LogEntity {

	private static final long serialVersionUID = 1L;

	private Integer level;
	private String note;
	private Date start;
	private Date end;
	private EntityKey location;

	public AttackLogEntity(EntityKey entityKey) {
		super(entityKey, "attack");
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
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

	public EntityKey getLocation() {
		return location;
	}

	public void setLocation(EntityKey location) {
		this.location = location;
	}
}
