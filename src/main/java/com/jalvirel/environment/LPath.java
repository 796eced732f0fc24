package com.jalvirel.environment;

import java.io.File;

/**
 * local node의 LFS 공간을 참조하기 위한 Path
 * @see com.jalvirel.environment.Path
 *
 */
public class LPath extends Path {
	/**
	 * 해당 클래스의 직렬화 UUID
	 */
	private static final long serialVersionUID = -7598854017533750672L;

	/**
	 * @param pathTokens path tokens
	 */
	protected LPath(String... pathTokens) {
		super(pathTokens);
	}

	/**
	 * factory method. to create LPath instance
	 * @param pathTokens path tokens
	 * @return the instance of LPath
	 */
	public static LPath createLPath(String... pathTokens) {
		return new LPath(pathTokens);
	}
	
	/**
	 * @return the instance of File
	 */
	public File toFile() {
		// The base comes from the runtime class: LFS for LPath, TEMP for TPath and DFS for DLPath.
		return new File(getAbsolutePath());
	}
	
	/**
	 * @param pathTokens path tokens
	 * @return the instance of Path
	 */
	public static Path create(String... pathTokens) {
		// Hides Path.create(String...), so calls through LPath get an LPath.
		return createLPath(pathTokens);
	}
}
