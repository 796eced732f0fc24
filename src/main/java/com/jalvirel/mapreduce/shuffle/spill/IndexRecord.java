package com.jalvirel.mapreduce.shuffle.spill;

import java.io.Serializable;

/**
 * Location of one partition's data within a spill: its byte offset and byte length.
 */
public class IndexRecord implements Serializable {

	private static final long serialVersionUID = -4419307271530421377L;

	public long offset;
	public long length;

	public IndexRecord(long offset, long length) {
		this.offset = offset;
		this.length = length;
	}
}
