package com.lannefen.haemonitor.datamodel;

/**
 * A row of hae_med. Lists show it by its name.
 */
public class MedEntity extends Entity {

	private static final long serialVersionUID = 1L;

	private String name;

	public MedEntity(EntityKey entityKey) {
		super(entityKey);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
