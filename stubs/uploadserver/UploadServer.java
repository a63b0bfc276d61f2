// Stand-in for the maker's photo upload server, which cannot be had: MainActivity's NativeSavePic
// posts (xUtils, multipart/form-data) a=setpic, address and the file pic to BaseActivity.IMG_URL
// and reads "path" from the JSON answer. This one stores the file in a folder, answers
// {"path":"/files/<name>"} and serves the file back on GET at that path. Plain JDK, 127.0.0.1 only.
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class UploadServer {

    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private final File mDir;
    private HttpServer mServer;
    // last upload, for tests in the same JVM
    private volatile String mLastAddress;
    private volatile File mLastFile;

    public UploadServer(File dir) {
        mDir = dir;
    }

    /** Binds 127.0.0.1 on port (0 = a free one) and returns the port. */
    public int start(int port) throws IOException {
        if (!mDir.isDirectory() && !mDir.mkdirs()) {
            throw new IOException("cannot create " + mDir);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    String method = ex.getRequestMethod();
                    if ("POST".equals(method)) {
                        handleUpload(ex);
                    } else if ("GET".equals(method)) {
                        handleGet(ex);
                    } else {
                        sendJson(ex, HttpURLConnection.HTTP_BAD_METHOD, "{\"error\":\"method not allowed\"}");
                    }
                } catch (Exception e) {
                    sendJson(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "{\"error\":\"server error\"}");
                } finally {
                    ex.close();
                }
            }
        });
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public String lastAddress() {
        return mLastAddress;
    }

    public File lastFile() {
        return mLastFile;
    }

    private void handleUpload(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String boundary = boundaryOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (boundary == null) {
            sendJson(ex, HttpURLConnection.HTTP_BAD_REQUEST, "{\"error\":\"multipart/form-data expected\"}");
            return;
        }
        String action = null;
        String address = null;
        String fileName = null;
        byte[] fileData = null;

        byte[] delim = ("--" + boundary).getBytes(LATIN1);
        byte[] next = ("\r\n--" + boundary).getBytes(LATIN1);
        byte[] headEnd = "\r\n\r\n".getBytes(LATIN1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--" after the boundary closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int headersEnd = indexOf(body, headEnd, start);
            if (headersEnd < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, UTF8);
            int dataStart = headersEnd + headEnd.length;
            int end = indexOf(body, next, dataStart);
            if (end < 0) {
                break;
            }
            String disposition = headerValue(headers, "Content-Disposition");
            String name = paramOf(disposition, "name");
            String filename = paramOf(disposition, "filename");
            byte[] data = Arrays.copyOfRange(body, dataStart, end);
            if ("pic".equals(name) && filename != null) {
                fileName = filename;
                fileData = data;
            } else if ("a".equals(name)) {
                action = new String(data, UTF8);
            } else if ("address".equals(name)) {
                address = new String(data, UTF8);
            }
            pos = end + 2;
        }

        if (!"setpic".equals(action) || fileData == null) {
            sendJson(ex, HttpURLConnection.HTTP_BAD_REQUEST, "{\"error\":\"a=setpic with a file pic expected\"}");
            return;
        }
        String base = address == null ? "" : address.replaceAll("[^A-Za-z0-9_]", "_");
        if (base.isEmpty()) {
            base = "pic";
        }
        String ext = ".jpg";
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String extension = fileName.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "");
            if (!extension.isEmpty()) {
                ext = "." + extension;
            }
        }
        String stored = base + ext;
        File file = new File(mDir, stored);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(fileData);
        } finally {
            out.close();
        }
        mLastAddress = address;
        mLastFile = file;
        System.out.println("stored " + file + " (" + fileData.length + " bytes) for " + address);
        sendJson(ex, HttpURLConnection.HTTP_OK, "{\"path\":\"/files/" + stored + "\"}");
    }

    private void handleGet(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.startsWith("/files/") ? path.substring(7) : "";
        File file = new File(mDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
                || !file.isFile()) {
            sendJson(ex, HttpURLConnection.HTTP_NOT_FOUND, "{\"error\":\"not found\"}");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String type = URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        byte[] data = json.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // boundary of a multipart/form-data Content-Type, or null
    private static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        String b = paramOf(contentType, "boundary");
        return b == null || b.isEmpty() ? null : b;
    }

    // value of one header in a part's header block
    private static String headerValue(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    // value of key=value or key="value" among ;-separated parameters
    private static String paramOf(String header, String key) {
        if (header == null) {
            return null;
        }
        for (String p : header.split(";")) {
            p = p.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1).replace("\\\"", "\"");
                }
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File dir = new File(args.length > 1 ? args[1] : "target/uploads");
        UploadServer server = new UploadServer(dir);
        int bound = server.start(port);
        // the server's threads keep the JVM running
        System.out.println("Upload stand-in on http://127.0.0.1:" + bound + "/ storing in " + dir);
    }
}
