/*
 * Shows the user's doctors in a list and routes taps to adding or opening a doctor. The list lives
 * in a static field that onCreate empties and each onResume reloads from EntityStorage before
 * notifying EfficientAdapter, which reads that field directly for its count and rows. The add
 * button opens AddDoctorActivity when the stored user state equals "--" and SearchDoctorActivity
 * otherwise. Tapping a row passes its DoctorEntity to DoctorPageActivity as an extra.
 */
package com.lannefen.haemonitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.DoctorEntity;
import com.lannefen.haemonitor.datamodel.EncoderDecoder;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.UserInfoEntity;

import java.util.ArrayList;
import java.util.List;

public class MyDoctorsActivity extends HAEMonitorBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Static so the nested static adapter can read it without an activity reference; a refresh
	 * assigns a new list here.
	 */
	private static List<Entity> myDoctors;
	private EfficientAdapter efficientAdapter;
	private ListView lstMyDoctors;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_doctors);

		((Button) findViewById(R.id.my_doctors_add_doctor_btn))
				.setOnClickListener(this);

		// Starts empty so the adapter can be attached before onResume loads the first data.
		myDoctors = new ArrayList<Entity>();

		lstMyDoctors = ((ListView) findViewById(R.id.my_doctors_lst));
		efficientAdapter = new EfficientAdapter(this);
		lstMyDoctors.setAdapter(efficientAdapter);
		lstMyDoctors.setOnItemClickListener(this);

		// The message is inserted into the list's parent at index 1 and set as the empty view, so
		// the ListView shows it whenever getCount returns 0.
		TextView txtMyDoctorsEmptyMsg = new TextView(getApplicationContext());
		txtMyDoctorsEmptyMsg.setText(R.string.my_doctors_empty_list_message);
		((ViewGroup) lstMyDoctors.getParent()).addView(txtMyDoctorsEmptyMsg, 1);
		lstMyDoctors.setEmptyView(txtMyDoctorsEmptyMsg);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState("my_doctors_page");
		
		refreshMyDoctorsList();
	}
	
	/**
	 * Fetch list of doctors associated with this user and update the GUI.
	 */
	private void refreshMyDoctorsList() {
		EntityStorage entityStorage = EntityStorage.getInstance(getApplicationContext());
		myDoctors = entityStorage.getDoctorEntities();

		efficientAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.my_doctors_add_doctor_btn:
			UserInfoEntity userInfo = EntityStorage.getInstance(getApplicationContext()).getUserInfoEntity();
			// Only a state exactly equal to "--" leads to the manual add screen; a null state or
			// any other value leads to search.
			if (userInfo.getState() != null && userInfo.getState().equals("--")) {
				intent = new Intent(this.getApplicationContext(), AddDoctorActivity.class);
			} else {
				intent = new Intent(this.getApplicationContext(), SearchDoctorActivity.class);
			}
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context ctx;

		public EfficientAdapter(Context context) {
			ctx = context;
			mInflater = LayoutInflater.from(context); // Cache the LayoutInflate
														// service from the
														// context
		}

		public int getCount() {
			// Reads the static list at call time, so after notifyDataSetChanged the count follows
			// whatever refresh last assigned.
			return myDoctors.size();
		}

		public Object getItem(int position) {
			return myDoctors.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled: a new row is inflated and its child views cached in a ViewHolder
			// tag once, and a reused row takes its holder back from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_my_doctors, null);
				holder = new ViewHolder();
				holder.txtDoctorName = (TextView) convertView
						.findViewById(R.id.cell_my_doctors_name_txt);
				holder.imgVerified = (ImageView) convertView
						.findViewById(R.id.cell_my_doctors_verified_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			DoctorEntity doctorEntity = (DoctorEntity) myDoctors.get(position);

			// Example: a null first name, last name "Smith" and a set state give " Smith, "
			// followed by the localized state name.
			String doctorInfo = (doctorEntity.getFirstName() != null ? doctorEntity.getFirstName() : "")
					+ " " + doctorEntity.getLastName();
			if (doctorEntity.getState() != null) {
				doctorInfo = doctorInfo
						+ ", "
						+ EncoderDecoder.getLocalizedString(
								doctorEntity.getState(), ctx);
			}
			holder.txtDoctorName.setText(doctorInfo);

			// Reset on every bind because a recycled row may still show the mark from another
			// doctor; only a non-empty NPI number makes it visible.
			holder.imgVerified.setVisibility(View.INVISIBLE);
			if (doctorEntity.getNpiNumber() != null
					&& doctorEntity.getNpiNumber().length() > 0) {
				holder.imgVerified.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		static class ViewHolder {
			TextView txtDoctorName;
			ImageView imgVerified;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Handles clicks from the doctor list only; the row's entity is sent whole as an intent
		// extra.
		if (parent.equals(lstMyDoctors)) {
			DoctorEntity doctorEntity = (DoctorEntity) parent.getItemAtPosition(position);
			Intent myIntent = new Intent(this.getApplicationContext(), DoctorPageActivity.class);
			myIntent.putExtra("doctorEntity", doctorEntity);
			startActivity(myIntent);
		}
	}

}
