/*
 * Wraps one named piece of content that is, or will be, held in a StorageSystem. Factories build
 * it from content already stored, from a new input stream buffered through FileBackedInputStream,
 * or from a recovery file on disk. saveToStore pushes the local stream once, guarded by the synced
 * flag. Until then saveRevoveryFile can rewind that stream and copy it to disk for a later retry.
 * getInputStream reads back from the store, never from the local copy.
 */
package com.jalralor.ocean.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

public class StorageSystemBackedContent {
 
    public static final String REF_FILE_NAME_KEY = "REF_FILE_NAME_KEY";

    private StorageSystem storageSystem;
    private String contentName;
    private Properties metaData;

    private StorageSystemBackedContent() {

    }

    public Properties getMetaData()
    {
 
        return metaData;
    }

    private void setMetaData(Properties metaData)
    {
        this.metaData = metaData;
    }

    public String getContentName()
    {
        return contentName;
    }

    private void setContentName(String contentName)
    {
        this.contentName = contentName;
    }

    public StorageSystem getStorageSystem()
    {
        return storageSystem;
    }

    private void setStorageSystem(StorageSystem storageSystem)
    {
        this.storageSystem = storageSystem;
    }

    /**
     * Set once the content is known to be in the store; it turns saveToStore into a no-op and
     * makes saveRevoveryFile throw.
     */
    private boolean contentSyncedInStore = false;

    private FileBackedInputStream localInputStream;

    /**
     * The reference name is written into the caller's own Properties object, or into a new one
     * when null, so the metadata later sent to the store is never null.
     */
    static private StorageSystemBackedContent initHelper(StorageSystem storageSystem, String referenceFileName, Properties metaData)
    {
        if (metaData == null) 
            metaData = new Properties();

        //store reference file name in meta-data
        metaData.put(REF_FILE_NAME_KEY,referenceFileName);

        StorageSystemBackedContent content = new StorageSystemBackedContent();
        content.setStorageSystem(storageSystem);
        content.setMetaData(metaData);

        return content;
    }

    /**
     * Stored content has no local stream, so it is marked synced to keep saveToStore from using
     * the null stream.
     */
    static public StorageSystemBackedContent createContentFromStore(StorageSystem storageSystem, String referenceFileName, Properties metaData, String contentName)
    {
        StorageSystemBackedContent content = initHelper(storageSystem,referenceFileName,metaData);
        content.contentName = contentName;
        content.contentSyncedInStore = true;


        return content;

    }

    static public StorageSystemBackedContent createContentFromInputStream(StorageSystem storageSystem, String referenceFileName, Properties metaData, InputStream inputStream, String contentPrefix)
        throws IOException
    {
        StorageSystemBackedContent content = initHelper(storageSystem,referenceFileName,metaData);

        // The name is the prefix, a slash and a random signed long, plus the reference name's last
        // extension: prefix "docs" with "a.b.pdf" gives something like "docs/-42.pdf". A name
        // whose only dot is at index 0 gets no extension.
        String name = contentPrefix+"/"+UUID.randomUUID().getMostSignificantBits();
        //use the file extension from the reference file name

        if (referenceFileName != null) {
            int endx = referenceFileName.lastIndexOf('.');
            if (endx > 0) {
                String fileExtension = referenceFileName.substring(endx);
                name += fileExtension;
            }
        }

        content.localInputStream = new FileBackedInputStream(inputStream);
        // Records position 0 as the wrapper's mark, so the reset in saveRevoveryFile rewinds to
        // the first byte; the wrapper ignores the limit argument.
        content.localInputStream.mark(1);


        content.setContentName(name);

        return content;

    }

    static public StorageSystemBackedContent createContentFromRecoveryFile(StorageSystem storageSystem, String referenceFileName, Properties metaData, File recoveryFile)
        throws IOException
    {
        StorageSystemBackedContent content = initHelper(storageSystem,referenceFileName,metaData);
        // Reverses the '/' to '+' mapping used when the recovery file was written.
        content.setContentName(recoveryFile.getName().replace('+', '/'));
        content.localInputStream = new FileBackedInputStream( new FileInputStream(recoveryFile));
        
        return content;
    }

    public void saveToStore()
        throws java.io.IOException
    {
        if (contentSyncedInStore) 
            return;

        storageSystem.storeContent(contentName,localInputStream, metaData);
        contentSyncedInStore = true;
        // Closing the wrapper after the upload also deletes its temp file if the stream had
        // spilled to disk.
        localInputStream.close();
    }

    public void saveToStore(InputStream is)
        throws java.io.IOException
    {
        // Clearing the flag forces a fresh upload even if the content was already synced.
        contentSyncedInStore = false;

        if (localInputStream != null) 
            localInputStream.close();

        localInputStream = new FileBackedInputStream(is);

        saveToStore();
    }

    public File saveRevoveryFile( String dirPath)
        throws java.io.IOException
    {
        //safety check
        if (contentSyncedInStore) {
            throw new RuntimeException("Cannot save recovery file for a synced piece of content");
        }

        //rewind stream
        localInputStream.reset();

        //contentName can contain directory structure, we need
        //to replace '/' so it maps to a single file name
        File recoveryFile = new File(dirPath,contentName.replace('/', '+'));
        recoveryFile.getParentFile().mkdirs();
 
        if (recoveryFile.exists()) recoveryFile.delete();

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(recoveryFile));

        byte[] buf = new byte[1024];
        int len;
        // Copies from the mark to the end of the stream; while in memory the wrapper returns at
        // most 1024 bytes per read.
        while ( (len=localInputStream.read(buf)) > 0) {
            bos.write(buf,0,len);
        }

        bos.flush();
        bos.close();

        return recoveryFile;

    }

    public InputStream getInputStream()
        throws java.io.IOException
    {
        // Before saveToStore this returns whatever the store gives for a name it may not hold yet.
        return storageSystem.getContent(contentName);
    
    }

}//StorageSystemBackedContent
