/*
 * Moves files and JSON commands between this client and a server over HTTP or HTTPS through
 * HttpURLConnection. Every request starts in open, which builds an encoded URL on a server,
 * applies the proxy and TLS setup, and adds Basic credentials when asked. getFile, putFile,
 * postFile and sendCommand then set the method and stream the bodies through send and copy. load
 * queues getFile on the thread pool and records the target path in the shared loading list, which
 * isLoading reads. transfer then reports the result to ServiceManager. setServer and the
 * credential setters must run before the requests that use them.
 */
package smile.cti.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.smile.JSONObject;
import org.json.smile.Utility;

import com.smile.security.TrustManager;

import smile.util.ResourceStore;

/**
 * HTTP(S) transfers to the server: http(s)://server/resource with the user's Basic credentials,
 * HTTPS when the system property smile.tls is true. Asynchronous downloads run on a fixed pool
 * and end with ServiceManager's fileLoaded / avatarLoaded.
 */
public class FileLoader {

    private ServiceManager serviceManager;
    private ExecutorService executor;
    private String server;
    private Proxy proxy = Proxy.NO_PROXY;
    private String username;
    private String password;
    /**
     * Holds the paths of files queued or being downloaded by load; callers and pool threads lock
     * on the list itself. A path queued twice appears twice, and each finished transfer removes
     * one entry, so isLoading stays true until both are done.
     */
    private List<String> loading = new ArrayList<String>();

    public FileLoader(ServiceManager serviceManager, int threads) {
        this.serviceManager = serviceManager;
        // The fixed size caps concurrent downloads, and further load calls wait in the executor's
        // queue. Daemon threads do not keep the JVM alive.
        executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "FileLoader");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * @param address server "host:port"
     * @param proxy HTTP proxy "host:port", or null
     */
    public void setServer(String address, String proxy) {
        // open uses this host for all file requests; sendCommand passes its own server instead.
        server = address;
        if (proxy == null || proxy.length() == 0) {
            this.proxy = Proxy.NO_PROXY;
        } else {
            // Splits at the last colon: "proxy.local:3128" gives host "proxy.local" and port 3128.
            // Without a colon, substring(0, -1) throws; a non-numeric port throws
            // NumberFormatException.
            int n = proxy.lastIndexOf(':');
            this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.substring(0, n), Integer.parseInt(proxy.substring(n + 1))));
        }
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Downloads a resource into the file (GET). On any status but 200 the file is deleted.
     * @param listener a FileInfo told of the bytes loaded, or null
     * @param out when not null, gets "filename" from the Content-Disposition header
     * @return HTTP status
     */
    public int getFile(String resource, File file, Object listener, Map out) throws IOException {
        // getResponseCode sends the GET and waits for the status.
        HttpURLConnection conn = open(server, resource, true);
        int status = conn.getResponseCode();
        if (status != 200) {
            // Removes any earlier copy at the target path, so no file remains there after a failed
            // download.
            file.delete();
            return status;
        }
        String disposition = conn.getHeaderField("Content-Disposition");
        // For 'attachment; filename="a.pdf"; size=3', n + 9 skips the nine characters of
        // "filename=". The cut at ';' leaves "\"a.pdf\"", and removing the quotes gives a.pdf.
        int n = disposition != null ? disposition.indexOf("filename=") : -1;
        if (out != null && n != -1) {
            String filename = disposition.substring(n + 9);
            if (filename.indexOf(';') != -1) {
                filename = filename.substring(0, filename.indexOf(';'));
            }
            out.put("filename", filename.replace("\"", "").trim());
        }
        // copy closes both streams. A listener that is not a FileInfo gets no progress updates.
        copy(conn.getInputStream(), new FileOutputStream(file), listener instanceof FileInfo ? (FileInfo) listener : null);
        return status;
    }

    /**
     * Uploads the file (PUT).
     * @param fileInfo told of the bytes sent, or null
     * @return HTTP status, 200 when stored
     */
    public int putFile(String resource, File file, FileInfo fileInfo) throws IOException {
        HttpURLConnection conn = open(server, resource, true);
        conn.setRequestMethod("PUT");
        send(conn, file, fileInfo);
        // The status is read only after send has written the whole body and copy has closed the
        // output stream.
        return conn.getResponseCode();
    }

    /**
     * POSTs to the resource named by method: the File under "file" as body, the other parameters
     * as query parameters.
     */
    public void postFile(String method, Map params) throws IOException {
        StringBuilder resource = new StringBuilder(method);
        File file = null;
        char separator = '?';
        // For {chat: "a b", file: f} and method "upload", this builds "upload?chat=a%20b", with
        // parameters in the map's iteration order. A "file" value that is not a File throws
        // ClassCastException.
        Iterator it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if ("file".equals(entry.getKey())) {
                file = (File) entry.getValue();
                continue;
            }
            resource.append(separator).append(encode(String.valueOf(entry.getKey())))
                .append('=').append(encode(String.valueOf(entry.getValue())));
            separator = '&';
        }
        // The query is already encoded here, so open appends it unchanged and encodes only the
        // path segments.
        HttpURLConnection conn = open(server, resource.toString(), true);
        conn.setRequestMethod("POST");
        // Without a File entry the POST carries no body.
        if (file != null) {
            // the name the file is downloaded under again
            conn.setRequestProperty("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            send(conn, file, null);
        }
        int status = conn.getResponseCode();
        if (status != 200) {
            throw new IOException("Error " + status);
        }
    }

    /**
     * Pre-login command: POST http(s)://server/api/method with the parameters as a JSON object,
     * without credentials.
     * @return the answer object
     * @throws Exception with the server's error message
     */
    public Map sendCommand(String server, String method, Map params) throws Exception {
        // With authorize false, no Authorization header is sent, even when credentials are set.
        HttpURLConnection conn = open(server, "api/" + method, false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        OutputStream os = conn.getOutputStream();
        // A null params map is sent as an empty JSON object.
        os.write((params != null ? new JSONObject(params) : new JSONObject()).toString().getBytes("UTF-8"));
        os.close();
        int status = conn.getResponseCode();
        // getErrorStream can return null, so the body may stay empty.
        InputStream in = status == 200 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            copy(in, body, null);
        }
        if (status == 200) {
            return Utility.parseJson(body.toString("UTF-8"));
        }
        Map error = null;
        // If the body is not JSON or has no "error" map, the exception is swallowed and the
        // generic HTTP error below is thrown.
        try {
            error = (Map) Utility.parseJson(body.toString("UTF-8")).get("error");
        } catch (Exception e) {
        }
        if (error != null && error.get("message") != null) {
            throw new Exception(error.get("message").toString());
        }
        throw new IOException(method + ": HTTP " + status);
    }

    /**
     * Downloads in the background. When done, a FileInfo listener is marked loaded or cancelled
     * and passed to fileLoaded; a ContactInfo or SessionInfo listener goes to avatarLoaded with
     * the file.
     */
    public void load(final String resource, final File file, final Object listener) {
        synchronized (loading) {
            // The path is added before the task is queued, so isLoading is already true when load
            // returns.
            loading.add(file.getPath());
        }
        executor.execute(new Runnable() {
            public void run() {
                transfer(resource, file, listener);
            }
        });
    }

    public boolean isLoading(File file) {
        synchronized (loading) {
            return loading.contains(file.getPath());
        }
    }

    private void transfer(String resource, File file, Object listener) {
        FileInfo fileInfo = listener instanceof FileInfo ? (FileInfo) listener : null;
        if (fileInfo != null) {
            // A file already set on the FileInfo is kept.
            if (fileInfo.getFile() == null) {
                fileInfo.setFile(file);
            }
            fileInfo.setLoading(true);
        }
        String error = null;
        try {
            // Exceptions thrown by open, the connection or the copy are caught here and turned
            // into an error text.
            int status = getFile(resource, file, listener, null);
            if (status != 200) {
                error = "Error " + status;
            }
        } catch (Exception e) {
            error = e.toString();
        }
        // The entry is removed before the callbacks run, so fileLoaded and avatarLoaded see
        // isLoading as false.
        synchronized (loading) {
            loading.remove(file.getPath());
        }
        if (error != null) {
            ResourceStore.toLog("FileLoader " + resource + ": " + error);
        }
        // Exceptions thrown by the callbacks are logged and do not escape the pool task.
        try {
            // A FileInfo takes precedence over the other types. Avatar listeners are called even
            // after an error, when the file may have been deleted. Listeners of any other type get
            // no callback.
            if (fileInfo != null) {
                if (error == null) {
                    fileInfo.setLoaded();
                } else {
                    fileInfo.cancel(error);
                }
                serviceManager.fileLoaded(fileInfo);
            } else if (listener instanceof ContactInfo) {
                serviceManager.avatarLoaded((ContactInfo) listener, file);
            } else if (listener instanceof SessionInfo) {
                serviceManager.avatarLoaded((SessionInfo) listener, file);
            }
        } catch (Exception e) {
            ResourceStore.error("FileLoader " + resource, e);
        }
    }

    private HttpURLConnection open(String server, String resource, boolean authorize) throws IOException {
        String path = resource;
        String query = null;
        int q = resource.indexOf('?');
        if (q != -1) {
            path = resource.substring(0, q);
            query = resource.substring(q + 1);
        }
        // Boolean.getBoolean is true only when the system property smile.tls equals "true",
        // ignoring case.
        StringBuilder url = new StringBuilder(Boolean.getBoolean("smile.tls") ? "https://" : "http://").append(server);
        // The -1 limit keeps empty segments, so "a/" keeps its trailing slash and a leading "/"
        // produces a double slash.
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            url.append('/').append(encode(segments[i]));
        }
        if (query != null) {
            url.append('?').append(query);
        }
        URL u = new URL(url.toString());
        HttpURLConnection conn = (HttpURLConnection) u.openConnection(proxy);
        // Only the connect phase is bounded, to 10 seconds; no read timeout is set.
        conn.setConnectTimeout(10000);
        if (conn instanceof HttpsURLConnection) {
            // the project's TrustManager decides on the chain and the host name
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // The TrustManager gets the resolved address of the URL's host. An unknown host
                // raises UnknownHostException, an IOException that is rethrown unchanged.
                context.init(null, new javax.net.ssl.TrustManager[] { new TrustManager(InetAddress.getByName(u.getHost())) }, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions such as NoSuchAlgorithmException and KeyManagementException
                // are wrapped in IOException.
                throw new IOException(e.toString());
            }
            ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String host, SSLSession session) {
                    return true;
                }
            });
        }
        // The header is added only when a username is set, and a null password counts as empty.
        // For example, "ann" and "pw" give "Basic " plus the Base64 of "ann:pw".
        if (authorize && username != null) {
            String credentials = username + ":" + (password != null ? password : "");
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
        }
        return conn;
    }

    private static String encode(String text) throws IOException {
        // URLEncoder form-encodes a space as '+', but a URL path needs %20.
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }

    private static void send(HttpURLConnection conn, File file, FileInfo fileInfo) throws IOException {
        InputStream in = new FileInputStream(file);
        OutputStream out;
        try {
            conn.setDoOutput(true);
            // The file's length becomes the Content-Length, and the body is streamed rather than
            // buffered. If the file changes size during the upload, the write fails.
            conn.setFixedLengthStreamingMode(file.length());
            out = conn.getOutputStream();
        } catch (IOException e) {
            // The file stream is closed here only if setup fails; otherwise copy closes both
            // streams.
            in.close();
            throw e;
        }
        copy(in, out, fileInfo);
    }

    private static void copy(InputStream in, OutputStream out, FileInfo fileInfo) throws IOException {
        try {
            // Reads in 64 KiB chunks and reports the running total after each chunk, for example
            // 65536, then 131072.
            byte[] buffer = new byte[65536];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
                if (fileInfo != null) {
                    fileInfo.setLoadedBytes(total);
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
