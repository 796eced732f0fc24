package com.jalvirel.environment;

import com.cappuccino.log.Log;
import com.jalvirel.base.IDemoInitializer;
import com.jalvirel.base.IInterface;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * 이 클래스는 디바이스별 환경 차이를 흡수 하기 위한 클래스다.
 * 실행 환경에 맞춰 Android 또는 Java 환경으로 자동 분기된다. 
 * 
 * <p>
 * 인 자로 전달 된 default 디렉토리/LFS(Local File System), 디렉토리/DFS(Distributed File System) 디렉토리들을 생성하고 
 * default system properties 등을 읽어 들여 Environment 를 초기화 하고 설정 된 디렉토리 경로들을 전역변수에 설정한다.
 * 
 * <p>
 * 설정되는 전역변수는 아래와 같다.
 * <ul>
 *		<li>Environment.EXT_HOST_ADDR
 *		<li>Environment.LFS_DIR_PATH
 *		<li>Environment.DFS_DIR_PATH
 *		<li>Environment.TEMP_DIR_PATH
 * </ul>
 *
 */
public abstract class Environment {
	/**
	 *  Cloudlet 실행에 필요한 최소 힙 메모리 크기 (MB) 
	 */
	public final static int MB_HEAP_LIMIT = 100;
	
	/**
	 * Fixed once when the class loads; every static entry point delegates to it.
	 */
	private static Environment environment;

	static {
		// Android is detected only by whether android.app.Activity exists on the classpath.
		try {
			Class.forName("android.app.Activity");
			environment = new AndroidEnvironment();
		} catch (java.lang.ClassNotFoundException e) {
			environment = new JavaEnvironment();
		}
	}

	/** 
	 * 이 노드의 주소를 저장하는 변수, local node에 있는 split을 찾는 데 사용함
	 */
	public static String EXT_HOST_ADDR = "";
	
	private final static String LFS_DIR_NAME = "LFS";
	
	private final static String TEMP_DIR_NAME = "TEMP";
	
	private final static String DFS_DIR_NAME = "DFS";
	
	/**
	 * These stay null until initialize succeeds, and until then Path.getAbsolutePath returns only
	 * the relative path.
	 */
	static Path LFS_DIR_PATH;
	
	static Path TEMP_DIR_PATH;
	
	static Path DFS_DIR_PATH;
	
	static String OS_NAME;
	
	static {
		EXT_HOST_ADDR = "";
		// Used by Path.toPathTokens, which initialize reaches through Path.create(File).
		OS_NAME = System.getProperty("os.name");
	}
	
	/**
	 * Cloudlet이 사용할 로컬 파일 시스템(LFS)과 분산 파일 시스템(DFS)의 경로를 초기화한다.
	 * @param iinterface Cloudlet 초기화에 필요한 모듈을 제공하는 객체
	 * @param defaultDirName Cloudlet이 사용할 디렉토리 이름
	 * @param demoInitializer 모듈 등록을 도와주는 객체
	 * @return 초기화 성공여부
	 */
	public static boolean initialize(IInterface iinterface, String defaultDirName, IDemoInitializer demoInitializer) {
		// Null name and missing storage are checked before any directory is made.
		if (defaultDirName == null) {
			Log.e("기본 디렉토리 이름 세팅 안됨");
			return false;
		}

		if (environment.isStorageMounted() == false) {
			Log.e("Storage 가 없음");
			return false;
		}

		File defaultDir = environment.getDefaultDir(defaultDirName);
		/* rootDir/defaultDirName */
		try {
			FileUtils.forceMkdir(defaultDir);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(defaultDirName + " 디렉토리 초기화 실패");
			return false;
		}
		
		File lfsDir = new File(defaultDir, LFS_DIR_NAME);
		// A plain Path holds the absolute tokens, for example /home/u/app/LFS as [home, u, app,
		// LFS]. Subclasses prepend its string.
		LFS_DIR_PATH = Path.create(lfsDir);
		try {
			FileUtils.forceMkdir(lfsDir);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(LFS_DIR_NAME + " 디렉토리 초기화 실패");
			return false;
		}

		File tempDir = new File(defaultDir, TEMP_DIR_NAME);
		// TEMP is emptied on every initialize. A failed delete is only printed, and forceMkdir
		// then accepts the existing directory.
		try {
			if (tempDir.exists())
				FileUtils.forceDelete(tempDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		/* defaultDir/TEMP */
		TEMP_DIR_PATH = Path.create(tempDir);
		try {
			FileUtils.forceMkdir(tempDir);			
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TEMP_DIR_PATH + " 디렉토리 초기화 실패");
			return false;
		}
		
		File dfsDir = new File(defaultDir, DFS_DIR_NAME);
		DFS_DIR_PATH = Path.create(dfsDir);
		try {
			FileUtils.forceMkdir(dfsDir);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(DFS_DIR_NAME + " 디렉토리 초기화 실패");
			return false;
		}

		/* 환경별 초기화 */
		environment.internalInitialize(iinterface);
		
		/* 환경초기화 완료 항목 출력 */
		Log.i("디렉토리 초기화 완료");
		
		/* HEAP Memory 체크 */
		int heapSize = environment.getHeapSize();
		// Runs after the directories and internalInitialize, so a false result here leaves them in
		// place. Heap is in MB: a JVM given -Xmx1024m reports about 1024.
		if (heapSize < MB_HEAP_LIMIT) {
			Log.e("Cloudlet 힙메모리 조건 불만족 : " + heapSize);
			Log.e("JVM 이라면 다음 인자 사용해 보기 : -Xmx1024m");
			return false;
		}
		
		/* 조건사항 검사해서 실행가능 여부 출력 */
		Log.i("Cloudlet 하드웨어 조건 검사 완료");
		
		/* IDemoInitializer 실행함 */
		demoInitializer.initialize(iinterface);
		Log.i("IDemoInitializer 초기화 완료");

		return true;
	}
	
	/**
	 * 구현클래스에서 IInterface 객체를 이용해 초기화 코드를 실행하기 위한 콜백메쏘드
	 * @param iinterface IInterface
	 */
	protected abstract void internalInitialize(IInterface iinterface);
	
	/**
	 * @return true/false
	 */
	protected abstract boolean isStorageMounted();
	
	/**
	 * @return heap size
	 */
	protected abstract int getHeapSize();
	
	/**
	 * @param defaultDirName defaultDirName
	 * @return 기본 디렉토리 리턴, Android 에서는 sdcard를 리턴함
	 */
	protected File getDefaultDir(String defaultDirName) {
		// Default layout is rootDir/defaultDirName.
		File rootDir = getRootDir();
		return new File(rootDir, defaultDirName);
	}
	
	/**
	 * @return root directory
	 */
	public static File getRootDir() {
		return environment.internalGetRootDir();
	}
	
	/**
	 * @return root directory
	 */
	protected abstract File internalGetRootDir();

	/**
	 * MediaScanner 에게 파일 추가 이벤트를 알린다.
	 * @param path path to be added
	 */
	public static void scanFile(Path path) {
		// Delegates to the platform; on plain Java this does nothing.
		environment.internalScanFile(path);
	}
	
	protected abstract void internalScanFile(Path path);
	
	
}
