/*
 * Activity that shows the DFS map text passed in its Intent under the dfsMap extra.
 */
package com.jalvirel.base.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jalvirel.R;

public final class DfsMapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dfs_map_activity);
		
		TextView tvDfsMap = findViewById(R.id.tvDfsMap);
		
		// The starting Intent needs extras; a missing dfsMap key gives null text.
		Bundle bundle = getIntent().getExtras();
		String dfsMap = bundle.getString("dfsMap");
		tvDfsMap.setText(dfsMap);
	}
}
