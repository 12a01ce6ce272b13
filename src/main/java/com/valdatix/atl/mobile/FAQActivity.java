/*
 * Activity that inflates the activity_faq layout and sets the faq_content string resource on the
 * faq_text view; it keeps no state and handles no input.
 */
package com.valdatix.atl.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's questions and answers.
 */
public class FAQActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		TextView text = (TextView) findViewById(R.id.faq_text);
		text.setText(R.string.faq_content);
	}
}
