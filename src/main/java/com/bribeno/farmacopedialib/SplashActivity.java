/*
 * Shows a splash screen with a status label and a progress bar, then starts MainActivity and
 * finishes. onCreate binds the views, restores the last shown text and counters after recreation,
 * runs configureApp and then closeSplash. configureApp always takes the realizeNextAction branch,
 * because checkRunningTasks returns false. The switch in realizeNextAction has only a default
 * case, which closes the splash. The label text, action index and progress survive recreation
 * through onSaveInstanceState and restoreInstanceState.
 */
package com.bribeno.farmacopedialib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.utils.CLog;

public class SplashActivity extends FarmacopediaActivity {

	final String SAVED_STATE_KEY_REALIZE_ACTION_INDEX = "SplashActivityRealizeActionIndexKey";
	final String SAVED_STATE_KEY_LAST_ACTION_DISPLAYED = "SplashActivityLastActionDisplayedKey";
	final String SAVED_STATE_KEY_PROGRESS = "SplashActivityProgressKey";

	FragmentManager fm;
	TextView lblDescription;
	ProgressBar pbMain;
	TextView lblProgressMain;
	/**
	 * Counts calls to realizeNextAction. It is incremented before the switch, so the first call
	 * switches on 1.
	 */
	int realizeActionIndex = 0;
	String lastActionDisplayed;
	int progressToDisplay;
	String actionToDisplay;
	
	final Handler myHandler = new Handler();
	SplashActivity me = this;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);


		getViews();

		if (savedInstanceState != null) {
			// Restore state
			restoreInstanceState(savedInstanceState);
			// Must run after getViews and restoreInstanceState, because it writes the restored
			// text into lblDescription.
			restoreScreen();
		}

		// configureApp ends in closeSplash, which opens MainActivity once.
		this.configureApp();
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState){
		realizeActionIndex = savedInstanceState.getInt(SAVED_STATE_KEY_REALIZE_ACTION_INDEX, 0);
		lastActionDisplayed = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_LAST_ACTION_DISPLAYED, "");
		progressToDisplay = savedInstanceState.getInt(SAVED_STATE_KEY_PROGRESS, 0);
		super.restoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(SAVED_STATE_KEY_REALIZE_ACTION_INDEX, realizeActionIndex);
		outState.putString(SAVED_STATE_KEY_LAST_ACTION_DISPLAYED, lastActionDisplayed);
		outState.putInt(SAVED_STATE_KEY_PROGRESS, progressToDisplay);
	}

	private void getViews(){
		lblDescription = findViewById(R.id.lblDescription);

		pbMain = findViewById(R.id.pbMain);
		lblProgressMain = findViewById(R.id.lblProgressMain);
	}

	private void restoreScreen(){
		// An empty string means no action was shown before recreation, so the label is left as
		// inflated.
		if (!lastActionDisplayed.equals(""))
			displayAction(lastActionDisplayed);
	}

	private void displayAction(int actionResId){
		// Stores the resolved text rather than the resource id, so onSaveInstanceState can save it
		// as a plain string and restoreScreen can show it again.
		lastActionDisplayed = getString(actionResId);
		lblDescription.setText(lastActionDisplayed);
	}

	private void displayAction(String action){
		lastActionDisplayed = action;
		lblDescription.setText(lastActionDisplayed);
	}

	private void closeSplash(){
		this.displayAction(R.string.done);
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}	

	private void configureApp() {
		if (this.checkRunningTasks()){
			CLog.v(DEBUG_TAG, "configureApp displayProgress");
			this.displayProgress(0);
		} else {
			CLog.v(DEBUG_TAG, "configureApp");
			this.realizeNextAction();
		}	
	}
	

	/**
	 * Reads progressToDisplay when it runs, not when it is posted, so the field must be set before
	 * the runnable is posted to myHandler.
	 */
	final Runnable runnableDisplayProgress = new Runnable() {
		public void run() {
			pbMain.setProgress(progressToDisplay);
			lblProgressMain.setText(progressToDisplay + " %");
		}
	};

	final Runnable runnableDisplayMessage = new Runnable() {	
		public void run() {
			displayAction(actionToDisplay);
		}
	};
	
	private void realizeNextAction(){
		realizeActionIndex++;
		switch(realizeActionIndex){
		default:
			this.closeSplash();
			break;
		}
	}

	private boolean checkRunningTasks(){
		boolean result = false;
		if (fm == null)
			fm = getSupportFragmentManager();

		return result;
	}
	
	private void displayProgress(int progress){
		this.displayMainProgress(progress);
		
	}
	
	private void displayMainProgress(int visibility){
		// The argument goes straight to setVisibility. configureApp calls displayProgress(0), and
		// 0 is View.VISIBLE, so both views are made visible.
		this.pbMain.setVisibility(visibility);
		this.lblProgressMain.setVisibility(visibility);
	}
}
