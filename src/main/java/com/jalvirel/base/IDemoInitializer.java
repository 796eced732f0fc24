/*
 * A callback handed the UI interface to initialize against.
 */
package com.jalvirel.base;

public interface IDemoInitializer {
	void initialize(IInterface iface);
}
