package com.jalvirel.mapreduce.shuffle;

import com.jalvirel.mapreduce.writable.WritableUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads records written by HadoopMemoryBuffer: a key-length vint, a value-length vint, the key
 * bytes and the value bytes, until two EOF_MARKER lengths or the end of the stream.
 */
public class HadoopKVIterator extends RawKeyValueIterator {
	private DataInputStream in;
	private byte[] record = new byte[0]; // key bytes followed by value bytes, reused
	private boolean eof = false;

	public HadoopKVIterator(InputStream is) {
		this.in = new DataInputStream(new BufferedInputStream(is, DEFAULT_BUFFER_SIZE));
	}

	@Override
	public boolean next() throws IOException {
		if (eof) return false;

		int keyLength;
		try {
			keyLength = WritableUtils.readVInt(in);
		} catch (EOFException e) { // stream ended without the EOF markers
			eof = true;
			return false;
		}
		int valueLength = WritableUtils.readVInt(in);
		if (keyLength == EOF_MARKER && valueLength == EOF_MARKER) {
			eof = true;
			return false;
		}
		if (keyLength < 0 || valueLength < 0) {
			throw new IOException("Invalid record lengths: key " + keyLength + ", value " + valueLength);
		}

		int recordLength = keyLength + valueLength;
		if (record.length < recordLength) {
			record = new byte[recordLength];
		}
		in.readFully(record, 0, recordLength);
		key.reset(record, 0, keyLength);
		value.reset(record, keyLength, valueLength);
		return true;
	}

	@Override
	public void close() throws IOException {
		super.close();
		in.close();
	}
}
