/*
 * Stand-in for the SDK's ad server (an ad service that can't be had here), written from the SDK's
 * requests and AdResponseParser. The SDK's urls stay as written: the JVM's http.proxyHost and
 * http.proxyPort settings send its http requests to getPort(), https.proxyHost and
 * https.proxyPort its https requests to getTunnelPort(), and the answers go by path.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdServerStandIn implements HttpHandler {

    private static final char[] STORE_PASSWORD = "adserver".toCharArray();
    private static SSLContext sslContext;

    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket tunnel;
    private final List<String> requests = new ArrayList<String>();
    private final AtomicInteger clickIds = new AtomicInteger();
    private boolean printRequests;

    /**
     * Starts the server on 127.0.0.1 and the given port (0: a free one).
     */
    public AdServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        secureServer.createContext("/", this);
        secureServer.start();
        tunnel = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        daemon(new Runnable() {
            public void run() {
                acceptTunnels();
            }
        });
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The port that takes the CONNECT of an https request and passes it on to the https side.
     */
    public int getTunnelPort() {
        return tunnel.getLocalPort();
    }

    /**
     * The TLS side's context: a key for ads.example made once per JVM with the JDK's keytool,
     * which the same context trusts. A client in this JVM trusts the stand-in through
     * HttpsURLConnection.setDefaultSSLSocketFactory(sslContext().getSocketFactory()).
     */
    public static synchronized SSLContext sslContext() throws IOException {
        if (sslContext == null) {
            File store = File.createTempFile("adserver", ".p12");
            store.delete();
            store.deleteOnExit();
            try {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "adserver", "-keyalg", "RSA", "-dname", "CN=ads.example", "-ext", "SAN=dns:ads.example",
                        "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                        "-storepass", new String(STORE_PASSWORD)).redirectErrorStream(true).start();
                readBody(keytool.getInputStream());
                keytool.waitFor();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                InputStream in = new FileInputStream(store);
                keys.load(in, STORE_PASSWORD);
                in.close();
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, STORE_PASSWORD);
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(keys);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
                sslContext = context;
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return sslContext;
    }

    private void acceptTunnels() {
        while (true) {
            final Socket client;
            try {
                client = tunnel.accept();
            } catch (IOException e) {
                return;
            }
            daemon(new Runnable() {
                public void run() {
                    connect(client);
                }
            });
        }
    }

    /**
     * Reads the CONNECT request's head, answers 200 and then passes the bytes both ways between
     * the client and the https side until either ends.
     */
    private void connect(final Socket client) {
        try {
            final Socket target = new Socket("127.0.0.1", secureServer.getAddress().getPort());
            InputStream in = client.getInputStream();
            for (int last = 0, b; (b = in.read()) != -1 && !(b == '\n' && last == '\n'); ) {
                if (b != '\r') {
                    last = b;
                }
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(new Runnable() {
                public void run() {
                    pipe(target, client);
                }
            });
            pipe(client, target);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            byte[] buffer = new byte[4096];
            for (int count; (count = from.getInputStream().read(buffer)) != -1; ) {
                to.getOutputStream().write(buffer, 0, count);
            }
        } catch (IOException e) {
        }
        close(from);
        close(to);
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The requests got so far, each as "METHOD /path?query", a POST followed by its form body.
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
        close(tunnel);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = readBody(exchange.getRequestBody());
        String request = method + " " + path + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body);
        synchronized (this) {
            requests.add(request);
        }
        if (printRequests) {
            System.out.println(request);
        }

        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String answer;
        if (path.equals("/romeapi_v2.php")) {
            answer = adFor(parseForm(body), base);
        } else if (path.equals("/traceback")) {
            answer = "{\"ret\":0,\"data\":{\"dstlink\":\"" + base + "/apk/game.apk?clickid=%%ClickID%%\","
                    + "\"clickid\":\"click" + clickIds.incrementAndGet() + "\"}}";
        } else {
            answer = "ok";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * An empty key gets an empty body. Adtype 1 gets an html banner, any other an image ad that
     * downloads on click.
     */
    private String adFor(Map<String, String> form, String base) {
        String key = form.get("gamegsId");
        if (key == null || key.isEmpty()) {
            return "";
        }
        String adType = form.get("adtype");
        String width = form.get("width");
        String height = form.get("height");
        StringBuilder json = new StringBuilder("{\"form\":").append(adType)
                .append(",\"width\":").append(width).append(",\"height\":").append(height);
        if ("1".equals(adType)) {
            String page = "<html><body><a href=\"" + base + "/landing?key=" + key + "\">Ad for " + key + ", "
                    + width + "x" + height + "</a></body></html>";
            json.append(",\"metairalType\":1,\"html\":\"")
                    .append(Base64.getEncoder().encodeToString(page.getBytes(StandardCharsets.UTF_8)))
                    .append("\",\"clicktype\":1,\"tracebackurl\":\"\"");
        } else {
            json.append(",\"metairalType\":2,\"showurl\":\"").append(base).append("/image/ad.png\",\"clickurl\":\"")
                    .append(base).append("/landing?key=").append(key)
                    .append("\",\"clicktype\":2,\"tracebackurl\":\"").append(base).append("/traceback\"");
        }
        json.append(",\"trackurl\":{\"show\":{\"0\":[\"").append(base).append("/track/show?lat=%%LAT%%&lon=%%LON%%\"],")
                .append("\"3\":[\"").append(base).append("/track/show3\"]},")
                .append("\"click\":[\"").append(base).append("/track/click\"],")
                .append("\"sdurl\":[\"").append(base).append("/track/start?clickid=%%ClickID%%\"],")
                .append("\"edurl\":[\"").append(base).append("/track/done\"],")
                .append("\"iurl\":[\"").append(base).append("/track/install\"]}}");
        return json.toString();
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Runs the stand-in by itself on the given port (8080 by default), printing each request.
     */
    public static void main(String[] args) throws IOException {
        AdServerStandIn standIn = new AdServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        standIn.printRequests = true;
        System.out.println("ad server stand-in on 127.0.0.1:" + standIn.getPort() + ", https tunnel on 127.0.0.1:"
                + standIn.getTunnelPort());
    }
}
