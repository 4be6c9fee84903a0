/*
 * Holds a symptom the user named, with its description, under its row key; CustomSymptomLogEntity
 * readings point at it through refCustomSymptom.
 */
package com.lannefen.haemonitor.datamodel;

/**
 * A row of hae_custom_symptom: a symptom the user named.
 */
public class CustomSymptomEntity extends Entity {

	private static final long serialVersionUID = 1L;

	private String name;
	private String desc;

	public CustomSymptomEntity(EntityKey entityKey) {
		super(entityKey);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
