/*
 * HashMap of Serializable values whose put returns the map itself, so puts can be chained, plus
 * casting getters.
 */
package com.jalvirel.util;

import java.io.Serializable;
import java.util.HashMap;

public class Params extends HashMap<String, Serializable> {
	private static final long serialVersionUID = -1475544294110915423L;

	@Override
	public Params put(String key, Serializable value) {
		super.put(key, value);
		return this;
	}

	public <T> Class<? extends T> getClass(String key) {
		return (Class<? extends T>) get(key);
	}

	public boolean getBoolean(String key) {
		// An absent key gives null, and unboxing it throws NullPointerException.
		return (Boolean) get(key);
	}
}
