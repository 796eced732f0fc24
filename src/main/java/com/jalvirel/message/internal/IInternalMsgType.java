package com.jalvirel.message.internal;

/**
 * Enum 함수들로만 구성됨
 */
public interface IInternalMsgType {

}
