/*
 * Edits a free-text hospitalization note: the note arrives as the note extra of the launching
 * intent, and the Done button writes the edited text back under the same key, returns that intent
 * with RESULT_OK and finishes. Leaving any other way gives the caller the default canceled result.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torvifen.canone.CanOne;

public class HospitalizationDetailsActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "HospitalizationDetailsActivity";
	private EditText edtNote;
	private Button btnDone;

	@Override
	public void onStart(){
		super.onStart();
		CanOne.open();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		CanOne.close();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		setContentView(R.layout.hospitalization_details);
		
		edtNote = (EditText) findViewById(R.id.hospitalization_details_note_edt);
		// A missing extra gives null, which an EditText shows as empty.
		edtNote.setText(getIntent().getStringExtra("note"));

		btnDone = (Button) findViewById(R.id.hospitalization_details_done_btn);
		btnDone.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		CanOne.logState("hospitalization_reason_page");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.hospitalization_details_done_btn:
			// The launching intent itself is returned as the result, so its other extras go back
			// to the caller too; only note is overwritten.
			Intent result = getIntent();
			result.putExtra("note", edtNote.getText().toString());
			setResult(RESULT_OK, result);
			finish();
			break;
	
			default:
			break;
		}
	}



}
