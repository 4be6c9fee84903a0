package com.lannefen.haemonitor.datamodel;

import java.io.Serializable;
import java.util.UUID;

/**
 * The uniqid of a row. A new key is an upper-case UUID string, the form of the fixed attack
 * location ids.
 */
public class EntityKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;

	public EntityKey() {
		this(UUID.randomUUID().toString().toUpperCase());
	}

	public EntityKey(String key) {
		this.key = key;
	}

	public String asString() {
		return key;
	}
}
