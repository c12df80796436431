/*
 * Shows the help and feedback screen. Submitting only shows a success toast and closes the screen,
 * without sending anything.
 */
package com.galdarix.homecloud.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;

public class FeedbackActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.help_and_feedback);
		setContentView(R.layout.feedback_activity);
	}
	
	/**
	 * 评价按钮的点击事件
	 */
	public void onFeedbackCommit(View view) {
		Toast.makeText(this, R.string.commit_sucess, Toast.LENGTH_SHORT).show();
		finish();
	}
}
