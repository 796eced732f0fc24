/*
 * Yields no records, because the stream is ignored and next() always returns false.
 */
package com.jalvirel.mapreduce.shuffle;

import java.io.IOException;
import java.io.InputStream;

public class NoValueLengthKVIterator extends RawKeyValueIterator {
	public NoValueLengthKVIterator(InputStream is) {
	}

	@Override
	public boolean next() throws IOException {
		return false;
	}
}
