/*
 * Unchecked exception whose message joins a fixed prefix, the simple class name of the value and
 * the value's string form; the three constructors accept an enum, an IMsgType or an IMsgDstType.
 */
package com.jalvirel.util;

import com.jalvirel.message.external.IMsgDstType;
import com.jalvirel.message.external.IMsgType;

public class UnknownEnumTypeException extends RuntimeException {
	private static final long serialVersionUID = 6189596252120745881L;

	public UnknownEnumTypeException(Enum<?> type) {
		super("알 수 없는 " + type.getClass().getSimpleName() + " : " + type);
	}
	public UnknownEnumTypeException(IMsgType type) {
		super("알 수 없는 " + type.getClass().getSimpleName() + " : " + type);
	}
	public UnknownEnumTypeException(IMsgDstType type) {
		super("알 수 없는 " + type.getClass().getSimpleName() + " : " + type);
	}
}
