/*
 * Sends HTTP requests for the Salesforce integration through one shared Apache HttpClient, which
 * is built on first use and reused for every later call. The client uses a pooled connection
 * manager whose https sockets allow only the listed TLS versions. It reads JVM proxy system
 * properties when the app property asks for that, and applies one connect and socket timeout taken
 * from ZAppProperties in seconds. Because the client is built only once, later changes to those
 * properties do not reach it.
 */
package com.quatatia.salesforce.service;

import com.quatatia.salesforce.properties.ZAppProperties;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.log4j.Logger;

public class SalesforceHttpClientImpl implements ZHttpClient {
    /**
     * Pooled connections live for 60 000 ms; after that the pool no longer reuses them.
     */
    private final long DEFAULT_CONNECTION_EXPIRATION = 60 * 1000;

    private final Logger logger = Logger.getLogger(this.getClass());

    private final ZAppProperties zAppProperties;

    /**
     * volatile so the double-checked initialization in execute publishes a fully built client to
     * other threads.
     */
    private volatile HttpClient httpClient;

    public SalesforceHttpClientImpl(ZAppProperties zAppProperties) {
        this.zAppProperties = zAppProperties;
    }

    @Override
    public long getConnectionTimeout() {
        // Returns the timeout in milliseconds, reading the setting again on each call, unlike the
        // client, which keeps the value it was built with.
        return Long.valueOf(getTimeoutInMillisFromSettings());
    }

    @Override
    public HttpResponse execute(HttpRequestBase httpRequestBase) throws IOException, NoSuchAlgorithmException {
        // The first null test avoids locking once the client exists. The second test inside the
        // lock stops two threads that both saw null from each building a client.
        if (httpClient == null) {
            synchronized (this) {
                if (httpClient == null) {
                    httpClient = createClient();
                }
            }
        }

        return httpClient.execute(httpRequestBase);
    }

    private static Registry<ConnectionSocketFactory> getRegistry() throws NoSuchAlgorithmException {
        // https sockets use the JVM default SSLContext, allow only the listed protocols, and keep
        // the default cipher suites (null) and the default hostname verifier. Plain http uses an
        // unencrypted socket factory.
        SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(SSLContext.getDefault(),
                new String[]{"TLSv1.2", "TLSv1.1"}, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

        return RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", socketFactory)
                .build();
    }

    private HttpClient createClient() throws NoSuchAlgorithmException {
        // The null arguments leave the library defaults in place for the connection factory, the
        // scheme port resolver and the DNS resolver.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(getRegistry(), null,
                null, null, DEFAULT_CONNECTION_EXPIRATION, TimeUnit.MILLISECONDS);

        // At most 200 pooled connections in total, and 20 per route.
        cm.setMaxTotal(200);
        cm.setDefaultMaxPerRoute(20);

        HttpClientBuilder client = null;
        // The builder starts from system properties, which include the proxy settings, only when
        // the flag is set; otherwise it stays null for the branches below.
        if (zAppProperties.isUseJiraProxySettings()) {
            client = HttpClients.custom().useSystemProperties();
        }

        Integer timeout = getTimeoutInMillisFromSettings();
        // A readable timeout is used for both connect and socket timeouts. When it is null,
        // neither is set and the library defaults apply.
        if (timeout != null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(timeout)
                    .setSocketTimeout(timeout)
                    .build();

            if (client != null) {
                client = client.setDefaultRequestConfig(config);
            } else {
                client = HttpClients.custom().setDefaultRequestConfig(config);
            }
        }

        if (client == null) {
            // With no proxy flag and no timeout, a plain builder is used.
            client = HttpClients.custom();
        }

        return client.setConnectionManager(cm)
                .build();
    }

    private Integer getTimeoutInMillisFromSettings() {
        Integer timeout = null;

        try {
            // For example, a setting of 30 seconds gives 30 000 ms. The long is narrowed with
            // intValue, so results above Integer.MAX_VALUE milliseconds wrap around.
            timeout = Long.valueOf(TimeUnit.SECONDS.toMillis(zAppProperties.getSfResponseRequestTimeout())).intValue();
        } catch(Exception e) {
            // Any exception while reading or converting the setting is logged, and the method
            // returns null.
            logger.error("Cannot parse timeout=" + zAppProperties.getSfResponseRequestTimeout() +" seconds.");
        }
        return timeout;
    }
}
