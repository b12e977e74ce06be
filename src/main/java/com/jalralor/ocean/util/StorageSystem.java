/*
 * Abstracts a content store that takes named content with header properties and returns it by
 * name.
 */
package com.jalralor.ocean.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public interface StorageSystem {
    void storeContent(String contentName, InputStream inputStream, Properties headerProperties) throws IOException;
    InputStream getContent(String contentName) throws IOException;
}
