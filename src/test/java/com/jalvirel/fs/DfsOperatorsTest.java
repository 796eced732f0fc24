/*
 * Exercises the DFS operators on one formatted TestNode that is master of itself, through the
 * node's DaemonContext. Each operator is made by dc.createMsgHandler, started, then waited on with
 * waitForCompletion, which returns its result. Dfs.get(dc) and Lfs.get() offer direct calls. Tests
 * run in name order on the node's shared directories, so later tests find what earlier ones made,
 * such as the made directory from t5 deleted in t6.
 */
package com.jalvirel.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvirel.TestNode;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DLPath;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.environment.TPath;
import com.jalvirel.fs.operator.DAppender;
import com.jalvirel.fs.operator.DDirMaker;
import com.jalvirel.fs.operator.DFormatter;
import com.jalvirel.fs.operator.DLister;
import com.jalvirel.fs.operator.DReader;
import com.jalvirel.fs.operator.DToucher;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.EvenBytesSplitter;
import com.jalvirel.fs.splitter.LineSplitter;
import com.jalvirel.fs.splitter.PrefixedBytesSplitter;
import com.jalvirel.fs.type.DDir;
import com.jalvirel.fs.type.DFile;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.MetadataUtil;
import com.jalvirel.util.benchmark.TransmissionRateMeasurer;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The DFS operators as a JobRunner calls them, on one node that is master of itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DfsOperatorsTest {
	private static TestNode node;
	private static DaemonContext dc;

	@BeforeClass
	public static void startNode() throws Exception {
		node = TestNode.startFormatted("dfs");
		// context sends the etc command, and ContextGrabber, run by the daemon, hands the context
		// back.
		dc = node.context();
	}

	@AfterClass
	public static void stopNode() {
		node.stop();
	}

	/**
	 * Returns what the NameNode holds at dPath, a DFile or a DDir, or null when nothing is there.
	 * list(null) gives the root, whose text is the whole tree.
	 */
	private static DFile list(DPath dPath) {
		DLister dl = (DLister) dc.createMsgHandler(DLister.class);
		dl.start(dPath);
		return (DFile) dl.waitForCompletion();
	}

	private static String read(DPath dPath) {
		return new String(Dfs.get(dc).read(dPath), StandardCharsets.UTF_8);
	}

	/**
	 * data is either an LPath to a local file or a byte array. cls picks the splitter, and slots
	 * sets how many splits are made, as t2's two splits from two slots show.
	 */
	private static void write(Object data, String dName, int replicationFactor, Class<? extends com.jalvirel.fs.splitter.Splitter> cls, int slots) {
		DWriter dw = (DWriter) dc.createMsgHandler(DWriter.class);
		if (data instanceof LPath)
			dw.start((LPath) data, DPath.createDPath(dName), replicationFactor, cls, slots);
		else
			dw.start((byte[]) data, DPath.createDPath(dName), replicationFactor, cls, slots);
		dw.waitForCompletion();
	}

	private static void append(String s, DPath dPath, long mergeLimitLength) {
		DAppender da = (DAppender) dc.createMsgHandler(DAppender.class);
		// The last argument is the char count of s. It equals the byte count only because every
		// caller here passes ASCII.
		da.start(s.getBytes(), dPath, mergeLimitLength, s.length());
		da.waitForCompletion();
	}

	@Test(timeout = 30000)
	public void t1_pathsMapToTheNodeDirectoriesAndLfsWorksThere() {
		// The node's home is the working directory plus the app name given to TestNode, and it
		// holds LFS, DFS and TEMP.
		File home = new File(System.getProperty("user.dir"), "dfs");
		assertEquals(new File(home, "LFS/a"), LPath.createLPath("a").toFile());
		assertEquals(new File(home, "DFS/s"), DLPath.createDLPath("s").toFile());
		assertEquals(new File(home, "TEMP"), TPath.create().toFile().getParentFile());
		assertEquals(new File(home, "DFS/d").getPath(), DPath.createDPath("d").getAbsolutePath());

		LPath a = LPath.createLPath("a"), b = LPath.createLPath("b");
		Lfs.get().write(a, "12".getBytes(), false);
		// The second write appends, so the file reads "1234" before it is copied to b without
		// appending.
		Lfs.get().write(a, "34".getBytes(), true);
		Lfs.get().copy(a, b, false);
		assertEquals("1234", new String(Lfs.get().read(b)));

		// a float cut short by the end of the file is an error, not the bytes of an earlier read
		Lfs.get().write(a, ByteBuffer.allocate(4).putFloat(1.5f).array(), false);
		try (RandomAccessFile raf = new RandomAccessFile(a.toFile(), "r")) {
			assertEquals(1.5f, Lfs.get().readFloat(raf, 0), 0f);
			// From offset 2 only two of the float's four bytes remain, so the read must fail.
			Lfs.get().readFloat(raf, 2);
			fail("read past the end");
		} catch (RuntimeException | IOException e) {
			// Either exception type is accepted, as long as its cause is the EOFException.
			assertTrue(String.valueOf(e), e.getCause() instanceof EOFException);
		}
	}

	@Test(timeout = 30000)
	public void t2_writeListReadAndFormat() {
		DPath dPath = DPath.createDPath("even");
		// 11 bytes in 2 slots give the 2 splits checked below. RF_UNSET leaves the replication
		// factor unset.
		write("hello world".getBytes(), "even", DWriter.RF_UNSET, EvenBytesSplitter.class, 2);
		assertTrue(list(null).toString().contains("FILE : /even"));
		DSplits dSplits = list(dPath).getDSplits();
		assertEquals(2, dSplits.size());
		assertEquals("hello world", read(dPath));

		DSplit second = dSplits.get(1);
		DReader dr = (DReader) dc.createMsgHandler(DReader.class);
		// Only the second split is read, into a local file whose length must equal that split's
		// byteSize.
		dr.start(dPath, second.id, LPath.createLPath("one"));
		dr.waitForCompletion();
		assertEquals(second.byteSize, Lfs.get().read(LPath.createLPath("one")).length);

		DFormatter df = (DFormatter) dc.createMsgHandler(DFormatter.class);
		df.start();
		df.waitForCompletion();
		// After the format, the file is gone from the tree and its split file is gone from the
		// node's DFS folder.
		assertNull(list(dPath));
		assertFalse(DLPath.createDLPath(second.getSplitFileName()).toFile().exists());
	}

	@Test(timeout = 30000)
	public void t3_eachSplitterRoundTrips() {
		// Multi-byte UTF-8 lines must come back byte for byte through each splitter.
		String text = "첫째 줄\nzweite Zeile\n세 번째\n";
		LPath lines = LPath.createLPath("lines.txt");
		Lfs.get().write(lines, text.getBytes(StandardCharsets.UTF_8), false);
		write(lines, "lines", DWriter.RF_UNSET, LineSplitter.class, 2);
		assertEquals(text, read(DPath.createDPath("lines")));
		// "\r\n" is one line end: four lines in two slots of two lines each
		LPath crlfLines = LPath.createLPath("crlf.txt");
		Lfs.get().write(crlfLines, "a\r\nb\r\nc\r\nd\r\n".getBytes(StandardCharsets.UTF_8), false);
		write(crlfLines, "crlf", DWriter.RF_UNSET, LineSplitter.class, 2);
		DSplits crlf = list(DPath.createDPath("crlf")).getDSplits();
		// Each split holds "a\r\nb\r\n": two lines of one letter plus CR LF, 3 bytes each, so 6
		// and 6.
		assertEquals("[6, 6]", "[" + crlf.get(0).byteSize + ", " + crlf.get(1).byteSize + "]");
		// The same file, cut into three even slots, must still read back as the text.
		write(lines, "evenfile", DWriter.RF_UNSET, EvenBytesSplitter.class, 3);
		assertEquals(text, read(DPath.createDPath("evenfile")));

		DWriter dw = (DWriter) dc.createMsgHandler(DWriter.class);
		// startFullReplication takes no splitter or slot count.
		dw.startFullReplication(lines, DPath.createDPath("full"));
		dw.waitForCompletion();
		assertEquals(text, read(DPath.createDPath("full")));

		// Two records, each a four-byte length and then its bytes: 2 then "ab", and 3 then "cde",
		// 13 bytes in all.
		byte[] records = ByteUtil.bytesConcat(ByteUtil.bytesConcat(ByteUtil.intToBytes(2), "ab".getBytes()),
				ByteUtil.bytesConcat(ByteUtil.intToBytes(3), "cde".getBytes()));
		write(records, "prefixed", DWriter.RF_UNSET, PrefixedBytesSplitter.class, 2);
		// Split at record boundaries, the bytes must come back exactly.
		assertArrayEquals(records, Dfs.get(dc).read(DPath.createDPath("prefixed")));
	}

	@Test(timeout = 30000)
	public void t4_appendsFollowTheTouchedSplitAndDeleteLeavesNoMetadata() {
		DPath dPath = DPath.createDPath("dir", "log");
		// touch makes an empty file at dir/log, with a split that the appends below can follow.
		Dfs.get(dc).touch(dPath, DToucher.RF_UNSET);
		append("ab", dPath, 100); // merged into the touched split
		append("cd", dPath, 3); // a new split
		Dfs.get(dc).touch(DPath.createDPath("later"), DToucher.RF_UNSET);
		assertEquals("abcd", read(dPath));
		// split ids follow creation order whichever operator made them
		DSplits dSplits = list(dPath).getDSplits();
		long later = list(DPath.createDPath("later")).getDSplits().get(0).id;
		// Ids must grow across both appends and the touch of later that came after them.
		assertTrue(dSplits.get(0).id < dSplits.get(1).id && dSplits.get(1).id < later);

		Dfs.get(dc).delete(dPath);
		assertNull(list(dPath));
		// The stored split metadata is opened straight from the node's DFS folder, with an empty
		// DSplits as its initializer.
		DSplits stored = (DSplits) MetadataUtil.open(DLPath.createDLPath("PARTIAL_DFS_METADATA").toFile(),
				new MetadataUtil.MetadataInitializer(new DSplits()));
		for (DSplit dSplit : stored)
			assertFalse("left after delete: " + dSplit, dSplit.dPath.equals(dPath));
	}

	@Test(timeout = 30000)
	public void t5_mkdirAndMissingPathsAnswerTheirCallers() {
		// One mkdir makes both made and made/sub.
		assertTrue(Dfs.get(dc).mkdir(DPath.createDPath("made", "sub")));
		assertTrue(list(DPath.createDPath("made")) instanceof DDir);
		DDirMaker ddm = (DDirMaker) dc.createMsgHandler(DDirMaker.class);
		ddm.start(DPath.createDPath("job"));
		// DDirMaker's result is an RpcReturn whose succeeded flag is checked.
		assertTrue(((RpcReturn) ddm.waitForCompletion()).succeeded);

		// A missing path lists as null. A read of it must still complete, because the test's
		// timeout fails it if the reader hangs.
		assertNull(list(DPath.createDPath("missing")));
		DReader dr = (DReader) dc.createMsgHandler(DReader.class);
		dr.start(DPath.createDPath("missing"), LPath.createLPath("x"));
		dr.waitForCompletion();
	}

	@Test(timeout = 30000)
	public void t6_aDirectoryPathLeavesTheNameNodeAnswering() {
		// made still holds sub from t5. After the delete and the append, made must still list as a
		// directory, and both calls must return.
		Dfs.get(dc).delete(DPath.createDPath("made"));
		append("zz", DPath.createDPath("made"), 100);
		assertTrue(list(DPath.createDPath("made")) instanceof DDir);
	}

	@Test(timeout = 30000)
	public void t7_aFactorAboveTheHostCountStillWrites() {
		// A factor of 3 on a node that is the only host: the write must still finish and read
		// back.
		write("rf".getBytes(), "rf", 3, EvenBytesSplitter.class, 1);
		assertEquals("rf", read(DPath.createDPath("rf")));
		DAppender da = (DAppender) dc.createMsgHandler(DAppender.class);
		// An append with a factor above one must also finish and read back.
		da.start("+2".getBytes(), DPath.createDPath("rf2"), 2, 100, 2);
		da.waitForCompletion();
		assertEquals("+2", read(DPath.createDPath("rf2")));
	}

	@Test(timeout = 30000)
	public void t8_transmissionRateIsMeasured() {
		TransmissionRateMeasurer trm = (TransmissionRateMeasurer) dc.createMsgHandler(TransmissionRateMeasurer.class);
		// One MiB of zeros is sent, and the result only has to be non-null.
		trm.start(new byte[1 << 20]);
		assertNotNull(trm.waitForCompletion());
	}

	@Test(timeout = 30000)
	public void t9_aSplitWhoseFileIsGoneIsAFailedReadAndTheDataNodeGoesOn() {
		write("gone".getBytes(), "gone", DWriter.RF_UNSET, EvenBytesSplitter.class, 1);
		DSplit gone = list(DPath.createDPath("gone")).getDSplits().get(0);
		// Deleting the split's file on disk leaves the metadata pointing at a file that is gone.
		assertTrue(DLPath.createDLPath(gone.getSplitFileName()).toFile().delete());
		DReader dr = (DReader) dc.createMsgHandler(DReader.class);
		dr.start(DPath.createDPath("gone"), LPath.createLPath("gone"));
		dr.waitForCompletion();
		// The failed read leaves no local file behind.
		assertFalse(Lfs.get().exists(LPath.createLPath("gone")));

		// A new write and read afterwards show the DataNode still serves.
		write("kept".getBytes(), "kept", DWriter.RF_UNSET, EvenBytesSplitter.class, 1);
		assertEquals("kept", read(DPath.createDPath("kept")));
	}
}
