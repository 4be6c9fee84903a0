package com.lannefen.haemonitor.datamodel;

import java.util.Date;

/**
 * A row of hae_log. Every typed log shares its key with one such row; the subclasses fix the
 * type.
 */
public class LogEntity extends Entity {

	private static final long serialVersionUID = 1L;

	private String type;
	private Date created;
	private String logGroup;

	public LogEntity(EntityKey entityKey, String type) {
		super(entityKey);
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getLogGroup() {
		return logGroup;
	}

	public void setLogGroup(String logGroup) {
		this.logGroup = logGroup;
	}
}
