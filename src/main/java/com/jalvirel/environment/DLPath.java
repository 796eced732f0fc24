package com.jalvirel.environment;

/**
 * local node 의 DFS 공간을 참조를 위한 Path, 
 * @see com.jalvirel.environment.Path
 *
 */
public class DLPath extends LPath {
	/**
	 * 해당 클래스의 직렬화 UUID
	 */
	private static final long serialVersionUID = 2897409654993008104L;

	/**
	 * @param pathTokens path tokens
	 */
	protected DLPath(String... pathTokens) {
		// Same tokens as LPath, but getAbsolutePath resolves them under DFS_DIR_PATH, not
		// LFS_DIR_PATH.
		super(pathTokens);
	}

	/**
	 * factory method. to create DLPath instance
	 * @param pathTokens path tokens
	 * @return the instance of DLPath
	 */
	public static DLPath createDLPath(String... pathTokens) {
		return new DLPath(pathTokens);
	}
	
	/**
	 * @param pathTokens path tokens
	 * @return the instance of DLPath
	 */
	public static LPath createLPath(String... pathTokens) {
		// Hides LPath.createLPath: through DLPath it yields a DLPath; through LPath, a plain
		// LPath.
		return createDLPath(pathTokens);
	}
}
