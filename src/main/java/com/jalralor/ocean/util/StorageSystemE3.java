/*
 * Talks to an HTTP object store by sending PUT and GET requests to the base URL joined with the
 * content name, adding Basic authentication when credentials are set. storeContent streams the
 * body in chunks, sends the properties as prefixed headers, and accepts only a 200 reply.
 * getContent follows 302 redirects itself, for up to ten requests, and turns a 404 into a null
 * stream.
 */
package com.jalralor.ocean.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;

/** Implementation of StorageSystem interface backed by
 * mechanism that can handle http 302 redirect directive */
public class StorageSystemE3  implements StorageSystem
{
 
    private static final String META_DATA_PREFIX = "x-amz-meta-";
    private static final int TIMEOUT = 5000; //in millis

    private String baseUrl;
    private String user;
    private String pass;


    /** Create an instance of an implementation of the StorageSystem interface
     *  @param baseUrl base URL of the storage service
     *  @param user user id
     *  @param pass password
     */
    public StorageSystemE3(String baseUrl, String user, String pass)
    {
        // Guarantees a slash between base and name, so a base ending in "/store" plus "docs/a.pdf"
        // gives ".../store/docs/a.pdf".
        if (!baseUrl.endsWith("/")) baseUrl = baseUrl+"/";

        this.baseUrl = baseUrl;
        this.user = user;
        this.pass = pass;
    }

    public void storeContent(String contentName, InputStream inputStream, Properties headerProperties)
        throws IOException
    {

            URL url = new URL(baseUrl+contentName);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // -1 selects the default chunk size, so the body is sent without a known length and
            // without buffering it whole.
            conn.setChunkedStreamingMode(-1);
            // Redirects are not followed on upload; a 302 reply ends in the non-200 exception
            // below.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("PUT");
            addAuth(conn);

            conn.setRequestProperty("Content-Type","application/x-unknown");
            conn.setDoOutput(true);

            //add meta-data
            Iterator it = headerProperties.keySet().iterator();
            while (it.hasNext()) {
                // Keys are cast to String, and each becomes a header named with the prefix, so
                // REF_FILE_NAME_KEY is sent as x-amz-meta-REF_FILE_NAME_KEY.
                String key = (String) it.next();
                conn.setRequestProperty(META_DATA_PREFIX+key, headerProperties.getProperty(key));
            }

            conn.connect();

            OutputStream os = conn.getOutputStream();

            byte[] buf = new byte[1024];  
            int len;  
            
            // Copies until read returns zero or -1; the caller's stream is left open.
            while ( (len=inputStream.read(buf))>0) {               
                  os.write(buf,0,len);
            } 

            os.flush();
            os.close();

            int responseCode = conn.getResponseCode();
            // Other success codes such as 201 or 204 are also reported as failures.
            if (HttpURLConnection.HTTP_OK != responseCode) {
                throw new IOException("Response Code was not "+HttpURLConnection.HTTP_OK+".  ["+responseCode+"]");
            }

            conn.disconnect();
    }

    public InputStream getContent(String contentName )
        throws IOException
    {
        System.out.println("Requesting: "+ baseUrl+contentName);
            //handle up to 10 re-directs
            int redirectCount = 0;
            boolean found = false;
            URL url = new URL(baseUrl+contentName);

            InputStream returnStream = null;

            // Each pass opens a new connection; if all ten requests redirect, the loop ends with
            // returnStream still null, the same result as a 404.
            while (redirectCount < 10 && ! found ) {
                redirectCount++;
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Only the connect phase is bounded, to five seconds.
                conn.setConnectTimeout(TIMEOUT);

                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);

                addAuth(conn);
                conn.connect();
                
                int responseCode = conn.getResponseCode();
                System.out.println("responseCode="+responseCode);
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    //get  location field
                    String location = conn.getHeaderField("Location");
                    
                    // Location may be an absolute URL or a path on the current host.
                    url = new URL(url, location);

                    System.out.println("Following redirect to: "+url);
                } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    returnStream= null;
                    found = true;
                } else if (HttpURLConnection.HTTP_OK == responseCode) {
                    // The connection stays open so the caller can read the body, and closing the
                    // returned stream is left to the caller.
                    returnStream= conn.getInputStream();
                    found = true;
                } else {
                    throw new IOException("Unexpected response code from server: "+responseCode);                    
                }
            }
    
            return returnStream;

        }

        /**
         * Adds no header when both credentials are null; a single null one is replaced by an empty
         * string in the field itself, so user "u" with no password encodes "u:". getBytes uses the
         * platform default charset.
         */
        private void addAuth(HttpURLConnection conn)
        {
            if (user == null && pass == null) return;
            if (user == null) user = "";
            if (pass == null) pass = "";

            String userpassword = this.user + ":" + this.pass;
            String encodedAuthorization = Base64.getEncoder().encodeToString( userpassword.getBytes() );
            conn.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
    
        }
}
