/*
 * Shows a body outline with one button per region and returns the tapped region to the caller. A
 * click stores a fixed identifier string and a string resource ID, puts them on the intent that
 * started the screen as "location_id" and "location_name", and finishes with RESULT_OK. The
 * outline switches to a female figure when the stored user gender is "female".
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.UserInfoEntity;

public class AttackLocationActivity extends Activity implements OnClickListener 
{
	private static final String TAG = "AttackLocationActivity";
	
	/**
	 * Set by onClick; starts as null and 0, and keeps its previous value if a click matches no
	 * case.
	 */
	private String location_id;
	/**
	 * Holds a string resource ID, not text, so the receiver must resolve it.
	 */
	private int location_name;

	@Override 
    public void onStart() 
    {		
        super.onStart();
        CanOne.open();
    }  
       
    @Override 
    public void onStop() 
    {       
        super.onStop();
        CanOne.close();
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d( TAG, "onCreate" );
		
		setContentView(R.layout.attack_location);
		
		// Fifteen buttons share this activity as their listener, and onClick tells them apart by
		// view ID.
		findViewById(R.id.head_btn).setOnClickListener(this);
		
		findViewById(R.id.lips_btn).setOnClickListener(this);
		findViewById(R.id.mouth_tongue_btn).setOnClickListener(this);
		findViewById(R.id.throat_btn).setOnClickListener(this);
		findViewById(R.id.chest_btn).setOnClickListener(this);
		
		findViewById(R.id.abdomen_btn).setOnClickListener(this);
		findViewById(R.id.right_arm_btn).setOnClickListener(this);
		findViewById(R.id.right_hand_btn).setOnClickListener(this);
		findViewById(R.id.left_arm_btn).setOnClickListener(this);
		findViewById(R.id.left_hand_btn).setOnClickListener(this);
		
		findViewById(R.id.pelvic_area_btn).setOnClickListener(this);
		findViewById(R.id.right_leg_btn).setOnClickListener(this);
		findViewById(R.id.right_foot_btn).setOnClickListener(this);
		findViewById(R.id.left_leg_btn).setOnClickListener(this);
		findViewById(R.id.left_foot_btn).setOnClickListener(this);
		
		UserInfoEntity userInfo = EntityStorage.getInstance(this).getUserInfoEntity();
		
		// The null check comes first, so a user with no gender set keeps the default outline.
		if( ( userInfo.getGender() != null )	&& 
			userInfo.getGender().equals("female") )
			findViewById(R.id.body_layout).setBackgroundResource(R.drawable.woman_body);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		Log.d( TAG, "onDestroy" );
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		Log.d( TAG, "onPause" );
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
		
		Log.d( TAG, "onRestart" );
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		Log.d( TAG, "onResume" );
		
        // Records the page name with CanOne on every resume.
        CanOne.logState("attack_select_location_page");
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.head_btn:
				// Each case pairs a fixed identifier string with a display-name resource, and both
				// are sent back together.
				location_id = "AE0D642B-72B5-4B9D-BE50-2DDA60571747";
				location_name = R.string.attack_location_head;
				break;
				
			case R.id.lips_btn:
				location_id = "C485AD6B-62A9-41C9-856B-F6998F89DC1D";
				location_name = R.string.attack_location_lips;
				break;
				
			case R.id.mouth_tongue_btn:
				location_id = "9DE3AD39-E305-4B6B-AAC9-62267EA21CA5";
				location_name = R.string.attack_location_mouth_tongue;
				break;
				
			case R.id.throat_btn:
				location_id = "90BFDF29-F561-4790-967E-826549EF3F8B";
				location_name = R.string.attack_location_throat;
				break;
				
			case R.id.chest_btn:
				location_id = "B34AD181-1977-4315-B9A0-4213C30E3312";
				location_name = R.string.attack_location_chest;
				break;
				
			case R.id.abdomen_btn:
				location_id = "C951F932-0ED0-49A6-8D6C-26DF4CDA9354";
				location_name = R.string.attack_location_abdomen;
				break;
				
			case R.id.right_arm_btn:
				location_id = "FC88B087-B683-4341-8301-8567DB7D61C4";
				location_name = R.string.attack_location_right_arm;
				break;
				
			case R.id.right_hand_btn:
				location_id = "5827DB89-4262-41A2-AAFD-2A10233977D0";
				location_name = R.string.attack_location_right_hand;
				break;
				
			case R.id.left_arm_btn:
				location_id = "835767BA-A18C-4853-95FE-94629CAB2E1E";
				location_name = R.string.attack_location_left_arm;
				break;
				
			case R.id.left_hand_btn:
				location_id = "93D57843-54B2-4CF5-9B90-D0D4FF068452";
				location_name = R.string.attack_location_left_hand;
				break;
				
			case R.id.pelvic_area_btn:
				location_id = "09A571D3-816F-4681-8185-B1C095A90D6B";
				location_name = R.string.attack_location_pelvic_area;
				break;
				
			case R.id.right_leg_btn:
				location_id = "1EE31258-73C1-437A-A2DB-63937BF9A554";
				location_name = R.string.attack_location_right_leg;
				break;
				
			case R.id.right_foot_btn:
				location_id = "2C2128F1-F8F0-4693-BADD-BB3A801359AD";
				location_name = R.string.attack_location_right_foot;
				break;
				
			case R.id.left_leg_btn:
				location_id = "8CF68EB4-0F69-4964-BD19-0F1DDB0DE72B";
				location_name = R.string.attack_location_left_leg;
				break;
				
			case R.id.left_foot_btn:
				location_id = "2222F5EC-1C6E-4CE0-BE41-7AB1002A627B";
				location_name = R.string.attack_location_left_foot;
				break;

			default:
				break;
				
		}
			
		// The launching intent is reused as the result, so any extras the caller sent are returned
		// along with the two new ones.
		Intent result = getIntent();
		result.putExtra("location_id", location_id);
		result.putExtra("location_name", location_name);
				
		// Finishing right after setResult means a single tap both chooses a region and closes the
		// screen.
		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
