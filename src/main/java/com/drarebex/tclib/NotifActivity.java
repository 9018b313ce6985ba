package com.drarebex.tclib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the title and long text of a notification message.
 */
public class NotifActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);
		Bundle bundle = getIntent().getExtras();
		String title = bundle.getString("title");
		// An empty title shows the app name instead, both on the window and in the TITLE view.
		setTitle(title.isEmpty() ? getString(R.string.app_name) : title);
		((TextView) findViewById(R.id.TITLE)).setText(getTitle());
		((TextView) findViewById(R.id.CONTENT)).setText(bundle.getString("content"));
	}
}
