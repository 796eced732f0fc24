/*
 * Map key combining a message predicate with a transaction id; predicates match by reference, not
 * by equals.
 */
package com.jalvirel.message.external;

public class MsgPredicateKey {
	
	public IMsgPredicate msgPredicate;
	public short transactionId;

	public MsgPredicateKey(IMsgPredicate msgPredicate, short transactionId) {
		this.msgPredicate = msgPredicate;
		this.transactionId = transactionId;
	}
	
	@Override
	public boolean equals(Object o) {
		// The cast is unchecked, so comparing with another type throws ClassCastException and
		// comparing with null throws NullPointerException instead of returning false.
		MsgPredicateKey that = (MsgPredicateKey) o;
		if (this.msgPredicate == that.msgPredicate && this.transactionId == that.transactionId)
			return true;
		return false;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
	    int result = 1;
	    result = prime * result + this.msgPredicate.hashCode();
	    // The short widens to an Integer whose hash is its value, so a predicate hash h and id 5
	    // give 31 * (31 + h) + 5.
	    result = prime * result + Integer.valueOf(this.transactionId).hashCode();
	    return result;
	}
}
