/*
 * Activity lifecycle hooks, named after Activity's callbacks, which ClientHelper implements.
 */
package com.jalvirel.base.android;

import android.os.Bundle;

interface IHelper {
	void onCreate(Bundle savedInstanceState);
	void onStart();
	void onResume();
	void onPause();
	void onBackPressed();
}
