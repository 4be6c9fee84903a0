/*
 * Asks how many attacks the data-gap wizard should cover and passes that count to the second step.
 * A spinner is filled from a string array; when the done button is pressed, the selected text is
 * converted with Serialization.getInteger, sent as the "attacks" extra to DataGapStep2Activity,
 * and this step finishes, so Back does not return to it.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.Serialization;

public class DataGapStep1Activity extends Activity implements View.OnClickListener {
	private Spinner numberOfAttacks;
	private ArrayAdapter<String> numberAttacksAdapter;
	
	private Button nextBtn;

	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState("data_gap_step1_page");
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_gap_wizard_step1);
        
        numberOfAttacks = (Spinner)findViewById(R.id.number_of_attacks);
        numberAttacksAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.number_of_attacks_dgw));
        numberAttacksAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        numberOfAttacks.setAdapter(numberAttacksAdapter);
        
        nextBtn = (Button)findViewById(R.id.btn_data_gap_step1_done);
        nextBtn.setOnClickListener(this);
    }

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.btn_data_gap_step1_done){
			// The selected text must convert to a number, because the result is unboxed with
			// intValue before being sent.
			Integer attacksNum = Serialization.getInteger(numberAttacksAdapter.getItem(numberOfAttacks.getSelectedItemPosition()));
			Intent step2intent = new Intent(this,DataGapStep2Activity.class);
			step2intent.putExtra("attacks", attacksNum.intValue());
			startActivity(step2intent);
			finish();
		}
	}

    @Override
    public void onStart() {
    	// Opened here and closed in onStop, keeping the two calls paired.
    	super.onStart();
    	CanOne.open();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	CanOne.close();
    }
}
