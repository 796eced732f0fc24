/*
 * Callbacks from DataNode: once at run start, then on each DFS update.
 */
package com.jalvirel.fs;

import com.jalvirel.fs.type.DRoot;

public interface IDfsListener {

	void onDfsInitialized();
	
	void onDfsUpdated(DRoot dRoot);

	
}
