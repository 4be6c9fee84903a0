/*
 * Shows the user's answered questions in a list and lets them edit one through a dialog or delete
 * one through a long-press menu. onCreate and refreshQuestionList load the rows from EntityStorage
 * into a static list that the static adapter reads directly, so each reload must be followed by
 * notifyDataSetChanged. A tap or long press stores the chosen row in selectedQuestion before
 * showDialog, and the dialog callbacks then read it to fill, save or delete. Every resume, save
 * and delete shows the progress spinner and starts a fresh SynchronizeAsyncTask, and the latest
 * task is cancelled when state is saved.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.QuestionLogEntity;
import com.lannefen.haemonitor.server.SynchronizeAsyncTask;

import java.text.SimpleDateFormat;
import java.util.List;

public class AnsweredActivity extends Activity implements OnItemClickListener, 
														  OnItemLongClickListener
{
	/**
	 * Managed-dialog IDs passed to showDialog and switched on in onCreateDialog and
	 * onPrepareDialog, so the two values must stay distinct.
	 */
	private static final int EDIT_QUESTION_DIALOG = 1;
	private static final int LONG_CLICK_DIALOG = 2;
	
	/**
	 * Set by the click handlers just before showDialog, and read by the dialog callbacks
	 * afterwards. Kept in the saved state, so a dialog restored after a rotation still has it.
	 */
	private QuestionLogEntity selectedQuestion = null;
	
	/**
	 * Static so the static EfficientAdapter can read it, and replaced as a whole by
	 * refreshQuestionList rather than changed in place.
	 */
	private static List<Entity> answeredQuestionEntities;
	/**
	 * Created in onCreate before the adapter is attached, because getView formats each row's date
	 * with it.
	 */
	private static SimpleDateFormat dateFormat;
	
	private EfficientAdapter efficientAdapter;
	private ListView answeredQuestionList;
	
	private SynchronizeAsyncTask synchronizeAsyncTask;
	
	private static class EfficientAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) 
		{
	        mInflater = LayoutInflater.from(context);
	    }

	    @Override
		public int getCount() 
	    {
	        // The row count follows the static list, so a reload appears on screen only after
	        // notifyDataSetChanged.
	        return answeredQuestionEntities.size();
	    }

	    @Override
		public Object getItem(int position) 
	    {
	        return position;
	    }

	    @Override
		public long getItemId(int position) 
	    {
	        return position;
	    }
	    
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        ViewHolder holder;
	        // Rows are recycled: a new row is inflated and given a ViewHolder only when there is
	        // no view to reuse, which avoids repeated findViewById calls.
	        if (convertView == null) 
	        {
	            convertView = mInflater.inflate(R.layout.cell_question, null);

	            holder = new ViewHolder();
	            holder.txtValue = (TextView) convertView.findViewById(R.id.question_txt_value);
	            holder.txtDate = (TextView) convertView.findViewById(R.id.question_txt_date);

	            convertView.setTag(holder);
	        } 

	        holder = (ViewHolder) convertView.getTag();
	        
	        // With an empty list the row is returned without text.
	        if( answeredQuestionEntities != null && answeredQuestionEntities.size() > 0 )
	        {
		        QuestionLogEntity question = (QuestionLogEntity) answeredQuestionEntities.get(position);
		        holder.txtValue.setText(question.getQuestion());
		        
		        String questionDate = dateFormat.format(question.getDate());
		        // Upper-cases only the first character of the formatted month-and-day text,
		        // because some locales give lowercase month abbreviations; the length check stops
		        // substring from failing on an empty result.
		        if( questionDate.length() > 0 )
		        	questionDate = questionDate.substring(0, 1).toUpperCase() + questionDate.substring(1);
		        
		        holder.txtDate.setText(questionDate);
	        }
	        
	        return convertView;
	    }

	    static class ViewHolder 
	    {
	        TextView txtDate;
	        TextView txtValue;
	    }
	}
	
	/**
	 * CanOne.open here and CanOne.close in onStop bracket the time the screen is visible.
	 */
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
		// Must come before setContentView, because the framework rejects window features requested
		// after content is set; it enables the spinner that setProgressBarIndeterminateVisibility
		// toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.answered_question);
		// Restored here, before managed dialogs are rebuilt from saved state, so that
		// onPrepareDialog finds the question it should display.
		if( savedInstanceState != null )
			selectedQuestion = (QuestionLogEntity) savedInstanceState.getSerializable("selectedQuestion");

		dateFormat = new SimpleDateFormat("MMM d");
		answeredQuestionEntities = EntityStorage.getInstance(getApplicationContext())
											    .getAllAnsweredQuestionEntities();
		answeredQuestionList = (ListView) findViewById(R.id.answered_question_list);
		efficientAdapter = new EfficientAdapter(this);
		
		answeredQuestionList.setAdapter(efficientAdapter);
		answeredQuestionList.setLongClickable(true);
		answeredQuestionList.setOnItemClickListener(this);
		answeredQuestionList.setOnItemLongClickListener(this);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
        CanOne.logState("answered_question_for_doctor_page");
        
        // The spinner goes on and a background sync starts, while the list is reloaded at once
        // from local storage.
        setProgressBarIndeterminateVisibility(true);
        
    	synchronizeData();

		refreshQuestionList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Only the answered-question list is handled, and the position indexes the same static
		// list the adapter shows.
		if( parent.equals(answeredQuestionList) )
		{
			selectedQuestion = (QuestionLogEntity) answeredQuestionEntities.get(position);
			showDialog(EDIT_QUESTION_DIALOG);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
	{
		boolean toReturn = false;

		if( parent.equals(answeredQuestionList) )
		{
			selectedQuestion = (QuestionLogEntity) answeredQuestionEntities.get(position);
			showDialog(LONG_CLICK_DIALOG);
			// Returning true consumes the long press, so the normal click does not also open the
			// edit dialog.
			toReturn = true;
		}

		return toReturn;
	}
	
	/**
	 * Fills the edit dialog from selectedQuestion each time it is shown, because a managed dialog
	 * is created once and then reused for whichever row was tapped.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		switch (id) 
		{
		case EDIT_QUESTION_DIALOG:
		{
			CanOne.logState("log_question_page");
			
			EditText edtQuestionValue = (EditText) dialog.findViewById(R.id.edt_question_value);
			edtQuestionValue.setText(selectedQuestion.getQuestion());

			EditText edtQuestionAnswer = (EditText) dialog.findViewById(R.id.edt_question_answer);
			edtQuestionAnswer.setText(selectedQuestion.getAnswer());
		}
		break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		AlertDialog alertDialog = null;

		switch (id) 
		{
		case EDIT_QUESTION_DIALOG:
		{
			// The inflated view is final so the Save handler can read the edited text from the
			// same fields that onPrepareDialog filled.
			final View editQuestionView = LayoutInflater.from(this).inflate(R.layout.add_question, null);
			alertDialog = new AlertDialog.Builder(this).setTitle(R.string.question)
					 								   .setView(editQuestionView)
					 								   .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() 
					 								   {
						 									   public void onClick(DialogInterface dialog, int whichButton) 
						 									   {
						 										   // Save writes locally first, then syncs, then
						 										   // reloads the list, so the row shows the stored
						 										   // state without waiting for the server.
						 										   editQuestion(editQuestionView);
						 										   
						 										   setProgressBarIndeterminateVisibility(true);
						 										   
						 								    	   synchronizeData();
						 										   
						 										   refreshQuestionList();
						 									   }
						 								   }
					 								   )
					 								   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
					 								   {
						 									   public void onClick(DialogInterface dialog, int whichButton){}
						 								   }
					 								   )
					 								   .create();
		}
		break;
		
		case LONG_CLICK_DIALOG:
		{
			// The items come from a string array, and the click handler matches the chosen label
			// against R.string.delete; only that entry acts, and any other entry just closes the
			// menu.
			final String[] items = getResources().getStringArray(R.array.question_long_click_dialog_items);

			alertDialog = new AlertDialog.Builder(this).setTitle(R.string.question)
													   .setItems(items, new DialogInterface.OnClickListener() 
													   {
														    public void onClick(DialogInterface dialog, int which) 
														    {
														    	if( items[which].equals(getResources().getString(R.string.delete)) )
														    	{
														    		// deleteQuestionEntity already reloads the list, so
														    		// only the sync follows.
														    		deleteQuestionEntity(selectedQuestion);
														    		
														    		setProgressBarIndeterminateVisibility(true);
														    		
														    		synchronizeData();
														    	}
														    }
													   }
													   )
													   .create();
		}
		break;
		}
		return alertDialog;
	}
	
	/**
	 * Applies the same filling as the three-argument version, for calls that arrive through this
	 * signature.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id) 
		{   
			case EDIT_QUESTION_DIALOG:
			{
				CanOne.logState("log_question_page");
				
				EditText edtQuestionValue = (EditText) dialog.findViewById(R.id.edt_question_value);
				edtQuestionValue.setText(selectedQuestion.getQuestion());

				EditText edtQuestionAnswer = (EditText) dialog.findViewById(R.id.edt_question_answer);
				edtQuestionAnswer.setText(selectedQuestion.getAnswer());
			}
			break;
		}
	}

	private void refreshQuestionList()
	{
		answeredQuestionEntities = EntityStorage.getInstance(getApplicationContext())
			   									.getAllAnsweredQuestionEntities();
		
		efficientAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads both fields of the dialog view, trims them, stores them on selectedQuestion and saves
	 * it through EntityStorage.
	 */
	private void editQuestion(View view)
	{
		EditText edtQuestionValue = (EditText) view.findViewById(R.id.edt_question_value);
		EditText edtQuestionAnswer = (EditText) view.findViewById(R.id.edt_question_answer);
		
		String question = edtQuestionValue.getText().toString();
		String answer = edtQuestionAnswer.getText().toString();
		
		// save in db
		selectedQuestion.setQuestion(question.length() > 0 ? question.trim() : "");
		selectedQuestion.setAnswer(answer.length() > 0 ? answer.trim() : "");
		
		// The state depends on the trimmed answer. An answer of "  " has length 2 but trims to
		// empty, so it is stored as "" and marked pending. An answer of "Yes " is stored as "Yes"
		// and marked answered.
		if( answer.length() > 0 && !answer.trim().equals("") )
			selectedQuestion.setState("answered");
		else
			selectedQuestion.setState("pending");
		
		EntityStorage.getInstance(getApplicationContext()).save(selectedQuestion);
	}
	
	private void deleteQuestionEntity(QuestionLogEntity questionEntity)
	{
		EntityStorage.getInstance(getApplicationContext()).delete(questionEntity);
	
		refreshQuestionList();
	}
	
	/**
	 * Each call makes a new task, because an AsyncTask can run only once, and the field keeps only
	 * the most recent one.
	 */
	private void synchronizeData()
	{
    	synchronizeAsyncTask = new SynchronizeAsyncTask();
    	synchronizeAsyncTask.execute(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("selectedQuestion", selectedQuestion);

		// Only the most recently started task is cancelled, with interruption allowed, whenever
		// state is saved.
		if( synchronizeAsyncTask != null )
			synchronizeAsyncTask.cancel(true);		
	}
}
