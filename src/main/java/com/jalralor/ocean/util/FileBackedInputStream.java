package com.jalralor.ocean.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that is read from memory up to a size limit, then transparently copied to a temp
 * file so that mark and reset keep working on large content.
 */
public class FileBackedInputStream extends InputStream
{
    public final static int DEFAULT_MEMORY_BUFFER_SIZE = 5 * 1024 * 1024;

    private InputStream currentInputStream = null;

    long totalRead = 0;
    long markPos = -1;

    File backingFile = null;
    private int maxMemoryBufferSize;

    //once the in-memory limit is reached, rewind and copy the whole stream
    //into a temp file, then continue reading from the file
    private void checkAndCrossTheStreams()
        throws IOException
    {
        // Runs before every read, and the switch to the file happens at most once because
        // backingFile stays set afterwards.
        if (totalRead >= getMaxMemoryBufferSize() && backingFile == null) {
            // Rewinds to the mark set in the constructor, so the temp file receives the stream
            // from its first byte, including what was already read.
            currentInputStream.reset();
            backingFile = File.createTempFile("FBIS",null);
            FileOutputStream fos = new FileOutputStream(backingFile);

            byte[] buf = new byte[1024];
            int len;
            while ( (len=currentInputStream.read(buf)) > 0) {
                fos.write(buf,0,len);
            }

            fos.flush();
            fos.close();

            FileInputStream fis = new FileInputStream(backingFile);
            System.out.println("Switching stream to file backed using temp file: "+backingFile.getAbsolutePath());
            // Positions the file stream at the same offset the caller had reached, so the switch
            // is invisible to the reader.
            fis.skip(totalRead);
            currentInputStream = fis;
        }


    }

    public File getBackingFile()
    {
        return backingFile;
    }

    public int getMaxMemoryBufferSize()
    {
        return maxMemoryBufferSize;
    }

    public FileBackedInputStream(InputStream inStream) {
        this(inStream,DEFAULT_MEMORY_BUFFER_SIZE);
    }

    public FileBackedInputStream(InputStream inStream, int maxMemoryBufferSize) {
        this.currentInputStream = new BufferedInputStream(inStream, 1024);
        this.maxMemoryBufferSize = maxMemoryBufferSize;
        // The mark covers the memory limit plus one 1024-byte buffer and one byte. This keeps the
        // mark valid for a read that runs past the limit before the next check.
        this.currentInputStream.mark(getMaxMemoryBufferSize()+1024+1);
    }

    public int read()
        throws IOException 
    {

        checkAndCrossTheStreams();
        totalRead++;
        return currentInputStream.read();
    }

    public int read(byte[] b, int off, int len) 
        throws IOException 
    {
        checkAndCrossTheStreams();
        // In memory, reads stay within the constructor's mark limit.
        if (backingFile == null) len = Math.min(len, 1024);

        int read = currentInputStream.read(b, off, len);
        totalRead += read;
        return read;
    }

    public int read(byte[] b)
        throws IOException


    {
        return read(b, 0, b.length);
    }

    /**
     * In memory this rewinds to the constructor's mark at byte 0 and skips to markPos. On file this
     * reopens the temp file and skips to markPos.
     */
    public void reset()
        throws IOException
    {
        // The mark is only recorded through mark(), so reset() without a prior mark() is rejected.
        if (markPos < 0) {
            throw new IOException("mark never called");
        }

        if (currentInputStream instanceof FileInputStream) {
            currentInputStream.close();
            currentInputStream = new FileInputStream(backingFile);
            if (markPos > 0) {
                currentInputStream.skip(markPos);
            }
        } else {
            currentInputStream.reset();
            for (long n = markPos; n > 0; ) n -= currentInputStream.skip(n);
        }
        totalRead = markPos;
    }

    public void close()
        throws IOException
    {
        // The temp file is deleted in finally, so it is removed even when closing the stream
        // throws.
        try {
            currentInputStream.close();
        } finally {
            if (backingFile != null)
                backingFile.delete();
        }
    }

    public int available()
        throws IOException
    {
        return currentInputStream.available();

    }

    public void mark(int readlimit)
    {
        // The position is recorded in bytes read through this wrapper. This is what reset skips
        // to; the buffered stream keeps the constructor's mark at byte 0.
        markPos = totalRead;

    }


    public boolean markSupported()
    {
        return true;
    }

    /**
     * Skipping would bypass totalRead, which the file switch and reset depend on.
     */
    @Override
    public long skip(long n) throws IOException {
        throw new IOException("skip not supported, but reset is");
    }
}
