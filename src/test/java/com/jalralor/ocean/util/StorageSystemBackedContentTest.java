/*
 * Starts one E3Server on a free loopback port for all tests, requiring Basic credentials "me" and
 * "secret", and points StorageSystemE3 clients at its "/bucket" path. The tests check saving,
 * content naming, stored metadata, reading back, replacing content, recovery files, and how a
 * missing name and wrong credentials are each reported.
 */
package com.jalralor.ocean.util;

import static com.jalralor.ocean.util.FileBackedInputStreamTest.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import e3.E3Server;

class StorageSystemBackedContentTest {

    static E3Server server;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which store() reads back from getPort().
        server = new E3Server(0, "me", "secret");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static StorageSystemE3 store(String pass) {
        // A wrong pass makes the server answer 401 to every request.
        return new StorageSystemE3("http://localhost:" + server.getPort() + "/bucket", "me", pass);
    }

    @Test
    void storesContentAndReadsItBackThroughTheRedirect() throws IOException {
        byte[] data = bytes(3000);
        Properties metaData = new Properties();
        metaData.setProperty("owner", "me");
        // A one-element array lets the anonymous subclass record the close call.
        boolean[] closed = {false};
        InputStream source = new ByteArrayInputStream(data) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        StorageSystemBackedContent content = StorageSystemBackedContent.createContentFromInputStream(
                store("secret"), "report.pdf", metaData, source, "docs");
        content.saveToStore();
        // saveToStore must close the source stream it was given.
        assertTrue(closed[0]);
        String name = content.getContentName();
        // The name is the "docs/" prefix, a possibly negative integer, and the extension taken
        // from "report.pdf".
        assertTrue(name.matches("docs/-?\\d+\\.pdf"), name);
        assertArrayEquals(data, server.getContent("/bucket/" + name));
        Map<String, String> stored = server.getMetaData("/bucket/" + name);
        assertEquals("me", stored.get("owner"));
        // The original file name is stored under REF_FILE_NAME_KEY beside the caller's metadata.
        assertEquals("report.pdf", stored.get(StorageSystemBackedContent.REF_FILE_NAME_KEY));

        // A second save of content already stored must not fail, and reading still works through
        // the server's 302 redirect.
        content.saveToStore();
        assertArrayEquals(data, content.getInputStream().readAllBytes());

        // Refers to content already in the store by name, with no local data; saving it must still
        // succeed.
        StorageSystemBackedContent fromStore = StorageSystemBackedContent.createContentFromStore(
                store("secret"), "report.pdf", null, name);
        fromStore.saveToStore();
        assertArrayEquals(data, fromStore.getInputStream().readAllBytes());

        byte[] replacement = bytes(10);
        // Saving with a new stream replaces the stored bytes under the same name.
        fromStore.saveToStore(new ByteArrayInputStream(replacement));
        assertArrayEquals(replacement, server.getContent("/bucket/" + name));
    }

    @Test
    void failedSaveWritesARecoveryFileThatIsStoredLater(@TempDir File dir) throws IOException {
        byte[] data = bytes(3000);
        StorageSystemBackedContent content = StorageSystemBackedContent.createContentFromInputStream(
                store("wrong"), "report.pdf", null, new ByteArrayInputStream(data), "docs");
        // The 401 becomes an IOException, yet the content name stays assigned.
        assertThrows(IOException.class, content::saveToStore);
        String name = content.getContentName();
        // The recovery file name is the content name with "/" written as "+", placed in the given
        // directory.
        File recoveryFile = content.saveRevoveryFile(dir.getPath());
        assertEquals(name, content.getContentName());
        assertTrue(recoveryFile.getName().matches("docs\\+-?\\d+\\.pdf"), recoveryFile.getName());
        assertEquals(dir, recoveryFile.getParentFile());
        assertArrayEquals(data, Files.readAllBytes(recoveryFile.toPath()));

        // Recreates content from the recovery file alone, and it must return the original content
        // name.
        StorageSystemBackedContent recovered = StorageSystemBackedContent.createContentFromRecoveryFile(
                store("secret"), "report.pdf", null, recoveryFile);
        assertEquals(name, recovered.getContentName());
        recovered.saveToStore();
        assertArrayEquals(data, server.getContent("/bucket/" + name));

        StorageSystemBackedContent fromStore = StorageSystemBackedContent.createContentFromStore(
                store("secret"), "report.pdf", null, recovered.getContentName());
        // Content loaded from the store has no local data, so writing a recovery file throws.
        assertThrows(RuntimeException.class, () -> fromStore.saveRevoveryFile(dir.getPath()));
    }

    @Test
    void unknownNamesAreNullAndWrongCredentialsAreRefused() throws IOException {
        // A missing name yields null with good credentials, but an IOException with bad ones.
        assertNull(store("secret").getContent("docs/missing.pdf"));
        assertThrows(IOException.class, () -> store("wrong").getContent("docs/missing.pdf"));
    }
}
