package com.lannefen.haemonitor.datamodel;

import java.io.Serializable;

/**
 * A stored record, known by the uniqid of its row. Serializable because screens pass entities in
 * Intent extras.
 */
public abstract class Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	private EntityKey entityKey;

	protected Entity(EntityKey entityKey) {
		this.entityKey = entityKey;
	}

	public EntityKey getEntityKey() {
		return entityKey;
	}
}
