/*
 * Sends GET and POST requests over HttpURLConnection, retries transport failures, and returns the
 * response body as a string. Every request goes through executeWithRetry, which opens a connection
 * with openConnection2, writes a body only when data is non-null, and rejects any status other
 * than 200 without retrying. HTTPS connections use a per-instance socket factory that
 * createSslSocketFactory builds lazily; its trust manager hands server checks to the platform
 * default. Responses labelled text/plain are treated as base64 ciphertext and decrypted through
 * EncryptedJsonStore. getInstance shares one client, while create and the setters configure only
 * the instance they act on.
 */
package net.meldemex.lib.net;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpsClient {

    /**
     * Shared by getInstance; create never assigns it.
     */
    private static HttpsClient instance;

    private String userAgent = "HttpsClient";
    private String charset = "UTF-8";
    private String contentType = "application/json; charset=utf-8";
    private int timeoutMs = 10000;
    /**
     * Counts total attempts, not extra retries; the trace in executeWithRetry shows 2 means at
     * most two tries.
     */
    private int maxRetries = 2;
    private boolean debug = false;
    /**
     * Private and never reassigned in this class, so the trust manager always checks server
     * certificates.
     */
    private boolean validateCertificates = true;

    /**
     * Built on the first connection, then reused for every later request of this instance.
     */
    private SSLSocketFactory sslSocketFactory;


    private HttpsClient() {
        // Passes the field defaults through the setters, so the starting state equals the
        // initializers above.
        setMaxRetries(maxRetries);
        setDebug(debug);
        setTimeout(timeoutMs);
        setUserAgent(userAgent);
    }

    public static HttpsClient getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check keeps two
        // racing threads from both constructing one.
        if (instance == null) {
            synchronized (HttpsClient.class) {
                if (instance == null) {
                    instance = new HttpsClient();
                }
            }
        }
        return instance;
    }

    public static HttpsClient create(int timeout, int retries, String charset){
        // Returns a new, independent client and leaves the shared instance untouched; its user
        // agent and debug flag keep the defaults.
        HttpsClient client =  new HttpsClient();
        client.timeoutMs = timeout;
        client.maxRetries = retries;
        client.charset = charset;
        return client;
    }

    public String postJson(String uri, JSONObject jsonSend) throws URISyntaxException, JSONException, IOException {

        // A null body is sent as an empty JSON object.
        if(null == jsonSend){
            jsonSend = new JSONObject();
        }

        if(debug){
            Log.d("HttpsClient", "POSTING to:" + uri);
            Log.v("HttpsClient", jsonSend.toString());
        }

        // The body is encoded with charset, but executeWithRetry decodes the response as UTF-8.
        String result = send(uri,null, jsonSend.toString().getBytes(charset), contentType);

        if(debug) {
            Log.d("HttpsClient", "RESPONSE:" + result);
        }
        return result;
    }

    public String send(String uri, Map<String,String> headers, byte[] data, String contentType) throws URISyntaxException, IOException {
        return executeWithRetry(uri, headers, data, contentType);
    }

    public String get(String uri, Map<String,String> headers) throws URISyntaxException, IOException {
        if(debug) {
            Log.d("HttpsClient", "GETTING:" + uri);
        }

        String result = executeWithRetry(uri, headers, null, null);

        if(debug) {
            Log.d("HttpsClient", "RESPONSE:" + result);
        }

        return result;
    }

    /**
     * Each pass of the loop is one attempt with fresh streams, which the finally block closes
     * before the next try.
     */
    private String executeWithRetry(String uri, Map<String,String> headers, byte[] data, String dataEncoding) throws URISyntaxException, IOException {
        int attempt = 0;
        do {
            OutputStream out = null;
            BufferedInputStream bis = null;
            IOException responseCodeError = null;
            try{
                HttpURLConnection con = openConnection2(uri, headers);
                // write if POST
                if( data != null ) {
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setUseCaches(false);
                    con.setInstanceFollowRedirects(true);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type",
                            dataEncoding != null? dataEncoding : "application/x-www-form-urlencoded");
                    out = new DataOutputStream(con.getOutputStream());
                    out.write(data);
                    out.flush();
                }

                // getResponseCode sends the request and reads the status, so connect and read
                // timeouts surface here as IOExceptions and are retried.
                int rc = con.getResponseCode();
                if(debug) {
                    Log.d("HttpsClient", "Response code: " + rc);
                }

                String contentType_resp = con.getContentType();
                if(debug) {
                    Log.d("HttpsClient", "Response type: " + contentType_resp);
                }

                // Only exactly 200 counts as success, so 201, 204 or any other status fails.
                if( rc != 200 ) {
                    responseCodeError = new IOException( "Received response code:" +  rc );
                    throw responseCodeError;
                }
                // Read the response...
                bis = new BufferedInputStream( con.getInputStream() );
                byte[]  bb = readFully(bis );

                // Decoded as UTF-8 regardless of charset or the encoding the response declares.
                String result = new String(bb, "UTF-8");
                if(contentType_resp != null){
                    contentType_resp = contentType_resp.toLowerCase(Locale.US);
                    // The type is lowercased first so "Text/Plain" also matches; a decryption
                    // failure for such a body reaches the Throwable handler below and is not
                    // retried.
                    if(contentType_resp.contains("text/plain")){
                        // decrypt the result
                        result = EncryptedJsonStore.decryptBase64(result);
                    }
                }
                return result;

            }catch(IOException e){
                // a bad response code is not retried
                if(e == responseCodeError){
                    throw e;
                }

                // With maxRetries 2, the first failure sets attempt to 1 and loops, and the second
                // sets it to 2 and rethrows; 0 or 1 gives a single try.
                if((++attempt) >= maxRetries){
                    throw e;
                }

            }catch(Throwable e){
                if(debug){
                    Log.w("HttpsClient", "Request " + uri + " exception:\r\n" + e.getMessage());
                }
                // Other failures, such as SSL setup or decryption errors, are wrapped in an
                // IOException that keeps only the message, and are not retried.
                throw new IOException(e.getMessage());
            }
            finally{
                closeQuietly(bis);
                closeQuietly(out);
            }

        }while(true);
    }

    public HttpsClient setMaxRetries(int retries){
        this.maxRetries = retries;
        return this;
    }

    public HttpsClient setDebug(boolean flag){
        this.debug = flag;
        return this;
    }

    public HttpsClient setTimeout(int timeout){
        this.timeoutMs = timeout;
        return this;
    }


    public HttpsClient setUserAgent(String userAgent){
        this.userAgent = userAgent;
        return this;
    }

    private HttpURLConnection openConnection2(String uri, Map<String, String> headers)
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException {

        if(null == sslSocketFactory){
            sslSocketFactory = createSslSocketFactory();
        }
        // Plain http URLs skip the SSL setup below but get the same timeouts and headers.
        HttpURLConnection con = (HttpURLConnection) (new URL(uri).openConnection());
        // Tell this URLConnection, not every one in the app, to use a SocketFactory from our SSLContext
        if(con instanceof HttpsURLConnection){
            ((HttpsURLConnection) con).setSSLSocketFactory(sslSocketFactory);
            ((HttpsURLConnection) con).setHostnameVerifier(new AnyHostnameVerifier());
        }
        con.setReadTimeout(timeoutMs);
        con.setConnectTimeout(timeoutMs);
        // Set before the caller's headers, so a "User-Agent" entry in headers replaces it.
        con.setRequestProperty("User-Agent", userAgent);
        if(null != headers) {
            for (String name : headers.keySet()) {
                con.setRequestProperty(name, headers.get(name));
            }
        }
        return con;
    }



    /**
     * Each time the buffer fills, it grows by its current length plus 1024, giving 1024, then
     * 3072, then 7168 bytes, and at end of stream it is trimmed to the bytes read.
     */
    public static byte[] readFully(InputStream input) throws IOException {
        byte[] buffer = new byte[0];
        int bufferRemaining = buffer.length;
        int totalRead = 0;
        while (totalRead < Integer.MAX_VALUE) {
            if (bufferRemaining == 0) {
                // Capped so totalRead plus newSize never exceeds Integer.MAX_VALUE.
                int newSize = Math.min(Integer.MAX_VALUE - totalRead, buffer.length + 1024);
                if (buffer.length < totalRead + newSize) {
                    buffer = Arrays.copyOf(buffer, totalRead + newSize);
                }
                bufferRemaining = newSize;
            }
            int read = input.read(buffer, totalRead, bufferRemaining);
            if (read != -1) {
                bufferRemaining -= read;
                totalRead += read;
            } else {
                if (buffer.length != totalRead) {
                    buffer = Arrays.copyOf(buffer, totalRead);
                }
                break;
            }
        }
        return buffer;
    }

    /**
     * Accepts null and prints close failures instead of throwing them, so it can run in finally
     * blocks without replacing the exception already in flight.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private SSLSocketFactory createSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted CA store; its first
        // manager is taken as the X509 one.
        tmf.init((KeyStore) null);
        final X509TrustManager systemTrust = (X509TrustManager) tmf.getTrustManagers()[0];
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                // Client certificates are only logged, and only in debug mode.
                if(validateCertificates){
                    if(debug) {
                        Log.w("HttpsClient", "Client certificate checking:" + arg1);
                    }
                }
                // don't check
            }

            @Override
            public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                if(validateCertificates){
                    try {
                        // Checks the leaf certificate's dates first, then the full chain against
                        // system trust; either failure becomes one generic CertificateException
                        // without the original cause attached.
                        arg0[0].checkValidity();
                        systemTrust.checkServerTrusted(arg0, arg1);
                    } catch (Exception e) {
                        throw new CertificateException("Server certificate not valid or trusted." );
                    }
                }
            }


            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        }}, new SecureRandom());
        return sc.getSocketFactory();
    }

    private static class AnyHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Looks up the default verifier on every call, so a later
            // HttpsURLConnection.setDefaultHostnameVerifier change also applies here.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
