package com.jalvirel.mapreduce.output;

import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Default writer: writes each record as key TAB value NEWLINE in UTF-8, straight to the stream.
 * <p>
 * It is not generic so that {@code LineRecordWriter.class} fits
 * {@code Class<? extends RecordWriter<?, ?>>}; its type arguments erase to RecordWriter's bounds, so
 * it accepts any key and value at runtime.
 */
public class LineRecordWriter extends RecordWriter<WritableComparable<Object>, Writable> {
	private static final byte[] TAB = "\t".getBytes(StandardCharsets.UTF_8);
	private static final byte[] NEWLINE = "\n".getBytes(StandardCharsets.UTF_8);

	private OutputStream os;

	public LineRecordWriter(JobContext context, OutputStream os) {
		super(context);
		this.os = os;
	}

	/**
	 * A null key or value is left out together with the TAB; if both are null nothing is written.
	 */
	@Override
	public void write(WritableComparable<Object> key, Writable value) throws IOException {
		if (key == null && value == null) return;
		if (key != null) {
			os.write(key.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (key != null && value != null) {
			os.write(TAB);
		}
		if (value != null) {
			os.write(value.toString().getBytes(StandardCharsets.UTF_8));
		}
		os.write(NEWLINE);
	}
}
