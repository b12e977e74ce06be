/*
 * Checks that FileBackedInputStream rereads its source after mark and reset, both when it stays in
 * memory and after it moves past a size limit into a temporary file. The tests also check that
 * close deletes that file and that skip or reset without a mark throw IOException.
 */
package com.jalralor.ocean.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class FileBackedInputStreamTest {

    /**
     * Seeding with the size makes the same size yield the same bytes on every run;
     * StorageSystemBackedContentTest imports this helper too.
     */
    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /** Reads to the end in 1024-byte reads. */
    static byte[] readToEnd(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        // Stops on -1 at the end of the stream, and also on a 0-byte read.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    @Test
    void smallStreamStaysInMemoryAndRereadsAfterReset() throws IOException {
        byte[] data = bytes(100);
        FileBackedInputStream in = new FileBackedInputStream(new ByteArrayInputStream(data));
        // The read limit of 1 does not restrict reset: all 100 bytes read after the mark are
        // replayed.
        in.mark(1);
        assertArrayEquals(data, readToEnd(in));
        in.reset();
        assertArrayEquals(data, readToEnd(in));
        // 100 bytes under the default limit leave no backing file.
        assertNull(in.getBackingFile());
    }

    @Test
    void streamPastTheLimitSwitchesToTempFileAndRereadsAfterReset() throws IOException {
        byte[] data = bytes(5000);
        // With a 2000-byte limit, 5000 bytes force the move into a temporary file.
        FileBackedInputStream in = new FileBackedInputStream(new ByteArrayInputStream(data), 2000);
        in.mark(1);
        assertArrayEquals(data, readToEnd(in));
        File backingFile = in.getBackingFile();
        assertNotNull(backingFile);
        in.reset();
        assertArrayEquals(data, readToEnd(in));
        in.close();
        // Closing must delete the temporary file.
        assertFalse(backingFile.exists());
    }

    @Test
    void resetReturnsToTheMarkInMemoryAndAcrossTheSwitch() throws IOException {
        byte[] data = bytes(3000);
        // 3000 bytes under a 4000-byte limit stay in memory.
        FileBackedInputStream in = new FileBackedInputStream(new ByteArrayInputStream(data), 4000);
        in.mark(1);
        readToEnd(in);
        in.reset();
        assertArrayEquals(data, readToEnd(in));

        data = bytes(5000);
        in = new FileBackedInputStream(new ByteArrayInputStream(data), 2000);
        // Reading 100 bytes before marking means reset returns to offset 100, not 0, although the
        // 2000-byte switch falls between mark and reset.
        in.read(new byte[100]);
        in.mark(1);
        byte[] rest = Arrays.copyOfRange(data, 100, data.length);
        assertArrayEquals(rest, readToEnd(in));
        in.reset();
        assertArrayEquals(rest, readToEnd(in));
        in.close();
    }

    @Test
    void longReadsPastTheLimitKeepTheStreamWhole() throws IOException {
        byte[] data = bytes(20000);
        FileBackedInputStream in = new FileBackedInputStream(new ByteArrayInputStream(data), 2000);
        // readAllBytes reads in large chunks that cross the limit inside a single call, and no
        // byte may be lost.
        assertArrayEquals(data, in.readAllBytes());
        in.close();
    }

    @Test
    void skipAndResetWithoutMarkAreRefused() {
        FileBackedInputStream in = new FileBackedInputStream(new ByteArrayInputStream(bytes(10)));
        // Without a prior mark, both calls must fail.
        assertThrows(IOException.class, () -> in.skip(1));
        assertThrows(IOException.class, in::reset);
    }
}
