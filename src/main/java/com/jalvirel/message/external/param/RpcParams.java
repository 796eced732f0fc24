/*
 * Ordered list of Serializable RPC arguments; create adds each vararg in order, and a call with no
 * arguments gives an empty list.
 */
package com.jalvirel.message.external.param;

import java.io.Serializable;
import java.util.ArrayList;

public class RpcParams extends ArrayList<Serializable> {

	private static final long serialVersionUID = -968004161350275798L;

	protected RpcParams() {
	}

	public static RpcParams create(Serializable... params) {
		RpcParams rp = new RpcParams();
		for (Serializable param : params)
			rp.add(param);
		return rp;
	}
	
}
