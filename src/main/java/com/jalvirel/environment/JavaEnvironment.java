package com.jalvirel.environment;

import com.jalvirel.base.IInterface;

import java.io.File;

/**
 * Desktop JVM variant, used when android.app.Activity is absent.
 */
final class JavaEnvironment extends Environment {
	
	@Override
	protected void internalInitialize(IInterface iinterface) {
	}
	
	@Override
	protected boolean isStorageMounted() {
		// Storage is always taken as present, so initialize never stops here.
		return true;
	}
	
	@Override
	protected int getHeapSize() {
		// Bytes to MB, for example 1073741824 becomes 1024.
		return (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
	}
	
	@Override
	protected File internalGetRootDir() {
		// Root is the JVM working directory.
		return new File(System.getProperty("user.dir"));
	}

	@Override
	protected void internalScanFile(Path path) {
		/* 자바 환경에서는 미디어 갤러리 등의 MediaScanner 가 없으므로 아무것도 할 필요 없음 */
	}
}
