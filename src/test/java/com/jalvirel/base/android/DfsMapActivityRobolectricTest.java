/*
 * Checks that DfsMapActivity shows its "dfsMap" Intent extra, unchanged, in the tvDfsMap view.
 */
package com.jalvirel.base.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.jalvirel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DfsMapActivityRobolectricTest {
	@Test
	public void showsTheDfsMapExtra() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DfsMapActivity.class)
				.putExtra("dfsMap", "DIR  : /");
		// setup takes the Activity through create, start and resume, so the view is filled before
		// it is read.
		DfsMapActivity activity = Robolectric.buildActivity(DfsMapActivity.class, intent).setup().get();
		assertEquals("DIR  : /", ((TextView) activity.findViewById(R.id.tvDfsMap)).getText().toString());
	}
}
