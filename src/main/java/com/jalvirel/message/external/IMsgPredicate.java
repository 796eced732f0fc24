package com.jalvirel.message.external;

/**
 * One can define his own msg predicates by implementing this interface, e.g.
 * 
 * <pre>
 * public enum DefaultMsgPredicate implements IMsgPredicate {
 *     Join, Notification, Ping, Bye, Sync;
 * }
 * </pre>
 */
public interface IMsgPredicate {

}
