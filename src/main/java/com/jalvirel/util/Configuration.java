/*
 * Serializable key-value store in which explicitly set values take precedence over registered
 * defaults.
 */
package com.jalvirel.util;

import java.io.Serializable;
import java.util.HashMap;

public class Configuration implements Serializable {
	private static final long serialVersionUID = -3495322647691899971L;

	private HashMap<String, Serializable> key2Value = new HashMap<String, Serializable>();
	private HashMap<String, Serializable> key2DefaultValue = new HashMap<String, Serializable>();

	public void set(String key, Serializable value) {
		key2Value.put(key, value);
	}

	public void setDefaultValue(String key, Serializable defaultValue) {
		key2DefaultValue.put(key, defaultValue);
	}

	public Serializable get(String key) {
		// Lookup order is set value, then default; a key in neither throws IllegalStateException,
		// while the two-argument get returns the caller's fallback instead. A key set to null
		// yields null, since presence is tested with containsKey rather than by the value.
		if (key2Value.containsKey(key)) {
			return key2Value.get(key);
		} else if (key2DefaultValue.containsKey(key)) {
			return key2DefaultValue.get(key);
		}
		throw new IllegalStateException();
	}

	public Serializable get(String key, Serializable defaultValue) {
		if (key2Value.containsKey(key)) {
			return key2Value.get(key);
		} else if (key2DefaultValue.containsKey(key)) {
			return key2DefaultValue.get(key);
		}
		return defaultValue;
	}
}
