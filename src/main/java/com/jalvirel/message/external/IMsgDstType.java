package com.jalvirel.message.external;

/**
 * One can define his own msg dst types by implementing this interface, e.g.
 * 
 * <pre>
 * public enum DefaultMsgDstType implements IMsgDstType {
 *     SRC_HOST, DST_HOSTS, RPTR, RPTEE;
 * }
 * </pre>
 */
public interface IMsgDstType {

}
