/*
 * Loads the community's posts into a list. Each resume and each tap of refresh starts a background
 * fetch of page 0 from CommunityService. The result then becomes a new adapter on the UI thread.
 * While the fetch runs, the loader text shows a loading message. A null result turns that text
 * into an error message and leaves any earlier list in place. Each cell shows the author, the time
 * from the log date-time formatter, and the shared value rendered by
 * OneButtonShareActivity.shareText, followed by the post's comment.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.CommunityPost;
import com.lannefen.haemonitor.server.CommunityService;
import com.lannefen.haemonitor.util.DateManagement;

import java.util.List;

import org.json.JSONObject;

/**
 * The Community tab: the community's latest posts, newest first. The posts are fetched again on
 * every resume and on the refresh button, so a post just shared shows up.
 */
public class CommunityActivity extends Activity {

	private ListView postList;
	private TextView txtLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community);

		postList = (ListView) findViewById(R.id.community_post_list);
		txtLoader = (TextView) findViewById(R.id.community_loader_txv);
		findViewById(R.id.community_btn_refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPosts();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		CanOne.open();
	}

	@Override
	public void onStop() {
		super.onStop();
		CanOne.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		CanOne.logState("community_page");
		loadPosts();
	}

	/**
	 * Each call starts its own task; the loader text is reset to loading first, so an earlier
	 * error message is cleared on retry.
	 */
	private void loadPosts() {
		txtLoader.setText(R.string.loading);
		txtLoader.setVisibility(View.VISIBLE);

		new AsyncTask<Void, Void, List<CommunityPost>>() {

			@Override
			protected List<CommunityPost> doInBackground(Void... params) {
				// Runs on the AsyncTask's background thread; offset 0 asks for the first page.
				return new CommunityService(CommunityActivity.this).getCommunityPosts(0);
			}

			@Override
			protected void onPostExecute(List<CommunityPost> posts) {
				// Null is the failure case: the loader stays visible with the error text, and the
				// adapter already set, if any, is kept.
				if (posts == null) {
					txtLoader.setText(R.string.community_download_posts_error_message);
					return;
				}
				txtLoader.setVisibility(View.GONE);
				postList.setAdapter(new ArrayAdapter<CommunityPost>(CommunityActivity.this, R.layout.cell_community, posts) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// A recycled cell is reused, and every text field is set below, so nothing
						// from its earlier post remains.
						View cell = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.cell_community, parent, false);
						CommunityPost post = getItem(position);
						((TextView) cell.findViewById(R.id.community_txt_user_name)).setText(post.getAuthor());
						((TextView) cell.findViewById(R.id.community_txt_time)).setText(DateManagement.getLogDateTimeFormatter().format(post.getCreated()));
						// What was shared, in the share screen's words, with the comment below it.
						JSONObject value = post.getValue();
						// The value JSON holds date, start and end in seconds, multiplied by 1000
						// for the milliseconds shareText takes; for example, start 1500 becomes
						// 1500000. Missing keys read as 0, NaN or "" through org.json's opt
						// methods, and an empty JSONObject is passed as the last argument.
						String shared = value == null ? "" : OneButtonShareActivity.shareText(getResources(), post.getValueType(), value.optDouble("value"), value.optString("name"),
								value.optLong("date") * 1000, value.optInt("range_id"), value.optLong("start") * 1000, value.optLong("end") * 1000, new JSONObject());
						// A null comment counts as empty. The line break goes in only when both
						// parts are non-empty: shared "A" with comment "B" gives "A\nB", while an
						// empty shared text gives just "B".
						String comment = post.getContent() == null ? "" : post.getContent();
						((TextView) cell.findViewById(R.id.community_txt_content)).setText(shared.length() == 0 || comment.length() == 0 ? shared + comment : shared + "\n" + comment);
						return cell;
					}
				});
			}
		}.execute();
	}
}
