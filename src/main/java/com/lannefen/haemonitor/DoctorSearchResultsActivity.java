/*
 * Shows doctor search results passed in through the intent and lets the user pick one to store.
 * Each result is a map of string keys to values. Tapping a row builds a summary text and opens a
 * confirmation dialog. Confirming copies name, state and NPI fields from that map into the
 * DoctorEntity taken from the intent, saves it through EntityStorage, returns RESULT_OK and
 * closes. A separate default cell saves the entity unchanged.
 */
package com.lannefen.haemonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.DoctorEntity;

import java.util.HashMap;

public class DoctorSearchResultsActivity extends HAEMonitorBaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Static because the nested EfficientAdapter is a static class with no link to the activity;
	 * it reads this array for its count, items and rows, and each element must be a
	 * HashMap<String, Object>.
	 */
	private static Object[] 	doctors 	 = null;
	private     EfficientAdapter                efficientAdapter;
	private 	ListView 						lstMyDoctors = null;
	private 	DoctorEntity					doctorEntity = null;

	/**
	 * Row the user last tapped and its dialog text; onItemClick sets them, the dialog reads them,
	 * and both are kept in onSaveInstanceState.
	 */
	private 	HashMap<String, Object>     	doctorMap = null;
    private     String                          doctorInfo = null;

    private static final int DOCTOR_CONFIRMATION_DIALOG = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctor_search_results);

        LinearLayout defaultDoctorLayout = (LinearLayout)findViewById(R.id.cell_doctor_search_results_default);
        defaultDoctorLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saves the entity as received, without copying any search result into it.
                EntityStorage.getInstance(getApplicationContext()).save(doctorEntity);
                setResult(RESULT_OK);
                finish();
            }
        });
        Intent intent = getIntent();
		// Filled before the adapter is attached below, since the adapter's getCount reads this
		// array as soon as the list asks for it.
		doctors     = (Object[]) intent.getSerializableExtra("DoctorSearchResults");
		doctorEntity = (DoctorEntity)intent.getSerializableExtra("DoctorEntity");
		// After a rotation, the restored confirmation dialog still answers for the row tapped.
		if (savedInstanceState != null) {
			doctorMap = (HashMap<String, Object>) savedInstanceState.getSerializable("doctorMap");
			doctorInfo = savedInstanceState.getString("doctorInfo");
		}
		lstMyDoctors = (ListView)findViewById(R.id.my_doctors_lst);
		efficientAdapter = new EfficientAdapter(this);
		lstMyDoctors.setAdapter(efficientAdapter);

        lstMyDoctors.setOnItemClickListener(this);

		// The message is inserted into the list's parent at index 1 because setEmptyView only
		// toggles visibility, so the view must already be in the layout to appear when the array
		// is empty.
		TextView emptyElement = new TextView(getApplicationContext());
		emptyElement.setText(R.string.my_doctors_empty_list_message);
		((ViewGroup) lstMyDoctors.getParent()).addView(emptyElement, 1);
		lstMyDoctors.setEmptyView(emptyElement);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("doctorMap", doctorMap);
        outState.putString("doctorInfo", doctorInfo);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CanOne.logState("doctor_search_results_page");
    }

    /**
     * Managed dialogs are built once by onCreateDialog and then reused, so the message is reset
     * here on every showing; otherwise a second tap would still show the first doctor's text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DOCTOR_CONFIRMATION_DIALOG:
                AlertDialog confirmationAlert = (AlertDialog) dialog;
                confirmationAlert.setMessage(doctorInfo);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alert = null;

        switch (id) {
            case DOCTOR_CONFIRMATION_DIALOG:
                // Yes stores only firstname, lastname, state and npi_number from the chosen map.
                // Credential, specialization and address appear in the message but are not saved.
                // No changes nothing, and setCancelable(false) keeps Back from dismissing the
                // dialog.
                alert = new AlertDialog.Builder(this).setTitle(R.string.doctor_confirmation_header_txt)
                 .setIcon(android.R.drawable.ic_dialog_info)
                 .setMessage(doctorInfo)
                 .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                         doctorEntity.setFirstName((String)doctorMap.get("firstname"));
                         doctorEntity.setLastName((String)doctorMap.get("lastname"));
                         doctorEntity.setState((String)doctorMap.get("state"));
                         doctorEntity.setNpiNumber((String)doctorMap.get("npi_number"));
                         EntityStorage.getInstance(getApplicationContext()).save(doctorEntity);
                         setResult(RESULT_OK);
                         finish();

                     }
                 })
                 .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                 }).setCancelable(false)
                 .create();
                break;
        }
        return alert;
    }

    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        if(listView.equals(lstMyDoctors))
        {
            doctorMap = (HashMap<String, Object>)listView.getItemAtPosition(position);
            // For example, firstname F, lastname L, credential C, specialization S, address A,
            // city T and state X give "F L, C", then "S", then "A", then "T, X" on separate lines.
            // A missing credential leaves nothing after the comma.
            doctorInfo = doctorMap.get("firstname") + " " + doctorMap.get("lastname") +
                              ", " + ((doctorMap.get("credential") != null) ? doctorMap.get("credential") : "") + "\n" +
                               doctorMap.get("specialization") + "\n" +
                               doctorMap.get("address") + "\n" + doctorMap.get("city") + ", " +
                               doctorMap.get("state");

            showDialog(DOCTOR_CONFIRMATION_DIALOG);
        }
    }

    /**
     * Adapter over the static doctors array; each position serves as both index and id.
     */
    private static class EfficientAdapter extends BaseAdapter{
    	private Context ctx;
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
            ctx = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return doctors.length;
		}

		public Object getItem(int position) {
			return doctors[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// The three text views are looked up only when no recycled row is offered. A recycled
			// row carries its ViewHolder in the tag, so findViewById is not repeated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_doctor_search_results, null);
				holder = new ViewHolder();
				holder.txtDoctorName = (TextView) convertView.findViewById(R.id.cell_doctor_search_results_name_txt);
				holder.txtDoctorSpec = (TextView) convertView.findViewById(R.id.cell_doctor_search_results_spec_txt);
				holder.txtDoctorAddress = (TextView) convertView.findViewById(R.id.cell_doctor_search_results_address_txt);

                convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, Object> map = (HashMap<String, Object>)doctors[position];

			holder.txtDoctorName.setText(map.get("firstname") + " " + map.get("lastname"));
			// Appending an empty string turns the map's Object value into a String for setText.
			holder.txtDoctorSpec.setText(map.get("specialization") + "");
			holder.txtDoctorAddress.setText(map.get("city") + ", " + map.get("state"));
            return convertView;
		}

		static class ViewHolder {
			TextView txtDoctorName;
			TextView txtDoctorSpec;
			TextView txtDoctorAddress;
		}
	}
}
