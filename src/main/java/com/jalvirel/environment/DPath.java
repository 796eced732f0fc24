package com.jalvirel.environment;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.fs.operator.DLister;
import com.jalvirel.fs.type.DFile;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;

import java.util.ArrayList;

/**
 * DFS 공간을 참조를 위한 Path
 * @see com.jalvirel.environment.Path
 *
 */
public class DPath extends Path {
	/**
	 * 해당 클래스의 직렬화 UUID
	 */
	private static final long serialVersionUID = 1876455038094992198L;

	/**
	 * @param pathTokens path tokens
	 */
	protected DPath(String... pathTokens) {
		super(pathTokens);
	}

	/**
	 * factory method. to create DPath intance
	 * @param pathTokens path tokens
	 * @return the instance of DPath
	 */
	public static DPath createDPath(String... pathTokens) {
		return new DPath(pathTokens);
	}
	
	/**
	 * 이 Path가 가리키는 file이 저장돼 있는 local node의 DLPath 목록을 리턴한다.
	 * @param daemonContext daemon context
	 * @return DLPaths
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<DLPath> getDLSplitPaths(DaemonContext daemonContext) {
		// 이 Path의 파일 정보 조회
		DLister dl = (DLister) daemonContext.createMsgHandler(DLister.class);
		// Blocks until the lister finishes; the result is assumed to be a DFile.
		dl.start(this);
		
		DFile dFile = (DFile)dl.waitForCompletion();
		
		// split 목록 추출
		DSplits foundDSplits = dFile.getDSplits();
		
		// local node에 있는 split 추출
		foundDSplits = foundDSplits.findDSplitsOf(Environment.EXT_HOST_ADDR);
		
		// 추출된 내용으로 DLPath 생성
		ArrayList<DLPath> dlSplitPaths = new ArrayList<DLPath>();
		// Only splits held by EXT_HOST_ADDR are kept, so it must be set before this call. Each
		// DLPath is a single token, the split file name, under DFS_DIR_PATH.
		for (DSplit foundDSplit : foundDSplits)
			dlSplitPaths.add(DLPath.createDLPath(foundDSplit.getSplitFileName()));
		
		return dlSplitPaths;
	}
	
	/**
	 * @param pathTokens path tokens
	 * @return the instance of Path
	 */
	public static Path create(String... pathTokens) {
		// Hides Path.create(String...), so calls through DPath get a DPath.
		return createDPath(pathTokens);
	}
}
