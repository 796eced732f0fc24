package com.jalvirel.fs.splitter;

import com.jalvirel.environment.LPath;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * Cuts only after line ends, so each slot gets whole lines. The first pass counts lines, and the
 * second copies bytes and records the cuts.
 */
public class LineSplitter extends Splitter {
	private byte[] data;

	public LineSplitter(LPath lPath, int numDevices, int numSlotsPerDevice) {
		super(numDevices * numSlotsPerDevice);

		int[] lineCuts = new int[this.numTotalSlots - 1];

		File inputFile = lPath.toFile();
		int numTotalBytes = (int) inputFile.length();

		// An empty or unreadable-length file is rejected.
		if (numTotalBytes <= 0) {
			throw new IllegalStateException("파일 (" + lPath.getRelativePath() + ") 길이 : " + numTotalBytes);
		}
		this.data = new byte[numTotalBytes];

		int numTotalLines = 0;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(inputFile));
			while (br.readLine() != null)
				++numTotalLines;
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				br = null;
			}
		}

		for (int i = 0; i < lineCuts.length; i++) {
			lineCuts[i] = (numTotalLines / this.numTotalSlots) * (i + 1);
		}

		// 두 번째 읽기는 바이트 단위: 문자로 읽으면 ASCII 가 아닌 글자가 깨짐
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(inputFile));
			int ch;
			int idxCut = 0;
			int cntLine = 0;
			int cntByte = 0;
			while ((ch = bis.read()) != -1) {
				this.data[cntByte] = (byte) ch;
				// '\n', '\r' 그리고 "\r\n" 이 한 줄 끝 (readLine 과 같게): '\r' 다음 바이트를 미리 본다
				boolean lineEnd = ch == '\n';
				if (ch == '\r') {
					bis.mark(1);
					lineEnd = bis.read() != '\n';
					bis.reset();
				}
				if (lineEnd) {
					++cntLine;
				}
				++cntByte;
				// 자르는 곳은 줄 끝 바로 뒤뿐: 줄이 슬롯보다 적으면 (lineCuts 가 0) 앞 슬롯들은 비고 마지막 슬롯이 전부 받음
				if (lineEnd && idxCut < lineCuts.length && cntLine == lineCuts[idxCut]) {
					this.byteCuts[idxCut + 1] = cntByte;
					++idxCut;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The last cut is always the file length.
		this.byteCuts[this.byteCuts.length - 1] = numTotalBytes;
	}

	public byte[] getData() {
		return this.data;
	}

}
