/*
 * Wraps Apache HttpClient behind Object-typed methods, so callers never handle HttpClient types
 * directly. getClient returns a client cached under a purpose key. getRequestObject builds a GET
 * or POST, and executeCall sends it. getResponseCode and getResponseBytes read the reply, and
 * closeResponse releases it. The TLS protocol list is read only when a client is created, so
 * cached clients keep their settings until clearClientConnectionCache runs. The proxy setting is
 * read both when requests are built and when they are executed. A static initializer loads Commons
 * Logging once under a no-op log property, then restores that property.
 */
package com.cisco.mtagent.utils;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.EncodeUtils;
import com.cisco.mtagent.config.AgentConfiguration;

import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class NetworkUtils {
    /**
     * Used whenever null is passed to setAllowedTlsVersions.
     */
    private final String[] DEFAULT_TLS_VERSIONS = { "TLSv1.2" };
    private boolean allowAllTlsVersions = false;
    private String[] allowedTLSVersions = DEFAULT_TLS_VERSIONS;

    /**
     * Synchronized together with getClient, so a client cannot be created and cached while the
     * cache is being closed. A close failure is logged, and the remaining clients are still closed
     * before the map is cleared.
     */
    public synchronized void clearClientConnectionCache() {
        for (CloseableHttpClient httpClient : clientConnectionMap.values()) {
            try {
                httpClient.close();
            } catch (Exception e) {
                logger.logWarning(false, "Not closing Client correctly, error: " + e);
            }
        }
        clientConnectionMap.clear();
    }

    /**
     * true selects every protocol the default SSLContext supports, and false restores the default
     * list. If that lookup throws, the previous list stays in place although the flag has already
     * changed.
     */
    public void setAllowAllTlsVersions(boolean yesNo) {
        allowAllTlsVersions = yesNo;
        try {
            if (yesNo) {
                setAllowedTlsVersions(SSLContext.getDefault().getSupportedSSLParameters().getProtocols());
            } else {
                setAllowedTlsVersions(null);
            }
        } catch (Exception e) {
            logger.logWarning(true, "Could not set all allowed protcols, error: " + e);
        }
    }

    public void setDefaultTlsVersions() {
        setAllowedTlsVersions(null);
    }

    /**
     * An empty array is kept as given, which differs from null, since null restores the default
     * list.
     */
    public void setEmptyTlsVersions() {
        setAllowedTlsVersions(new String[] {});
    }

    public void setAllowedTlsVersions(String[] newAllowedTLSVersions) {
        if (newAllowedTLSVersions == null) {
            allowedTLSVersions = DEFAULT_TLS_VERSIONS;
        } else {
            allowedTLSVersions = newAllowedTLSVersions;
        }
    }

    private final Logger logger;
    private final Controller controller;
    private final AgentConfiguration agentConfiguration;
    private final EncodeUtils encodeUtils;
    private final Map<String, CloseableHttpClient> clientConnectionMap = new ConcurrentHashMap<String, CloseableHttpClient>();

    public NetworkUtils(Logger logger, Controller controller, AgentConfiguration agentConfiguration,
            EncodeUtils encodeUtils) {
        this.logger = logger;
        this.controller = controller;
        this.agentConfiguration = agentConfiguration;
        this.encodeUtils = encodeUtils;
    }

    /*
     * We must keep the order of the below method calls intact.
     */
    private static final String APACHE_LOGGING_PROPERTY = "org.apache.commons.logging.Log";
    /**
     * This field initializer comes before the static block in the text, so it captures the
     * property's prior value before the block overwrites it.
     */
    private static String existingLogPropertySetting = System.getProperty(APACHE_LOGGING_PROPERTY);
    static {
        // Temporarily point Apache Commons Logging at its No-Op implementation.
        System.setProperty(APACHE_LOGGING_PROPERTY, "org.apache.commons.logging.impl.NoOpLog");

        // Load the first log object while the No-Op property is set.
        Log log1 = LogFactory.getLog("dummyloaded1");

        // Restore the prior property value so the application environment is left as it was.
        if (existingLogPropertySetting != null) {
            System.setProperty(APACHE_LOGGING_PROPERTY, existingLogPropertySetting);
        } else {
            System.clearProperty(APACHE_LOGGING_PROPERTY);
        }

        // Load a second log object with the restored property and compare it with the first one.
        Log log2 = LogFactory.getLog("dummyloaded2");

        // No instance exists during static initialization, so the static Logger accessor is used.
        Logger.getLogger().log("Existing Apache Commons Logging Property was set to: " + existingLogPropertySetting);
        Logger.getLogger().log("Existing Apache Commons Logging Factory initialized to: " + LogFactory.getFactory());

        // Different Log classes mean the factory chose another implementation once the property
        // was restored. That case is only logged as a warning.
        if (!log1.getClass().getName().equals(log2.getClass().getName())) {
            Logger.getLogger().logWarning(false,
                    "Problem with existing Apache Commons Logging Log class changed..." + log1 + " and " + log2);
        }

    }

    /**
     * null means requests connect directly.
     */
    private RequestConfig proxyRequestConfig = null;

    /**
     * A null host clears the proxy. The proxy is always addressed with the "http" scheme.
     */
    public void setHttpProxy(String proxyHost, int proxyPort) {
        if (proxyHost == null) {
            proxyRequestConfig = null;
        } else {
            HttpHost myProxyHost = new HttpHost(proxyHost, proxyPort, "http");
            proxyRequestConfig = RequestConfig.custom().setProxy(myProxyHost).build();
        }
    }

    /**
     * purpose is the only cache key, so isSSL and isTrustAllHosts matter only on the first call
     * for that key. For example, getClient(false, "upload", true) followed by getClient(true,
     * "upload", false) returns the same certificate-checking SSL client both times.
     */
    public synchronized Object getClient(boolean isTrustAllHosts, String purpose, boolean isSSL) throws Exception {
        CloseableHttpClient httpClient = clientConnectionMap.get(purpose);
        if (httpClient == null) {
            logger.log("Creating network client for " + purpose + ", SSL: " + isSSL + ", TrustAllHosts/SelfSigned: "
                    + isTrustAllHosts);
            if (isSSL) {
                httpClient = isTrustAllHosts ? createSelfSignedCertificateClient() : createCertificateClient();
            } else {
                httpClient = HttpClients.createDefault();
            }
            clientConnectionMap.put(purpose, httpClient);
        }
        return httpClient;
    }

    public Object getRequestObject(String method, String target, String contentType, byte[] postContentBytes)
            throws Exception {
        
        // Any method other than exactly "POST" builds a GET.
        boolean isPost = method.equals("POST"); 
        HttpRequestBase request = !isPost ? new HttpGet(target) : new HttpPost(target);
        // Content-Type is set on GET requests as well.
        request.setHeader("Content-Type", contentType);
        if (proxyRequestConfig != null) {
            request.setConfig(proxyRequestConfig);
        }
        // A body is attached only for a POST with non-null bytes, which are decoded with the
        // default charset. Form-encoded content is parsed into pairs and encoded again, and
        // anything else is sent as a UTF-8 string.
        if (isPost && (postContentBytes != null)) {
            String postContent = new String(postContentBytes);
            if (contentType.contains("application/x-www-form-urlencoded")) {
                ((HttpPost)request).setEntity(getPostContent(postContent));
            } else {
                ((HttpPost)request).setEntity(new StringEntity(postContent, "UTF-8"));
            }
        }
        return request;
    }

    public Object executeCall(Object clientObject, Object requestObject) throws Exception {

        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = (CloseableHttpClient) clientObject;
        HttpRequestBase request = (HttpRequestBase) requestObject;

        if (proxyRequestConfig == null) {
            response = httpClient.execute(request);
        } else {
            URI uri = request.getURI();
            // With a proxy configured, the target host is taken from the request URI and passed
            // explicitly.
            response = httpClient.execute(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), request);
        }
        
        return response;
    }

    /**
     * Callers should call this after reading the response so its connection is released. A close
     * failure is only logged.
     */
    public void closeResponse(Object responseObject) {
        CloseableHttpResponse response = (CloseableHttpResponse) responseObject;
        try {
            response.close();
        } catch (Exception e) {
            logger.logWarning(false, "Not closing Response correctly, error: " + e);
        }        
    }
    
    public int getResponseCode(Object responseObject) {
        CloseableHttpResponse response = (CloseableHttpResponse) responseObject;
        return response.getStatusLine().getStatusCode();
    }

    /**
     * Returns null when the response has no entity. Reading consumes the entity stream, so a
     * second call cannot return the body again.
     */
    public byte[] getResponseBytes(Object responseObject) throws Exception {
        CloseableHttpResponse response = (CloseableHttpResponse) responseObject;
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            return EntityUtils.toByteArray(entity);
        }
        return null;
    }

    /**
     * setHeader replaces an existing header of the same name, such as the Content-Type set in
     * getRequestObject.
     */
    public void addHeader(Object request, String key, String value) {
        HttpRequestBase r = (HttpRequestBase) request;
        r.setHeader(key, value);
    }

    /**
     * "a=1&b=x%20y&c" becomes the pairs (a,"1"), (b,"x y") and (c,""). They are then encoded again
     * as a UTF-8 form entity. URLDecoder also turns '+' into a space.
     */
    private StringEntity getPostContent(String encodedPost) throws Exception {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        String[] parts = encodedPost.split("&");
        for (String part : parts) {
            String[] kvs = part.split("=", 2);
            nvps.add(new BasicNameValuePair(URLDecoder.decode(kvs[0], "UTF-8"),
                    kvs.length > 1 ? URLDecoder.decode(kvs[1], "UTF-8") : ""));
        }
        return new UrlEncodedFormEntity(nvps, "UTF-8");
    }

    /**
     * TrustSelfSignedStrategy accepts self-signed certificate chains, and NoopHostnameVerifier
     * skips hostname matching. Protocols are limited to allowedTLSVersions as it stands at
     * creation time, and the null cipher list leaves the default suites.
     */
    private CloseableHttpClient createSelfSignedCertificateClient()
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        SSLContext sslContext = SSLContextBuilder.create().loadTrustMaterial(new TrustSelfSignedStrategy()).build();
        HostnameVerifier allowAllHosts = new NoopHostnameVerifier();
        SSLConnectionSocketFactory connectionFactory = new SSLConnectionSocketFactory(sslContext, allowedTLSVersions,
                null, allowAllHosts);
        return HttpClients.custom().setSSLSocketFactory(connectionFactory).build();
    }

    private CloseableHttpClient createCertificateClient()
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        // Uses the default SSLContext trust material and the default hostname verifier, limited to
        // the current allowedTLSVersions.
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(SSLContexts.createDefault(),
                allowedTLSVersions, null,
                SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        return HttpClients.custom().setSSLSocketFactory(sslsf).build();
    }

    /**
     * user "u" and password "p" become "u:p", and its default-charset bytes are encoded by
     * encodeUtils.
     */
    public String createBasicAuthenticationHeaderValue(String user, String password) {
        String userPass = user + ":" + password;
        String encoded = encodeUtils.encodeToString(userPass.getBytes());
        return "Basic " + encoded;
    }

    /**
     * The message begins with the exception class name, so indexOf > 0 holds whenever the phrase
     * appears. For example, a ConnectException saying "Connection refused" gets the not-listening
     * note. Any exception other than a ConnectException just gets a trailing newline.
     */
    public String createErrorMessage(Exception e, int code, String msg) {
        String errorMsg = e.getClass().getName() + ": " + e.getMessage() + " Response Code: " + code
                + "\nResponse Msg: " + msg;
        if (errorMsg.contains("java.net.ConnectException")) {
            if (errorMsg.indexOf("Connection refused") > 0) {
                errorMsg = errorMsg + ", Server is not listening on that port";
            } else if (errorMsg.indexOf("Connection timed out") > 0) {
                errorMsg = errorMsg + ", Server host is not up";
            } else {
                errorMsg = errorMsg + ", Miscellaneous Network connection error exists: " + e;
            }
        } else {
            errorMsg = errorMsg + "\n";
        }
        return errorMsg;
    }
}
