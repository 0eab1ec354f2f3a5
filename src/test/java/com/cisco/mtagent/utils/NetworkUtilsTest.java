/*
 * Tests NetworkUtils against real local servers: a plain HttpServer and an HttpsServer with a
 * freshly generated self-signed key, both started once for the class and stopped at the end. Most
 * requests reach an echo handler whose reply holds the request line, the Authorization header and
 * the body, so assertions see exactly what the client sent. The tests cover client caching, form
 * and raw bodies, binary replies, TLS version settings, an HTTP proxy, Basic authentication, error
 * messages, and how static setup treats the commons-logging property. The call helper shows the
 * required order: build a request, execute it, read the code and bytes, then close the response.
 */
package com.cisco.mtagent.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.EncodeUtils;
import com.cisco.mtagent.config.AgentConfiguration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.impl.client.HttpClients;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NetworkUtilsTest {

    /**
     * The system property commons-logging reads to choose its Log implementation.
     */
    private static final String LOG_PROPERTY = "org.apache.commons.logging.Log";
    private static HttpServer server;
    private static HttpsServer httpsServer;
    private static String base;

    /**
     * JUnit 4 creates a fresh test instance, and so a fresh NetworkUtils, for every test method.
     */
    private final NetworkUtils networkUtils = new NetworkUtils(Logger.getLogger(), Controller.getController(),
            new AgentConfiguration(), new EncodeUtils());

    /** Answers 200 with the request's method, URI, Authorization header and body. */
    private static void echo(HttpExchange exchange) throws IOException {
        // A missing Authorization header makes getFirst return null, which concatenation turns
        // into the text null seen in most expected replies.
        String text = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                + exchange.getRequestHeaders().getFirst("Authorization") + "\n"
                + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        byte[] bytes = text.getBytes(UTF_8);
        // The exact length is sent up front, so the reply carries a fixed length rather than
        // chunked encoding.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 lets the system choose a free port, and the URL base is then built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", NetworkUtilsTest::echo);
        // Two bytes, one of them 0xFF, check that response bytes come back raw rather than decoded
        // as text.
        server.createContext("/binary", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write(new byte[] { 0, (byte) 0xFF });
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        File keyStore = new File("target/test-server.p12");
        // Any keystore left from an earlier run is deleted first, because keytool refuses an alias
        // that already exists.
        keyStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "test",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
        // A non-zero keytool exit stops the setup before the keystore is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only key managers are set, so the server presents the generated certificate. The null
        // arguments select the default trust managers and random source.
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsServer.createContext("/", NetworkUtilsTest::echo);
        httpsServer.start();
    }

    @AfterClass
    public static void stopServers() {
        // A delay of 0 stops both servers without waiting for open exchanges.
        server.stop(0);
        httpsServer.stop(0);
    }

    private Object get(String url) throws Exception {
        return networkUtils.getRequestObject("GET", url, "text/plain", null);
    }

    /**
     * Returns "code body" and closes the response in finally, even when reading fails.
     */
    private String call(Object client, Object request) throws Exception {
        Object response = networkUtils.executeCall(client, request);
        try {
            return networkUtils.getResponseCode(response) + " "
                    + new String(networkUtils.getResponseBytes(response), UTF_8);
        } finally {
            networkUtils.closeResponse(response);
        }
    }

    @Test
    public void callsHttp() throws Exception {
        Object client = networkUtils.getClient(false, "http", false);
        // The same arguments return the same cached client object.
        assertSame(client, networkUtils.getClient(false, "http", false));
        assertEquals("200 GET /a?b=c\nnull\n", call(client, get(base + "/a?b=c")));

        Object form = networkUtils.getRequestObject("POST", base + "/f", "application/x-www-form-urlencoded",
                "k=a b&e&v=x%3Dy=z".getBytes(UTF_8));
        // The form body is re-encoded: the space becomes +, a bare key gets =, and an = inside a
        // value becomes %3D. The text/plain body below is sent as given.
        assertEquals("200 POST /f\nnull\nk=a+b&e=&v=x%3Dy%3Dz", call(client, form));
        Object plain = networkUtils.getRequestObject("POST", base + "/p", "text/plain", "k=a b".getBytes(UTF_8));
        assertEquals("200 POST /p\nnull\nk=a b", call(client, plain));
        Object binary = networkUtils.executeCall(client, get(base + "/binary"));
        assertArrayEquals(new byte[] { 0, (byte) 0xFF }, networkUtils.getResponseBytes(binary));
        networkUtils.closeResponse(binary);

        // After the cache is cleared, the next getClient builds a new client.
        networkUtils.clearClientConnectionCache();
        assertNotSame(client, networkUtils.getClient(false, "http", false));
    }

    @Test
    public void callsHttpsWithChosenTlsVersions() throws Exception {
        String url = "https://127.0.0.1:" + httpsServer.getAddress().getPort() + "/s";
        // A client made with true as the first flag accepts the self-signed certificate. With
        // false the handshake fails, because the default trust store does not know that
        // certificate.
        assertEquals("200 GET /s\nnull\n", call(networkUtils.getClient(true, "trustAll", true), get(url)));
        assertThrows(SSLHandshakeException.class, () -> call(networkUtils.getClient(false, "checked", true), get(url)));

        // Each setting change is followed by clearing the cache, so the next getClient builds a
        // client under the new setting. With the empty version list the handshake fails.
        networkUtils.setEmptyTlsVersions();
        networkUtils.clearClientConnectionCache();
        assertThrows(SSLHandshakeException.class, () -> call(networkUtils.getClient(true, "trustAll", true), get(url)));

        // Allowing all TLS versions makes the same handshake succeed again.
        networkUtils.setAllowAllTlsVersions(true);
        networkUtils.clearClientConnectionCache();
        assertEquals("200 GET /s\nnull\n", call(networkUtils.getClient(true, "trustAll", true), get(url)));
    }

    @Test
    public void goesThroughHttpProxy() throws Exception {
        Object client = networkUtils.getClient(false, "proxy", false);
        // The proxy is set after the client was obtained and still applies to it. The .invalid
        // host never resolves, so the reply can only come from the local server acting as proxy,
        // which sees the absolute URL in the request line.
        networkUtils.setHttpProxy("127.0.0.1", server.getAddress().getPort());
        assertEquals("200 GET http://example.invalid/path\nnull\n", call(client, get("http://example.invalid/path")));
        // A null host turns the proxy off, and the server then sees only the path.
        networkUtils.setHttpProxy(null, 0);
        assertEquals("200 GET /path\nnull\n", call(client, get(base + "/path")));
    }

    @Test
    public void sendsBasicAuthentication() throws Exception {
        String value = networkUtils.createBasicAuthenticationHeaderValue("user", "pass");
        // The value is "Basic " followed by the encoded credentials, and the echo shows it arrives
        // unchanged.
        assertEquals("Basic dXNlcjpwYXNz", value);
        Object request = get(base + "/");
        networkUtils.addHeader(request, "Authorization", value);
        assertEquals("200 GET /\nBasic dXNlcjpwYXNz\n", call(networkUtils.getClient(false, "auth", false), request));
    }

    @Test
    public void explainsFailedCalls() {
        // The ConnectException's message selects the suffix. "refused" means nothing listens on
        // the port, "timed out" means the host is down, and anything else is reported as a
        // miscellaneous error with the exception's text. Other exceptions end after the message
        // and a newline.
        assertEquals("java.net.ConnectException: Connection refused Response Code: 0\nResponse Msg: m"
                + ", Server is not listening on that port",
                networkUtils.createErrorMessage(new ConnectException("Connection refused"), 0, "m"));
        assertTrue(networkUtils.createErrorMessage(new ConnectException("Connection timed out"), 0, "m")
                .endsWith("m, Server host is not up"));
        ConnectException other = new ConnectException("No route");
        assertTrue(networkUtils.createErrorMessage(other, 0, "m")
                .endsWith("m, Miscellaneous Network connection error exists: " + other));
        assertEquals("java.io.IOException: x Response Code: 500\nResponse Msg: m\n",
                networkUtils.createErrorMessage(new IOException("x"), 500, "m"));
    }

    /** Loads and initializes NetworkUtils anew, in a class loader of its own, and returns what it logged. */
    private static String loadNetworkUtils() throws Exception {
        // These are the code-source locations of NetworkUtils and of the commons-logging,
        // HttpClient and HttpCore jars it needs. A null parent leaves only the bootstrap loader
        // above, so these classes are defined anew.
        URL[] urls = { NetworkUtils.class.getProtectionDomain().getCodeSource().getLocation(),
                LogFactory.class.getProtectionDomain().getCodeSource().getLocation(),
                HttpClients.class.getProtectionDomain().getCodeSource().getLocation(),
                HttpHost.class.getProtectionDomain().getCodeSource().getLocation() };
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Logger writes to System.out, so output is captured and System.out is restored in
        // finally.
        System.setOut(new PrintStream(captured, true));
        try (URLClassLoader loader = new URLClassLoader(urls, null)) {
            // Initializing the class runs its static setup, which logs the property value it
            // found.
            Class.forName(NetworkUtils.class.getName(), true, loader);
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    public void leavesCommonsLoggingSettingAsItWas() throws Exception {
        // The existing value is saved and, when there was one, restored in finally.
        String setting = System.getProperty(LOG_PROPERTY);
        try {
            System.setProperty(LOG_PROPERTY, "org.apache.commons.logging.impl.SimpleLog");
            // The log reports the value set before loading, and the property still holds that
            // value afterwards.
            assertTrue(loadNetworkUtils().contains("Property was set to: org.apache.commons.logging.impl.SimpleLog"));
            assertEquals("org.apache.commons.logging.impl.SimpleLog", System.getProperty(LOG_PROPERTY));

            System.clearProperty(LOG_PROPERTY);
            // With the property cleared, the log shows null and the property stays unset.
            assertTrue(loadNetworkUtils().contains("Property was set to: null"));
            assertNull(System.getProperty(LOG_PROPERTY));
        } finally {
            if (setting != null) {
                System.setProperty(LOG_PROPERTY, setting);
            }
        }
    }
}
