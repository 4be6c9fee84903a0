/*
 * Collects an outgoing post's content, value type, JSON value and sections through chained setters
 * that each return the builder. buildCommunityPost then passes them to CommunityPost. Any field
 * left unset stays null.
 */
package com.lannefen.haemonitor.datamodel;

import java.util.ArrayList;

import org.json.JSONObject;

public class CommunityPostBuilder {

	private String content;
	private String valueType;
	private JSONObject value;
	private ArrayList<String> sections;

	public CommunityPostBuilder content(String content) {
		this.content = content;
		return this;
	}

	public CommunityPostBuilder valueType(String valueType) {
		this.valueType = valueType;
		return this;
	}

	public CommunityPostBuilder value(JSONObject value) {
		this.value = value;
		return this;
	}

	public CommunityPostBuilder sections(ArrayList<String> sections) {
		this.sections = sections;
		return this;
	}

	public CommunityPost buildCommunityPost() {
		// The sections list is passed as the same object, so later changes to it show in the post.
		return new CommunityPost(content, valueType, value, sections);
	}
}
