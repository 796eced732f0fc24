/*
 * Local-disk implementation of the FileSystem operations, keyed by LPath, with no state of its
 * own, so every instance from get() behaves the same. Whole-file reads and writes go through
 * commons-io. Positioned reads go through a caller-supplied RandomAccessFile: each one seeks to
 * the offset, then fills a buffer of exactly the requested size. Removal walks directories
 * depth-first, and copy streams one file into another in 1024-byte chunks. Failures are handled in
 * three ways: reads rethrow IOException as RuntimeException, write reports it by returning false,
 * and touch and copy only print it and return normally.
 */
package com.jalvirel.fs;

import com.jalvirel.environment.LPath;
import com.jalvirel.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.FileUtils;

/**
 * Local-disk file system: each LPath is turned into a java.io.File on every call, so nothing is
 * cached between calls.
 */
public class Lfs extends FileSystem<LPath> {
    private Lfs() {
        // do nothing
    }

    /**
     * A new instance is created on every call; having no fields, any two instances are
     * interchangeable.
     */
    public static Lfs get() {
        return new Lfs();
    }

    @Override
    public boolean exists(LPath lPath) {
        File file = lPath.toFile();
        return file.exists();
    }

    @Override
    public void delete(LPath lPath) {
        File file = lPath.toFile();
        delete(file);
    }

    /**
     * Children are removed before the directory itself, because File.delete fails on a directory
     * that still has entries; a plain file skips the loop and is deleted directly.
     */
    private void delete(File root) {
        if (root.isDirectory()) {
            for (File file : root.listFiles()) {
                delete(file);
            }
        }

        root.delete();
    }

    @Override
    public byte[] read(LPath lPath) {
        File file = lPath.toFile();
        try {
            // The entire file is loaded into one array, so memory use equals file size; a missing
            // or unreadable file surfaces as RuntimeException.
            return FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean write(LPath lPath, byte[] data, boolean append) {
        File file = lPath.toFile();
        try {
            // With append true the bytes go after the existing content, otherwise the file is
            // replaced; commons-io also creates missing parent directories.
            FileUtils.writeByteArrayToFile(file, data, append);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills all of buffer starting at offset. Any I/O error, including end of file before the
     * buffer is full, is rethrown as RuntimeException, as the other RandomAccessFile reads do.
     */
    @Override
    public void read(RandomAccessFile raf, byte[] buffer, int offset) {
        try {
            // The offset is an int, so only positions up to Integer.MAX_VALUE can be reached
            // through these read methods.
            raf.seek(offset);
            raf.readFully(buffer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public float readFloat(RandomAccessFile raf, int offset) {
        try {
            byte[] fourBytesBuffer = new byte[4];
            raf.seek(offset);
            raf.readFully(fourBytesBuffer);
            return ByteUtil.bytesToFloat(fourBytesBuffer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public float[] readFloats(RandomAccessFile raf, int offset, int length) {
        try {
            // length counts floats, not bytes: length 3 reads 12 bytes starting at offset before
            // ByteUtil converts them.
            byte[] buffer = new byte[length * 4];
            raf.seek(offset);
            raf.readFully(buffer);
            return ByteUtil.bytesToFloats(buffer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] read(RandomAccessFile raf, int offset, int length) {
        try {
            // A length of 0 still seeks and returns an empty array.
            byte[] buffer = new byte[length];
            raf.seek(offset);
            raf.readFully(buffer);
            return buffer;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void touch(LPath lPath) {
        File file = lPath.toFile();
        try {
            // createNewFile leaves an existing file and its content untouched and just returns
            // false, which is ignored here.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean mkdir(LPath lPath) {
        File dir = lPath.toFile();
        // Only the last path component is created, so a missing parent makes this return false.
        return dir.mkdir();
    }

    @Override
    public void rmdir(LPath lPath) {
        File dir = lPath.toFile();
        // Shares the recursive delete, so a non-empty directory is removed together with
        // everything under it.
        delete(dir);
    }

    @Override
    public void copy(LPath srcLPath, LPath dstLPath, boolean append) {
        File srcFile = srcLPath.toFile();
        File dstFile = dstLPath.toFile();

        BufferedInputStream srcBis = null;
        BufferedOutputStream dstBos = null;

        try {
            srcBis = new BufferedInputStream(new FileInputStream(srcFile));
            // append true opens the destination so the source bytes are added after its current
            // content rather than replacing it.
            dstBos = new BufferedOutputStream(new FileOutputStream(dstFile, append));
            byte[] buffer = new byte[1024];
            int bytesRead = 0;

            // read returns -1 at end of stream, which ends the loop; a full 1024-byte buffer is
            // written as one block.
            while ((bytesRead = srcBis.read(buffer)) > 0) {
                dstBos.write(buffer, 0, bytesRead);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed even when opening or copying failed; the output is flushed
            // first so buffered bytes reach the file.
            if (srcBis != null) {
                try { srcBis.close(); } catch (IOException e) { e.printStackTrace(); }
            }

            if (dstBos != null) {
                try { dstBos.flush(); dstBos.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
    }
}
