/*
 * Wraps one RestClientFacade for the community calls and turns its loosely typed map answers into
 * app types. A failed call yields null from the methods that return data, and getResponseCode then
 * gives the facade's code for it. Posts arrive as maps under "entities" and become CommunityPost
 * objects.
 */
package com.lannefen.haemonitor.server;

import android.content.Context;

import com.lannefen.haemonitor.R;
import com.lannefen.haemonitor.datamodel.CommunityPost;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The community calls of the Community tab and of sharing, over the facade. Posts are listed from
 * the community_posts view of the app's section, newest first.
 */
public class CommunityService {

	private Context ctx;
	private RestClientFacade restClientFacade;

	public CommunityService(Context ctx) {
		this.ctx = ctx;
		restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL, ctx);
	}

	public boolean createCommunityPost(CommunityPost post) {
		// Passes the post's fields through unchanged; the boolean is the facade's own answer.
		return restClientFacade.createCommunityPost(post.getContent(), post.getSections(), post.getTags(), post.getType(), post.getValueType(), post.getValue());
	}

	public Integer getCommunityNotificationsCount() {
		HashMap<Object, Object> result = restClientFacade.getCommunityNotificationsCount();
		// Null means the call failed; otherwise the count is read from the "count" key.
		return result == null ? null : (Integer) result.get("count");
	}

	public List<CommunityPost> getCommunityPosts(int offset) {
		// Asks for no tags, the community_posts view and the section named by the app's name,
		// starting at the given offset.
		HashMap<Object, Object> result = restClientFacade.getCommunityPosts(offset, new ArrayList<String>(), "community_posts", ctx.getString(R.string.app_name));
		if (result == null) {
			return null;
		}
		List<CommunityPost> posts = new ArrayList<CommunityPost>();
		// The entities arrive as an array of maps, one for each post.
		for (Object o : (Object[]) result.get("entities")) {
			HashMap<?, ?> post = (HashMap<?, ?>) o;
			// May be absent; then the post gets a null value rather than an empty JSON object.
			Map<?, ?> value = (Map<?, ?>) post.get("field_value");
			// "created" is in seconds and Date wants milliseconds, so 90 becomes 90000.
			posts.add(new CommunityPost((String) post.get("content"), (String) post.get("author"), new Date(((Number) post.get("created")).longValue() * 1000),
					(String) post.get("field_type"), value == null ? null : new JSONObject(value)));
		}
		return posts;
	}

	public int getResponseCode() {
		// The code of whichever facade call ran last, shared by all the methods of this service.
		return restClientFacade.getResponseCode();
	}
}
