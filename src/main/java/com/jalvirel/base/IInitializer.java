/*
 * Sets up the environment from an input directory path using a demo initializer, and performs the
 * exit.
 */
package com.jalvirel.base;

public interface IInitializer {
	void initializeEnvironment(String inputDirPath, IDemoInitializer initializer);

	void performExit();
}
