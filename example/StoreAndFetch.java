/*
 * Stores a local file in the store at the base URL given as the first argument, without
 * credentials, prints the content name it was given, then reads the content back and prints its
 * byte count.
 */
import com.jalralor.ocean.util.StorageSystemBackedContent;
import com.jalralor.ocean.util.StorageSystemE3;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/** Usage: StoreAndFetch baseUrl file. Stores the file, then reads it back from the store. */
public class StoreAndFetch {
    public static void main(String[] args) throws Exception {
        // The null user and password mean requests carry no credentials.
        StorageSystemE3 store = new StorageSystemE3(args[0], null, null);
        File file = new File(args[1]);
        // Null metadata; "example" becomes the name's prefix, as in
        // "example/<number>.<extension>".
        StorageSystemBackedContent content = StorageSystemBackedContent.createContentFromInputStream(
                store, file.getName(), null, new FileInputStream(file), "example");
        content.saveToStore();
        System.out.println("Stored as " + content.getContentName());
        // Try-with-resources closes the read-back stream even if reading fails.
        try (InputStream in = content.getInputStream()) {
            System.out.println("Read back " + in.readAllBytes().length + " bytes");
        }
    }
}
