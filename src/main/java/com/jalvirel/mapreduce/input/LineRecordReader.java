package com.jalvirel.mapreduce.input;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.writable.LongWritable;
import com.jalvirel.mapreduce.writable.Text;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Default reader: one record per line of the split's file. The key is the byte offset of the line
 * in the file, the value its UTF-8 text without the line terminator ("\n" or "\r\n").
 */
public class LineRecordReader
	extends RecordReader<LongWritable, Text> {

	private BufferedInputStream bis;
	private long pos = 0; // byte offset of the next unread byte
	private byte[] line = new byte[256];
	private LongWritable key;
	private Text value;

	public LineRecordReader(DaemonContext daemonContext, JobContext jobContext, InputSplit inputSplit) {
		super(daemonContext, jobContext);

		File file = inputSplit.finalAccessPath.toFile();
		try {
			this.bis = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		// One key and one value object are reused for every record.
		this.key = new LongWritable();
		this.value = new Text();
	}

	@Override
	public boolean nextKeyValue() throws IOException {
		long lineStart = pos;
		int length = 0;
		int b;
		while ((b = bis.read()) != -1) {
			++pos;
			if (b == '\n') break;
			if (length == line.length) {
				line = Arrays.copyOf(line, line.length << 1);
			}
			line[length++] = (byte) b;
		}
		// nothing was consumed: end of file
		if (pos == lineStart) return false;

		if (length > 0 && line[length - 1] == '\r') {
			--length;
		}
		this.key.set(lineStart);
		this.value.set(new String(line, 0, length, StandardCharsets.UTF_8));
		return true;
	}

	@Override
	public LongWritable getCurrentKey() {
		return this.key;
	}

	@Override
	public Text getCurrentValue() {
		return this.value;
	}

	@Override
	public synchronized void close() throws IOException {
		if (bis != null)
			bis.close();
	}
}
