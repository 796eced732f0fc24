package com.jalvirel.environment;

/**
 * local node 의 Temp 공간을 참조를 위한 Path
 * @see com.jalvirel.environment.Path
 *
 */
public class TPath extends LPath {
	/**
	 * 해당 클래스의 직렬화 UUID
	 */
	private static final long serialVersionUID = 3908903687545385341L;

	/**
	 * @param pathTokens path token
	 */
	protected TPath(String... pathTokens) {
		super(pathTokens);
	}
	
	/**
	 * factory method. to create TPath instance
	 * @return the TPath instance
	 */
	public static TPath create() {
		// One token under TEMP_DIR_PATH: nanoTime, then a value from 0 to 99, for example
		// 123456789_42.
		long nanoTime = System.nanoTime();
		int randValue = (int) (Math.random() * 100);
		return new TPath(nanoTime + "_" + randValue);
	}

	/**
	 * @return the TEMP directory itself
	 */
	public static TPath createTempDir() {
		return new TPath();
	}
}
