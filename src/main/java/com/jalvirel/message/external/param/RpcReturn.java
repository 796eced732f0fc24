/*
 * Result of an RPC: a success flag, a status text, an optional byte array and, inherited from
 * RpcParams, a list of Serializable return values. The private constructors leave the static
 * success and failure factories as the way to build one, and setMsg returns this for chaining.
 */
package com.jalvirel.message.external.param;

import com.jalvirel.environment.Environment;

import java.io.Serializable;

public class RpcReturn extends RpcParams {

	private static final long serialVersionUID = 6414759995664937698L;
	public boolean succeeded;
	private String msg;
	public byte[] data = null;

	private RpcReturn() {
	}

	private RpcReturn(boolean succeeded) {
		this.succeeded = succeeded;
	}

	public static RpcReturn unsupportedCreate(Serializable... params) {
		throw new UnsupportedOperationException();
	}

	public RpcReturn setMsg(String msg) {
		this.msg = msg;
		return this;
	}

	public String getMsg() {
		return msg;
	}

	public static RpcReturn failure(String msg) {
		RpcReturn rr = new RpcReturn(false);
		// The failure text includes this host's external address, so a caller can see which host
		// failed.
		rr.msg = new StringBuilder().append("RPC 실패 ( ")
				.append(Environment.EXT_HOST_ADDR).append(" ) : ").append(msg)
				.toString();
		return rr;
	}

	public static RpcReturn success() {
		RpcReturn rr = new RpcReturn(true);
		rr.msg = "RPC 성공";
		return rr;
	}

	public static RpcReturn success(byte[] retData) {
		RpcReturn rr = new RpcReturn(true);
		rr.msg = "RPC 성공";
		rr.data = retData;
		return rr;
	}
	
	public static RpcReturn success(Serializable... params) {
		RpcReturn rr = new RpcReturn(true);
		rr.msg = "RPC 성공";
		for (Serializable param : params)
			rr.add(param);
		return rr;
	}

	public static RpcReturn success(Serializable param, byte[] retData) {
		// With a single Serializable argument this resolves to the varargs success, so param
		// becomes the only list element.
		RpcReturn rr = RpcReturn.success(param);
		rr.msg = "RPC 성공";
		rr.data = retData;
		return rr;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder().append("succeeded : ")
				.append(succeeded).append("\n").toString());
		sb.append(new StringBuilder().append("msg : ").append(msg).append("\n")
				.toString());
		// Only the array's length is printed, and only when data is set.
		if (data != null)
			sb.append(new StringBuilder().append("data size : ")
					.append(data.length).append("\n").toString());
		sb.append(new StringBuilder().append("params : ")
				.append(super.toString()).append("\n").toString());

		return sb.toString();
	}

	// Generic creation is not supported; use success() or failure() instead
	public static RpcParams create(Serializable... serializables) {
		return unsupportedCreate(serializables);
	}

}
