package com.jalvirel.environment;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * 간단하고 상대적인 경로표현 방법
 *
 */
public class Path implements Serializable {
	/**
	 * 해당 클래스의 직렬화 UUID
	 */
	private static final long serialVersionUID = 2876870586040703805L;
	
	/**
	 * Tokens hold no separators; toPathString puts one before each token.
	 */
	protected ArrayList<String> pathTokens;
	
	{ pathTokens = new ArrayList<String>(); }
	
	/**
	 * @param file file
	 */
	protected Path(File file) {
		// Drops the first split element, the empty string before the leading slash on Unix.
		String strPath = file.getAbsolutePath();
		String[] pathTokens = Path.toPathTokens(strPath);
		this.pathTokens.addAll(Arrays.asList(pathTokens));
	}
	
	/**
	 * @param file file
	 * @return Path instance
	 */
	public static Path create(File file) {
		return new Path(file);
	}
	
	/**
	 * @param pathTokens pathTokens
	 */
	protected Path(String... pathTokens) {
		this.pathTokens.addAll(Arrays.asList(pathTokens));
	}

	/**
	 * @param pathTokens pathTokens
	 * @return Path instance
	 */
	public static Path create(String... pathTokens) {
		return new Path(pathTokens);
	}
	
	/**
	 * @param pathToken pathToken
	 * @return これ. (method chain)
	 */
	public Path add(String pathToken) {
		this.pathTokens.add(pathToken);
		return this;
	}
	
	/**
	 * @return the absolute path
	 */
	public String getAbsolutePath() {
		Path prefixPath = null;
		// DLPath and TPath extend LPath, so they must be tested before LPath. A null prefix, from
		// a plain Path or before initialize, leaves only the relative string. Example: LFS base
		// /home/u/app/LFS and LPath [a, b] give /home/u/app/LFS/a/b.
		if (this instanceof DPath) {
			prefixPath = Environment.DFS_DIR_PATH;			
		} else if (this instanceof DLPath) {
			prefixPath = Environment.DFS_DIR_PATH;
		} else if (this instanceof TPath) {
			prefixPath = Environment.TEMP_DIR_PATH;			
		} else if (this instanceof LPath) {
			prefixPath = Environment.LFS_DIR_PATH;			
		}
		
		return (prefixPath == null) ?
				getRelativePath() :
				prefixPath.getAbsolutePath() + getRelativePath();
	}
	
	/**
	 * @return the relative path
	 */
	public String getRelativePath() {
		return toPathString(pathTokens);
	}
	
	/**
	 * @return the file name
	 */
	public String getFileName() {
		// The list must not be empty, or get throws IndexOutOfBoundsException.
		return pathTokens.get(pathTokens.size() - 1);
	}
	
	@Override
	public Path clone() {
		Path that = null;
		// Same subclass-first order, so the copy keeps the runtime type and therefore the same
		// base directory.
		if (this instanceof DPath) {
			that = new DPath();
		} else if (this instanceof DLPath) {
			that = new DLPath();
		} else if (this instanceof TPath) {
			that = new TPath();
		} else if (this instanceof LPath) {
			that = new LPath();
		} else {
			that = new Path();
		}
		that.pathTokens.addAll(this.pathTokens);
		return that;
	}
	
	/**
	 * @param pathTokens pathTokens
	 * @return path string of the tokens, each preceded by the file separator
	 */
	public static String toPathString(ArrayList<String> pathTokens) {
		// An empty list gives ""; any null token throws IllegalArgumentException.
		String strPath = "";
		for (String pathToken : pathTokens) {
			if (pathToken == null)
				throw new IllegalArgumentException();
			strPath += File.separator + pathToken;			
		}
		return strPath;
	}
	
	/**
	 * @param strPath fully qualified file path
	 * @return the path tokens without root path
	 */
	public static String[] toPathTokens(String strPath) {
		String[] pathTokens;
		// On Windows the backslash is a regex escape, so it is doubled to match one backslash. The
		// first element, the drive or the empty Unix root, is dropped: C:\a\b gives [a, b].
		if (Environment.OS_NAME.toLowerCase(Locale.US).startsWith("win"))
			pathTokens = strPath.split(File.separator + File.separator);
		else
			pathTokens = strPath.split(File.separator);

		String[] retPathTokens = new String[pathTokens.length - 1];
		System.arraycopy(pathTokens, 1, retPathTokens, 0, retPathTokens.length);
		return retPathTokens;
	}

	@Override
	public boolean equals(Object o) {
		// Compares tokens only, so a DPath and an LPath with the same tokens are equal; o must be
		// a Path.
		Path that = (Path) o;

		if (this.pathTokens.size() != that.pathTokens.size())
			return false;
		
		for (int i = 0; i < this.pathTokens.size(); i++) {
			if (this.pathTokens.get(i).equals(
					that.pathTokens.get(i)) == false)
				return false;
		}
		
		return true;
	}

	@Override
	public String toString() {
		// The result depends on Environment having been initialized.
		return getAbsolutePath();
	}
	
}
