/*
 * Stores this node's share of the DFS: split files under the DL path through Lfs, and a metadata
 * file listing the DSplits held here. Each r-method opens the metadata, changes it, saves it back
 * and wraps the outcome in an RpcReturn. Any failed step becomes a failure carrying a message.
 * List and write first run updateIntegrity, which opens, updates and saves the metadata on its own
 * before the main step.
 */
package com.jalvirel.fs;

import com.jalvirel.environment.DLPath;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.MetadataUtil;

import java.io.File;

public class DataNodeHelper {
	
	private static final String PARTIAL_DFS_METADATA_FILE_NAME = "PARTIAL_DFS_METADATA";

	/**
	 * Passed to every MetadataUtil.open call, with an empty DSplits as its initial value.
	 */
	private MetadataUtil.MetadataInitializer mi = new MetadataUtil.MetadataInitializer(new DSplits());
	private File metadataFile = DLPath.createDLPath(PARTIAL_DFS_METADATA_FILE_NAME).toFile();
	
	RpcReturn rList() {
		// 정합성 및 신선도 업데이트
		if (!updateIntegrity()) {
			return RpcReturn.failure("updateIntegrity 실패");
		}
		
		// 현재 노드가 저장하고 있는 부분 DFS 정보를 반환
		DSplits dSplits = (DSplits) MetadataUtil.open(metadataFile, mi);
		if (dSplits == null) {
			return RpcReturn.failure("메타데이터 열기 실패");
		}
		
		return RpcReturn.success(dSplits);
	}
	
	RpcReturn rDelete(DSplit queryDSplit) {
		// The split file is removed before the metadata is opened, so a failed open or save leaves
		// the entry listed without its file.
		Lfs.get().delete(DLPath.createDLPath(queryDSplit.getSplitFileName()));
		DSplits dSplits = (DSplits) MetadataUtil.open(metadataFile, mi);
		if (dSplits == null) {
			return RpcReturn.failure("메타데이터 열기 실패");
		}
		dSplits.delete(queryDSplit);
		if (!MetadataUtil.save(metadataFile, dSplits)) {
			return RpcReturn.failure("메타데이터 저장 실패");
		}
		return RpcReturn.success(queryDSplit.dPath);
	}

	RpcReturn rRead(DSplit queryDSplit) {
		DSplits dSplits = (DSplits) MetadataUtil.open(metadataFile, mi);
		if (dSplits == null) {
			return RpcReturn.failure("메타데이터 열기 실패");
		}
		// A split that the metadata does not list is refused before its file is read.
		if (!dSplits.containsReplicationOf(queryDSplit)) {
			return RpcReturn.failure("읽기 요청 DSplit 존재하지 않음 : " + queryDSplit);
		}
		
		byte[] splitData = null;
		try {
			splitData = Lfs.get().read(DLPath.createDLPath(queryDSplit.getSplitFileName()));
		} catch (RuntimeException e) {
			// Lfs.read throws when the file is missing or unreadable: a failed read, answered below
		}
		if (splitData == null) {
			return RpcReturn.failure("부분 파일 읽기 실패");
		}
		return RpcReturn.success(splitData);
	}
	
	RpcReturn rWrite(DSplit queryDSplit, byte[] splitData, boolean isAppend) {
		// 정합성 및 신선도 업데이트
		if (!updateIntegrity()) {
			return RpcReturn.failure("updateIntegrity 실패");
		}
		
		// The bytes go to disk before the metadata is touched, so a metadata failure leaves them
		// written but unlisted.
		if (!Lfs.get().write(DLPath.createDLPath(queryDSplit.getSplitFileName()), splitData, isAppend)) {
			return RpcReturn.failure("부분 파일 쓰기 실패");
		}
		DSplits dSplits = (DSplits) MetadataUtil.open(metadataFile, mi);
		if (dSplits == null) {
			return RpcReturn.failure("메타데이터 열기 실패");
		}
		// An append keeps the split's id, so its entry is replaced rather than added twice.
		dSplits.merge(queryDSplit);
		if (!MetadataUtil.save(metadataFile, dSplits)) {
			return RpcReturn.failure("메타데이터 저장 실패");
		}
		return RpcReturn.success(queryDSplit);
	}

	RpcReturn rFormat() {
		// Formatting drops the whole DL directory and recreates it empty; only the recreation's
		// result is checked.
		Lfs.get().rmdir(DLPath.createDLPath());
		if (!Lfs.get().mkdir(DLPath.createDLPath())) {
			return RpcReturn.failure("분산 작업 디렉토리 재생성 실패");
		}
		return RpcReturn.success();
	}
	
	private boolean updateIntegrity() {
		DSplits dSplits = (DSplits) MetadataUtil.open(metadataFile, mi);
		if (dSplits == null) {
			return false;
		}
		dSplits.updateIntegrity();
		if (!MetadataUtil.save(metadataFile, dSplits)) {
			return false;
		}
		return true;
	}

	
}
