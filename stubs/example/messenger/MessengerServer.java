// Stand-in for the messenger's server at https://messenger.example, which can't be had here. Once
// installed, the app's HTTPS requests to that host are received in-process: the four paths that the
// notification buttons post to answer 200 with a session cookie and 401 without one, any other 404,
// and each request is kept in arrival order.
package example.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class MessengerServer {
    private static final String HOST = "messenger.example";
    private static final Set<String> PATHS = Set.of(
            "/api/direct-messages",
            "/api/direct-messages/read",
            "/api/calls/dm-notification-action/accept",
            "/api/calls/dm-notification-action/decline");
    private static final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private static boolean installed;

    /** One received request: method, path with query, Cookie header and body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String cookie;
        public final String body;

        Request(String method, String path, String cookie, String body) {
            this.method = method;
            this.path = path;
            this.cookie = cookie;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " Cookie: " + cookie + " " + body;
        }
    }

    /** Routes https to this server for its host; other hosts keep the JVM's own handler. Once per JVM. */
    public static synchronized void install() throws IOException {
        if (installed) return;
        URL system = new URL("https://" + HOST + "/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return HOST.equals(url.getHost()) ? new Connection(url) : new URL(system, url.toString()).openConnection();
            }
        });
        installed = true;
    }

    /** The next request not yet read, waiting up to timeoutMillis; null when none came. */
    public static Request poll(long timeoutMillis) throws InterruptedException {
        return requests.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private static final class Connection extends HttpURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private int code = -1;

        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() {}

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public synchronized int getResponseCode() {
            if (code < 0) {
                String cookie = getRequestProperty("Cookie");
                code = !PATHS.contains(url.getPath()) ? HTTP_NOT_FOUND : cookie == null ? HTTP_UNAUTHORIZED : HTTP_OK;
                requests.add(new Request(method, url.getFile(), cookie, body.toString(StandardCharsets.UTF_8)));
            }
            return code;
        }

        @Override
        public void disconnect() {}

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
