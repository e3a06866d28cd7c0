/*
 * Shows the splash layout, starts handyMainActivity with no transition animation and finishes
 * itself, so Back does not return to it.
 */
package com.lansabex.tunnel;

import android.content.Intent;
import android.os.Bundle;

import com.lansabex.tunnel.activities.BaseActivity;

public class LauncherActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		Intent i= new Intent(LauncherActivity.this, handyMainActivity.class);

		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(i);
		finish();
	}
}
