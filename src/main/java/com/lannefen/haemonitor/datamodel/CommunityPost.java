/*
 * Holds one community post in either of two shapes. The package-private constructor, used by
 * CommunityPostBuilder for an outgoing post, leaves author and created null. The public
 * constructor, for a listed post, leaves sections null.
 */
package com.lannefen.haemonitor.datamodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * A community post: what OneButtonShareActivity shares (built by CommunityPostBuilder), or one the
 * server lists with its author, creation date and shared value.
 */
public class CommunityPost {

	private String content;
	private String type;
	private String valueType;
	private JSONObject value;
	private List<String> sections;
	/**
	 * Starts as an empty list that no constructor fills, so getTags never returns null.
	 */
	private List<String> tags = new ArrayList<String>();
	private String author;
	private Date created;

	CommunityPost(String content, String valueType, JSONObject value, List<String> sections) {
		this.content = content;
		this.valueType = valueType;
		this.value = value;
		this.sections = sections;
	}

	public CommunityPost(String content, String author, Date created, String valueType, JSONObject value) {
		this.content = content;
		this.author = author;
		this.created = created;
		this.valueType = valueType;
		this.value = value;
	}

	public String getContent() {
		return content;
	}

	public String getType() {
		return type;
	}

	public String getValueType() {
		return valueType;
	}

	public JSONObject getValue() {
		return value;
	}

	public List<String> getSections() {
		return sections;
	}

	/**
	 * Returns the post's own list, so whatever a caller adds to it becomes part of this post.
	 */
	public List<String> getTags() {
		return tags;
	}

	public String getAuthor() {
		return author;
	}

	public Date getCreated() {
		return created;
	}
}
