/*
 * Keeps every message handler of one daemon in a two-level registry, keyed first by the handler
 * class's simple name and then by a short instance id. createMsgHandler builds each handler
 * reflectively and files it under a fresh id, passing it the class name, the shared DaemonContext
 * and that id ahead of any caller-supplied arguments. The typed getters fetch handlers by class,
 * and init handlers also by id. Removal prunes class maps once they are empty. The start and stop
 * methods walk the whole registry and act only on entries of the matching handler subtype.
 */
package com.jalvirel.message.external;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.util.ReflectionUtil;
import com.jalvirel.util.StopUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MsgHandlerManager { //對應Daemon

	private DaemonContext daemonContext;

	public MsgHandlerManager(DaemonContext daemonContext) {
		this.daemonContext = daemonContext;
	}

	/**
	 * Outer key is cls.getSimpleName(); the inner map goes from instance id to the handler created
	 * with that id, and both levels are concurrent maps.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<Short, MsgHandler>> msgHandlerMap = new ConcurrentHashMap<String, ConcurrentHashMap<Short, MsgHandler>>();

	// 產生一個MsgHandler
	public MsgHandler createMsgHandler(Class<? extends MsgHandler> cls, Object... additionalParams) {
		String className = cls.getSimpleName();
		if (!msgHandlerMap.containsKey(className))
			msgHandlerMap.put(className, new ConcurrentHashMap<Short, MsgHandler>());

		ConcurrentHashMap<Short, MsgHandler> id2MsgHandler = msgHandlerMap.get(className);
		// The first instance created for a class gets id 0.
		short instanceId = 0;

		// 找尋實體(instanceId)
		if (id2MsgHandler.size() > 0) {
			ArrayList<Short> keys = new ArrayList<Short>(id2MsgHandler.keySet());
			// The new id is one past the last key in the key set's iteration order; e.g. keys
			// yielding 0, 1, 2 give 3. The short cast wraps, so a last key of 32767 gives -32768.
			int lastKey = keys.get(keys.size() - 1);
			instanceId = (short) (lastKey + 1);
		}

		// 取得實體
		Object[] commonParams = { className, daemonContext, instanceId };
		// Constructor arguments are the three common values followed by the extras, so two extra
		// parameters produce a five-element array.
		Object[] totalParams = new Object[commonParams.length + additionalParams.length];
		System.arraycopy(commonParams, 0, totalParams, 0, commonParams.length);
		System.arraycopy(additionalParams, 0, totalParams, commonParams.length, additionalParams.length);
		MsgHandler msgHandler = ReflectionUtil.newInstance(cls, totalParams);

		id2MsgHandler.put(instanceId, msgHandler);
		return msgHandler;
	}

	public MasterMsgHandler getMasterMsgHandler(Class<? extends MasterMsgHandler> cls) {
		String className = cls.getSimpleName();
		ConcurrentHashMap<Short, MsgHandler> id2MsgHandler = msgHandlerMap.get(className);
		// Master lookups need exactly one registered instance; none or several throws
		// IllegalStateException whose message is the inner map's text, or "null" when the class
		// was never created.
		if (id2MsgHandler == null || id2MsgHandler.size() != 1)
			throw new IllegalStateException(String.valueOf(id2MsgHandler));
		return (MasterMsgHandler) id2MsgHandler.values().iterator().next();
	}

	public CommonMsgHandler getCommonMsgHandler(Class<? extends CommonMsgHandler> cls) {
		String className = cls.getSimpleName();
		ConcurrentHashMap<Short, MsgHandler> id2MsgHandler = msgHandlerMap.get(className);
		// Same single-instance rule as the master lookup.
		if (id2MsgHandler == null || id2MsgHandler.size() != 1)
			throw new IllegalStateException(String.valueOf(id2MsgHandler));
		return (CommonMsgHandler) id2MsgHandler.values().iterator().next();
	}

	public InitMsgHandler getInitMsgHandler(Class<? extends InitMsgHandler> cls, short instanceId) {
		String className = cls.getSimpleName();
		// Init handlers are picked by id with no count check: an unknown id yields null, and for a
		// class never created the map lookup is null, so the get call throws NullPointerException.
		ConcurrentHashMap<Short, MsgHandler> id2MsgHandler = msgHandlerMap.get(className);
		return (InitMsgHandler) id2MsgHandler.get(instanceId);
	}

	public void removeMsgHandler(Class<? extends MsgHandler> cls, short instanceId) {
		String className = cls.getSimpleName();
		ConcurrentHashMap<Short, MsgHandler> id2MsgHandler = msgHandlerMap.get(className);
		id2MsgHandler.remove(instanceId);
		// Dropping the emptied class map means a later createMsgHandler for that class starts
		// again at id 0, and the class no longer shows up in the start, stop or init checks.
		if (id2MsgHandler.isEmpty())
			msgHandlerMap.remove(className);
	}

	/**
	 * Starts only MasterMsgHandler instances. Others are left untouched. With wait, returns only
	 * once each of them has started running.
	 */
	public void startMasterMsgHandlers(boolean wait) {
		for (String className : msgHandlerMap.keySet()) {
			ConcurrentHashMap<Short, MsgHandler> id2MsgHandler = msgHandlerMap.get(className);
			for (Map.Entry<Short, MsgHandler> entry : id2MsgHandler.entrySet()) {
				if (entry.getValue() instanceof MasterMsgHandler) {
					entry.getValue().start();
					// Waiting happens right after each start, so with wait set the master handlers
					// come up one at a time in registry order.
					if (wait)
						entry.getValue().waitForStart();
				}
			}
		}
	}

	public void startCommonMsgHandlers() {
		for (String className : msgHandlerMap.keySet()) {
			ConcurrentHashMap<Short, MsgHandler> id2MsgHandler = msgHandlerMap.get(className);
			for (Map.Entry<Short, MsgHandler> entry : id2MsgHandler.entrySet()) {
				// Common handlers are started without waiting for them.
				if (entry.getValue() instanceof CommonMsgHandler)
					entry.getValue().start();
			}
		}
	}

	public void stopAllMsgHandlers() {
		for (String className : msgHandlerMap.keySet()) {
			ConcurrentHashMap<Short, MsgHandler> id2MsgHandler = msgHandlerMap.get(className);
			for (Map.Entry<Short, MsgHandler> entry : id2MsgHandler.entrySet()) {
				// Every registered handler is stopped whatever its subtype, and all entries stay
				// in the registry.
				StopUtil.safeStop(entry.getValue());
			}
		}
	}

	public void stopMasterMsgHandlers() {
		for (String className : msgHandlerMap.keySet()) {
			ConcurrentHashMap<Short, MsgHandler> id2MsgHandler = msgHandlerMap.get(className);
			for (Map.Entry<Short, MsgHandler> entry : id2MsgHandler.entrySet()) {
				// Only master handlers are stopped; common and init handlers are left as they are.
				if (entry.getValue() instanceof MasterMsgHandler) 
					StopUtil.safeStop(entry.getValue());
			}
		}
	}

	// 每個類別只檢查第一個實體是否為InitMsgHandler
	public boolean hasAnyWorkingInitMsgHandler() {
		for (String className : msgHandlerMap.keySet()) {
			ConcurrentHashMap<Short, MsgHandler> id2MsgHandler = msgHandlerMap.get(className);
			Iterator<Map.Entry<Short, MsgHandler>> iterator = id2MsgHandler.entrySet().iterator();
			if (iterator.hasNext()) {
				Map.Entry<Short, MsgHandler> entry = iterator.next();
				// A handler counts as soon as it is registered; no run state is checked.
				if (entry.getValue() instanceof InitMsgHandler)
					return true;
			}
		}
		// Also false when the registry is empty.
		return false;
	}
}
