/*
 * Keeps a Serializable metadata object in a file. save serializes and writes the object, returning
 * false on IOException. open first writes the initializer's object if the file is missing, then
 * reads and deserializes it.
 */
package com.jalvirel.util;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.io.FileUtils;

public class MetadataUtil {
	public static class MetadataInitializer {
		private Serializable initialMetadata;
		public MetadataInitializer(Serializable initialMetadata) {
			this.initialMetadata = initialMetadata;
		}

		public void checkInitialization(File metadataFile) {
			// Only a missing file is initialized, so existing contents are never overwritten; a
			// failed save here throws RuntimeException.
			if (!metadataFile.exists()) {
				if (!MetadataUtil.save(metadataFile, initialMetadata)) {
					throw new RuntimeException("메타데이터 저장 실패");
				}
			}
		}
	}

	public static Object open(File metadataFile, MetadataInitializer mi) {
		mi.checkInitialization(metadataFile);
		try {
			byte[] metadataBytes = FileUtils.readFileToByteArray(metadataFile);
			return ByteUtil.deserialize(metadataBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean save(File metadataFile, Serializable metadata) {
		try {
			byte[] metadataBytes = ByteUtil.serialize(metadata);
			FileUtils.writeByteArrayToFile(metadataFile, metadataBytes);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
