/*
 * A message type plus its arguments stored as list elements in call order; handlers branch on type
 * and read arguments by index.
 */
package com.jalvirel.message.internal;

import java.util.ArrayList;
import java.util.Arrays;

public final class InternalMsg extends ArrayList<Object> {

	private static final long serialVersionUID = -9139622912822289138L;

	public Enum<? extends IInternalMsgType> type;

	public InternalMsg(Enum<? extends IInternalMsgType> msgType,
			Object... params) {
		type = msgType;
		if (params.length > 0)
			addAll(Arrays.asList(params));
	}

	@Override
	public String toString() {
		return type.toString();
	}

}
