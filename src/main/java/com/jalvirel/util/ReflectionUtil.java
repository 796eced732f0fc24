/*
 * Creates instances by reflection, choosing a constructor from the runtime classes of the
 * arguments rather than their declared types. Both newInstance forms delegate to
 * getAppropriateConstructor, which takes the first declared constructor with a matching parameter
 * count and a fitting parameter for each argument. Checked reflection failures are wrapped in
 * RuntimeException.
 */
package com.jalvirel.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public class ReflectionUtil {
	public static <C> C newInstance(Class<C> cls) {
		try {
			// An empty argument array selects the constructor with no parameters.
			Object[] params = new Object[0];
			return getAppropriateConstructor(cls, params).newInstance(params);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	public static <C> C newInstance(Class<C> cls, Object... params) {
		try {
			return getAppropriateConstructor(cls, params).newInstance(params);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	private static <C> Constructor<C> getAppropriateConstructor(Class<C> cls, Object... actualParams) {
		// A null array, as when a lone (Object[]) null is passed, counts as no arguments.
		if (actualParams == null) {
			actualParams = new Object[0];
		}
		// Declared constructors include non-public ones, and access is not widened here, so
		// picking one not accessible from this class ends in a wrapped IllegalAccessException. The
		// JDK returns these constructors in no particular order, so with several fitting
		// constructors the choice is not fixed.
		for (Constructor ctor : cls.getDeclaredConstructors()) {
			Class<?>[] expectedParamTypes = ctor.getParameterTypes();

			if (expectedParamTypes.length == actualParams.length) {
				boolean match = true;

				for (int j = 0; j < expectedParamTypes.length; ++j) {
					Class<?> expectedType = expectedParamTypes[j];
					// Example: an Integer argument fits an int parameter through the wrapper
					// checks below, and a String fits an Object parameter through
					// isAssignableFrom.
					Class<?> actualType = actualParams[j] == null ? null : actualParams[j].getClass();

					// null fits any parameter that is not primitive.
					if (actualType == null) {
						match = !expectedType.isPrimitive();
					}
					// If the types are not assignable, check if we're dealing with an object wrapper for a primitive type.
					else if (expectedType.isAssignableFrom(actualType)) {
						match = true;
					}
					else if (expectedType.isPrimitive() && !actualType.isPrimitive()) {
						// Only the exact wrapper for each primitive matches, with no widening, so
						// a Short argument does not fit an int parameter.
						match = (boolean.class.equals(expectedType) && Boolean.class.equals(actualType)) || (byte.class.equals(expectedType) && Byte.class.equals(actualType))
								|| (char.class.equals(expectedType) && Character.class.equals(actualType)) || (double.class.equals(expectedType) && Double.class.equals(actualType))
								|| (float.class.equals(expectedType) && Float.class.equals(actualType)) || (int.class.equals(expectedType) && Integer.class.equals(actualType))
								|| (long.class.equals(expectedType) && Long.class.equals(actualType)) || (short.class.equals(expectedType) && Short.class.equals(actualType));
					}
					else if (!expectedType.isPrimitive() && actualType.isPrimitive()) {
						match = (Boolean.class.equals(expectedType) && boolean.class.equals(actualType)) || (Byte.class.equals(expectedType) && byte.class.equals(actualType))
								|| (Character.class.equals(expectedType) && char.class.equals(actualType)) || (Double.class.equals(expectedType) && double.class.equals(actualType))
								|| (Float.class.equals(expectedType) && float.class.equals(actualType)) || (Integer.class.equals(expectedType) && int.class.equals(actualType))
								|| (Long.class.equals(expectedType) && long.class.equals(actualType)) || (Short.class.equals(expectedType) && short.class.equals(actualType));

					} else {
						match = false;
					}

					if (!match) {
						break;
					}
				}

				if (match) {
					return ctor;
				}
			}
		}
		throw new IllegalArgumentException(String.format("Cannot find an appropriate constructor for class %s and arguments %s", cls, Arrays.toString(actualParams)));
	}
}
