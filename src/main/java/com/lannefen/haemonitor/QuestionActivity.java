/*
 * Shows the user's pending questions for a doctor and lets them add, edit or delete one, or open
 * the answered ones. The list is read from EntityStorage into a static list, which the nested
 * adapter draws row by row. Each entry point first checks the required settings and shows the
 * settings dialog instead if any are missing. Dialogs are built once by id in onCreateDialog and
 * refilled in onPrepareDialog before each showing. After each save or delete, a
 * SynchronizeAsyncTask is started with the title spinner on, and the list is reloaded from local
 * storage.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.EntityKey;
import com.lannefen.haemonitor.datamodel.QuestionLogEntity;
import com.lannefen.haemonitor.server.SynchronizeAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class QuestionActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Dialog ids passed to showDialog. Android builds each dialog once and reuses it, which is why
	 * onPrepareDialog resets the fields every time.
	 */
	private static final int ADD_QUESTION_DIALOG = 1;
	private static final int EDIT_QUESTION_DIALOG = 2;
	private static final int LONG_CLICK_DIALOG = 3;
	private static SimpleDateFormat dateFormat;
	/**
	 * Static so that the static EfficientAdapter, which has no outer instance, can read it. It is
	 * replaced in onCreate and refreshQuestionList, and rows index into it by list position.
	 */
	private static List<Entity> questionEntities;
	/**
	 * Set by a row click before the edit or long-click dialog opens. onPrepareDialog reads it for
	 * the edit dialog, so it must be non-null then, and it is kept across recreation under the key
	 * "selectedQuestion".
	 */
	private QuestionLogEntity selectedQuestion = null;
	private EfficientAdapter efficientAdapter;
	private ListView questionList;
	private TextView txtAddQuestion;
	/**
	 * Holds the most recent sync. It is replaced on every new sync and cancelled in
	 * onSaveInstanceState.
	 */
	private SynchronizeAsyncTask synchronizeAsyncTask;
	private TextView txtAnsweredQuestion;

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with CanOne.close in onStop, so open and close follow each start and stop of the
        // screen.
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
		// Android requires window features before setContentView; called later, it throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.question);
		// The question being edited, for a dialog restored after a rotation.
		if (savedInstanceState != null)
			selectedQuestion = (QuestionLogEntity) savedInstanceState.getSerializable("selectedQuestion");
		// "MMM d" yields a short month and day, e.g. "Mar 5" in an English locale.
		dateFormat = new SimpleDateFormat("MMM d");
		// Only pending questions are listed; answered ones are reached through the
		// answered_question link.
		questionEntities = EntityStorage.getInstance(getApplicationContext()).getAllPendingQuestionEntities();
		questionList = (ListView)findViewById(R.id.question_list);
		efficientAdapter = new EfficientAdapter(this);
		questionList.setAdapter(efficientAdapter);
		questionList.setLongClickable(true);
		questionList.setOnItemClickListener(this);
		questionList.setOnItemLongClickListener(this);
		txtAddQuestion = (TextView) findViewById(R.id.question_txt_Add);
		txtAddQuestion.setOnClickListener(this);
		txtAnsweredQuestion = (TextView) findViewById(R.id.answered_question);
		txtAnsweredQuestion.setOnClickListener(this);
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
        CanOne.logState("question_for_doctor_page");
		// A sync starts each time the screen resumes. The list is reloaded from local storage at
		// once rather than after the sync.
		setProgressBarIndeterminateVisibility(true);
		synchronizeAsyncTask = new SynchronizeAsyncTask();
    	synchronizeAsyncTask.execute(new Activity[]{this});
    	refreshQuestionList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (SettingsActivity.needRequiredSettings(this))
		{
			SettingsActivity.getRequiredSettingsDialog(this).show();
		}
		else
		{
			if (parent.equals(questionList))
			{
				// The click position is a direct index into questionEntities, because getCount is
				// its size and getView draws row n from entry n.
				selectedQuestion = (QuestionLogEntity) questionEntities.get(position);
				showDialog(EDIT_QUESTION_DIALOG);
			}	
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (SettingsActivity.needRequiredSettings(this))
		{
			SettingsActivity.getRequiredSettingsDialog(this).show();
			return true;
		}
		if (parent.equals(questionList))
		{
			selectedQuestion = (QuestionLogEntity) questionEntities.get(position);
			showDialog(LONG_CLICK_DIALOG);
			return true;
		}
		// Returning false leaves the long press unconsumed for any other handler.
		return false;
	}

	@Override
	public void onClick(View v)
	{
		if (SettingsActivity.needRequiredSettings(this))
		{
			SettingsActivity.getRequiredSettingsDialog(this).show();
		}
		else
		{
			switch (v.getId()) 
			{
				case R.id.question_txt_Add:
					showDialog(ADD_QUESTION_DIALOG);
					break;
				case R.id.answered_question:
					Intent i = new Intent(this, AnsweredActivity.class);
					startActivity(i);
					break;
			}
		}
	}
	
	// ============================================
	// == MENU
	// ============================================
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.question_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case (R.id.question_menu_add) :
				showDialog(ADD_QUESTION_DIALOG);
				break;
			default :
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	// ============================================
	// == DIALOG
	// ============================================
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Stays null for an id not handled below, so showDialog gets no dialog for it.
		AlertDialog alertDialog = null;
		
		switch (id)
		{
			case ADD_QUESTION_DIALOG:
				// The inflated view is captured by the Save listener, so saveQuestion reads the
				// very fields the dialog displays. Add and edit share the add_question layout.
				final View addQuestionView = LayoutInflater.from(this).inflate(R.layout.add_question, null);
				alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.question)
					.setView(addQuestionView)
					.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							saveQuestion(addQuestionView);
							setProgressBarIndeterminateVisibility(true);
							synchronizeAsyncTask = new SynchronizeAsyncTask();
					    	synchronizeAsyncTask.execute(new Activity[]{QuestionActivity.this});
					    	// The reload makes the new question show at once if it is pending. One
					    	// saved with an answer is marked answered and drops out of this list.
					    	refreshQuestionList();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
							public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.create();
				break;
			case EDIT_QUESTION_DIALOG:
				final View editQuestionView = LayoutInflater.from(this).inflate(R.layout.add_question, null);
				alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.question)
					.setView(editQuestionView)
					.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
					{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								editQuestion(editQuestionView);
								setProgressBarIndeterminateVisibility(true);
								synchronizeAsyncTask = new SynchronizeAsyncTask();
						    	synchronizeAsyncTask.execute(new Activity[]{QuestionActivity.this});
								// Editing in an answer turns the question answered, so this reload
								// removes it from the pending list.
								refreshQuestionList();
								
							}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
							public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.create();
				break;
			case LONG_CLICK_DIALOG:
				final String[] items = getResources().getStringArray(R.array.question_long_click_dialog_items);
			    alertDialog = new AlertDialog.Builder(this)
			    	.setTitle(R.string.question)
			    .setItems(items, new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	// The chosen item is matched by its text against the delete string rather
			        	// than by index. Any other item does nothing.
			        	if(items[which].equals(getResources().getString(R.string.delete)))
			        	{
			        		// deleteQuestionEntity already reloads the list, so only the sync is
			        		// started here.
			        		deleteQuestionEntity(selectedQuestion);
			        		setProgressBarIndeterminateVisibility(true);
							synchronizeAsyncTask = new SynchronizeAsyncTask();
					    	synchronizeAsyncTask.execute(new Activity[]{QuestionActivity.this});
			        	}
			        }
			    })
			    .create();
			    break;
		}
		return alertDialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case ADD_QUESTION_DIALOG:
                // The add dialog is reused, so both fields are cleared or the last typed text
                // would reappear.
                CanOne.logState("log_question_page");
				((EditText) dialog.findViewById(R.id.edt_question_value)).setText("");
				((EditText) dialog.findViewById(R.id.edt_question_answer)).setText("");
				break;
			case EDIT_QUESTION_DIALOG:
                CanOne.logState("log_question_page");
				EditText edtQuestionValue = (EditText) dialog.findViewById(R.id.edt_question_value);
				// The cached edit dialog serves every row, so it is refilled from the currently
				// selected question each time it opens.
				edtQuestionValue.setText(selectedQuestion.getQuestion());
				EditText edtQuestionAnswer = (EditText) dialog.findViewById(R.id.edt_question_answer);
				edtQuestionAnswer.setText(selectedQuestion.getAnswer());
				break;
		}
	}
	
	// ============================================
	// == UPDATE DATA
	// ============================================
	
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
			return questionEntities.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the boxed position, not the entity. Callers in this class read
			// questionEntities directly.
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
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.cell_question, null);
				holder = new ViewHolder();
				holder.txtValue = (TextView) convertView.findViewById(R.id.question_txt_value);
				holder.txtDate = (TextView) convertView.findViewById(R.id.question_txt_date);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// With an empty list no row data is set, and the recycled or newly inflated view is
			// returned as is.
			if (questionEntities != null && questionEntities.size() > 0)
			{
				QuestionLogEntity question = (QuestionLogEntity) questionEntities.get(position);
				holder.txtValue.setText(question.getQuestion());
				String questionDate = dateFormat.format(question.getDate());
				// Capitalizes the first character for locales whose short month names are
				// lowercase, e.g. "déc. 3" becomes "Déc. 3". The length check avoids substring on
				// an empty string.
				if(questionDate.length() > 0)
					questionDate = questionDate.substring(0, 1).toUpperCase() + questionDate.substring(1);
				holder.txtDate.setText(questionDate);
			}
			return convertView;
		}
		
		/**
		 * Caches the two TextViews on the row's tag, so recycled rows skip findViewById.
		 */
		static class ViewHolder
		{
			TextView txtDate;
			TextView txtValue;
		}
		
	}
	
	private void refreshQuestionList()
	{
		questionEntities = EntityStorage.getInstance(getApplicationContext()).getAllPendingQuestionEntities();
		// The list is reassigned before notifying, because the adapter reads the static field on
		// every getCount and getView.
		efficientAdapter.notifyDataSetChanged();
	}
	
	private void saveQuestion(View view)
	{
		EditText edtQuestionValue = (EditText) view.findViewById(R.id.edt_question_value);
		EditText edtQuestionAnswer = (EditText) view.findViewById(R.id.edt_question_answer);
		String question = edtQuestionValue.getText().toString();
		String answer = edtQuestionAnswer.getText().toString();
		QuestionLogEntity questionEntity = new QuestionLogEntity(new EntityKey());
		// Empty input stays "" and anything else is trimmed, so "  hi " becomes "hi". The
		// whole-whitespace input "   " becomes "".
		questionEntity.setQuestion(question.length() > 0 ? question.trim() : "");
		questionEntity.setAnswer(answer.length() > 0 ? answer.trim() : "");
		// State is "answered" only if the answer has a non-whitespace character. An answer of "
		// " leaves it "pending", with "" stored.
		if(answer.length() > 0 && !answer.trim().equals(""))
		{
			questionEntity.setState("answered");
		}
		else
		{
			questionEntity.setState("pending");
		}
		// The date is set only on creation; editQuestion keeps the question's existing date.
		questionEntity.setDate(new Date());
		EntityStorage.getInstance(getApplicationContext()).save(questionEntity);
	}
	
	private void editQuestion(View view)
	{
		EditText edtQuestionValue = (EditText) view.findViewById(R.id.edt_question_value);
		EditText edtQuestionAnswer = (EditText) view.findViewById(R.id.edt_question_answer);
		String question = edtQuestionValue.getText().toString();
		String answer = edtQuestionAnswer.getText().toString();
		selectedQuestion.setQuestion(question.length() > 0 ? question.trim() : "");
		selectedQuestion.setAnswer(answer.length() > 0 ? answer.trim() : "");
		if(answer.length() > 0 && !answer.trim().equals(""))
		{
			selectedQuestion.setState("answered");
		}
		else
		{
			selectedQuestion.setState("pending");
		}
		// Saves the same object that was read from the list, with its original key and date.
		EntityStorage.getInstance(getApplicationContext()).save(selectedQuestion);
	}
	
	private void deleteQuestionEntity(QuestionLogEntity questionEntity)
	{
		EntityStorage.getInstance(getApplicationContext()).delete(questionEntity);
		refreshQuestionList();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored under the key onCreate reads back, so an edit dialog restored after recreation
		// still has its question.
		outState.putSerializable("selectedQuestion", selectedQuestion);
		// Cancels the latest sync with interruption allowed, since the activity may be going away.
		if(synchronizeAsyncTask != null)
			synchronizeAsyncTask.cancel(true);
	}
}
