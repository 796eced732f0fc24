/*
 * Reads a split file as a sequence of records, each made of a four-byte size, a four-byte width, a
 * four-byte height and the image bytes. It exposes (width, height) as the key and the bytes as the
 * value. The key and value objects are created once and refilled on every nextKeyValue call.
 */
package com.jalvirel.mapreduce.input;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.writable.BytesWritable;
import com.jalvirel.mapreduce.writable.IntPairWritable;
import com.jalvirel.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PrefixedImageRecordReader
	extends RecordReader<IntPairWritable, BytesWritable> {

	private BufferedInputStream bis;
	private long fileLength;
	private IntPairWritable key = null;
	private BytesWritable value = null;
	
	public PrefixedImageRecordReader(DaemonContext daemonContext, JobContext jobContext, InputSplit inputSplit) {
		super(daemonContext, jobContext);
		
		File file = inputSplit.finalAccessPath.toFile();
		this.fileLength = file.length();
		try {
			this.bis = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		this.key = new IntPairWritable();
		this.value = new BytesWritable();
	}

	@Override
	public boolean nextKeyValue() throws IOException {
		
		// Reading one byte first lets a clean end of file return false instead of being taken for
		// a truncated header.
		int firstByte = bis.read();
		if(firstByte == -1)
			return false;
		
		byte[] buf = new byte[4];
		buf[0] = (byte)firstByte;
		bis.read(buf, 1, buf.length-1);
		int metaAndDataSize = ByteUtil.bytesToInt(buf);
		// The size also counts the 8 bytes of width and height, so a size of 108 means 100 image
		// bytes.
		int dataSize = metaAndDataSize - 8;
		if(metaAndDataSize < 8 || dataSize > this.fileLength)
			throw new IOException("Invalid record size: " + metaAndDataSize);
		
		buf = new byte[4];
		bis.read(buf, 0, buf.length);
		int width = ByteUtil.bytesToInt(buf);
		
		buf = new byte[4];
		bis.read(buf, 0, buf.length);
		int height = ByteUtil.bytesToInt(buf);		
		
		this.key.set(width, height);
		
		int readCount = 0;
		int currentRead;
		buf = new byte[dataSize];
		while(readCount < dataSize) {
			currentRead = bis.read(buf, readCount, dataSize - readCount);
			// A stream that ends partway through a record is reported as no more records rather
			// than as an error.
			if(currentRead < 0)
				return false;
			readCount += currentRead;
		}
		this.value.set(buf, 0, readCount);
		
		return true;
	}

	@Override
	public IntPairWritable getCurrentKey() {
		return this.key;
	}

	@Override
	public BytesWritable getCurrentValue() {
		return this.value;
	}

	@Override
	public synchronized void close() throws IOException {
		if(bis != null)
			bis.close();
	}

}
