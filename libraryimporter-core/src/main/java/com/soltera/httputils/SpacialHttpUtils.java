/*
 * Sends HTTPS GET, POST and DELETE calls with basic authentication to a REST host and turns their
 * responses into body text. Each request method builds a fresh HTTP client from the shared static
 * timeout config, a per-call credentials provider, the TLS socket factory and a new retry handler.
 * It then primes an auth cache so the credentials go out with the first request.
 * restCallWithCallableRestHandler picks a Callable handler by method name and runs it on a
 * one-thread executor, folding any failure into one network-failure exception. Callers pass the
 * returned response to getBodyFromResponse, which checks the status and reads the entity.
 */
package com.soltera.httputils;

import com.jcabi.manifests.Manifests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SpacialHttpUtils {

    private static final Logger LOGGER = LogManager.getLogger(SpacialHttpUtils.class.getName());

    /**
     * Holds the last agent string built; getUserAgent overwrites it on every call, so the local
     * value only stands until the first request is made.
     */
    private static String USER_AGENT = "LibraryImportUtil/local";    

    /**
     * Shared by every client built here: the connect, pool-lease and socket-read timeouts are each
     * 200000 ms, that is 200 seconds, so a call that stalls at any one of these stages may wait
     * that long before failing.
     */
    private static final RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(200000)
            .setConnectionRequestTimeout(200000)
            .setSocketTimeout(200000)
            .build();

    /**
     * Execute REST call using a Callable handler on a single-thread executor.
     * @param httpMethod 
     * @param username
     * @param password
     * @param host
     * @param port
     * @param pathWithParams
     * @param jsonData
     * @return
     * @throws Exception 
     */
    public static HttpResponse restCallWithCallableRestHandler(String httpMethod,
                                            String username,
                                            String password,
                                            String host,
                                            int port,
                                            String pathWithParams,
                                            String jsonData) throws Exception{
        
        Callable<HttpResponse> worker = null;
        HttpResponse response = null;
        
        // A new executor is made per call; the finally block shuts it down once the worker has
        // run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        
        // Matching ignores case, so "get" selects the GET handler; a null method throws
        // NullPointerException here, and an unknown one such as "PUT" throws before any request is
        // sent.
        switch(httpMethod.toUpperCase()){
            case("GET"):
                worker = new CallableGetRestHandler(host, port, pathWithParams, username, password);
                break;
            case("POST"):  
                worker = new CallablePostRestHandler(host, port, pathWithParams, username, password, jsonData);
                break;
            case("DELETE"):  
                worker = new CallableDeleteRestHandler(host, port, pathWithParams, username, password);
                break;
            default:
                throw new Exception(String.format("Incompatible http method: %s",httpMethod));            
        }          
        
        try {
            // invokeAll blocks until the single worker completes, so this method returns only
            // after the request has finished, despite the executor.
            List<Future<HttpResponse>> futures = executor.invokeAll(Arrays.asList(worker));
            if (futures.get(0).isCancelled()) {
                throw new Exception("Timeout while getting storage information");
            }
            // get() rethrows a worker failure wrapped in ExecutionException, and the catch below
            // replaces it, keeping it as the cause.
            response = futures.get(0).get();
        } catch (Exception ex) {
            // Every failure inside the try, whatever its cause, is logged at debug with its stack,
            // echoed to standard output and rethrown with one generic message; the real reason
            // survives only as the cause.
            LOGGER.debug(String.format("Rest call has failed with message: %s.", ex.getMessage()), ex);
            System.out.println("Network failure: Please check your connectivity and try again.");
            throw new Exception("Network failure: Please check your connectivity and try again.", ex);
        } finally {
            executor.shutdown();
        }
        
        return response;
    }

   /**
     * Calculate the User agent based on build name and version.
     *
     * @return
     */
    public static String getUserAgent() {
        // Falls back to 0.0.0 when the manifest lacks the attribute or reading it fails, giving
        // the agent LibraryImportUtil/0.0.0.
        String version = "0.0.0";
        try {
            // Spacial-Version is looked up among the manifest attributes that jcabi-manifests
            // loads from the classpath; a value of 2.1.0, for example, yields
            // LibraryImportUtil/2.1.0.
            if (Manifests.exists("Spacial-Version")) {
                version = Manifests.read("Spacial-Version");
            } else {
                LOGGER.debug("Build properties error, revision number not found");
            }
        } catch (Exception ex) {
            LOGGER.debug("Build properties error", ex);
        }
        USER_AGENT = "LibraryImportUtil/" + version;
        LOGGER.log(Level.TRACE, "The useragent is: {}",  USER_AGENT);
        return USER_AGENT;
    }

    /**
     * Execute a HTTP(S) GET request.
     *
     * @param host
     * @param port
     * @param pathWithParams - URL and parameters
     * @param username
     * @param password
     * @return CloseableHttpResponse
     * @throws Exception 
     */
    public static HttpResponse restGetRequest(String host,
                                            int port,
                                            String pathWithParams,
                                            String username,
                                            String password) throws Exception {

        // The scheme is fixed to https, so the port must serve TLS; the same host and port also
        // scope the credentials given to the client.
        HttpHost targetHost = new HttpHost(host, port, "https");
        // getUserAgent rereads the manifest on each request, and the retry handler is created anew
        // per client, so no state carries over between calls.
        CloseableHttpClient httpclient = HttpClients.custom()
                .setUserAgent(getUserAgent())
                .setDefaultCredentialsProvider(getDefaultCredentialsProvider(targetHost, username, password))
                .setRetryHandler(new RequestRetryHandler())
                .setDefaultRequestConfig(requestConfig)
                .setSSLSocketFactory(getSSLSocketFactory())
                .build();
        try {

            // Putting a BasicScheme in the cache for the target host makes the client send the
            // Authorization header on the first request instead of waiting for a 401 challenge.
            AuthCache authCache = new BasicAuthCache();
            BasicScheme basicAuth = new BasicScheme();
            authCache.put(targetHost, basicAuth);

            HttpClientContext localContext = HttpClientContext.create();
            localContext.setAuthCache(authCache);

            HttpGet httpget = new HttpGet(pathWithParams);

            // Any retries the handler allows happen inside execute; the returned response still
            // holds its connection until the caller consumes the entity, as getBodyFromResponse
            // does.
            CloseableHttpResponse response = httpclient.execute(targetHost, httpget, localContext);

            return response;
        } catch (IOException ex) {
            // Only IOException is caught; the thrown message joins this text and the IOException
            // message with "-->".
            String errorMessage = String.format("HTTP GET failed for: {pathWithParams:%s} ", pathWithParams);
            LOGGER.debug(errorMessage, ex);
            throw new Exception(errorMessage + "-->" + ex.getMessage());
        }
    }

    /**
     * Execute a HTTP(S) POST request.
     *
     * @param host
     * @param port
     * @param pathWithParams - URL and parameters
     * @param jsonData       - POST body or null
     * @param username
     * @param password
     * @return CloseableHttpResponse
     * @throws Exception 
     */
    public static HttpResponse restPostRequest(String host,
                                            int port,
                                            String pathWithParams,
                                            String username,
                                            String password,
                                            String jsonData) throws Exception {

        HttpHost targetHost = new HttpHost(host, port, "https");
        CloseableHttpClient httpclient = HttpClients.custom()
                .setUserAgent(getUserAgent())
                .setDefaultCredentialsProvider(getDefaultCredentialsProvider(targetHost, username, password))
                .setRetryHandler(new RequestRetryHandler())
                .setDefaultRequestConfig(requestConfig)
                .setSSLSocketFactory(getSSLSocketFactory())
                .build();

        try {

            AuthCache authCache = new BasicAuthCache();
            BasicScheme basicAuth = new BasicScheme();
            authCache.put(targetHost, basicAuth);
            HttpClientContext localContext = HttpClientContext.create();
            localContext.setAuthCache(authCache);

            // HttpPost carries an entity, so the retry handler never re-sends this request after
            // an I/O error.
            HttpPost httpPost = new HttpPost(pathWithParams);

            // JSON body sent as UTF-8; a null body sends none.
            httpPost.setHeader("Content-Type", "application/json");
            if (jsonData != null) {
                httpPost.setEntity(new StringEntity(jsonData, StandardCharsets.UTF_8));
            }
            CloseableHttpResponse response = httpclient.execute(targetHost, httpPost, localContext);

            return response;

        } catch (IOException | UnsupportedCharsetException ex) {
            // UnsupportedCharsetException is caught alongside IOException, and both are reported
            // with the path and the JSON body in the message.
            String errorMessage = String.format("HTTP POST failed for:{pathWithParams:%s,jsonData:%s} ", pathWithParams, jsonData);
            LOGGER.debug(errorMessage, ex);
            throw new Exception(errorMessage + "-->" + ex.getMessage());
        }
    }
    
    /**
     * Execute a HTTP(S) DELETE request.
     *
     * @param host
     * @param port
     * @param pathWithParams - URL and parameters
     * @param username
     * @param password
     * @return CloseableHttpResponse
     * @throws Exception 
     */
    public static HttpResponse restDeleteRequest(String host,
                                            int port,
                                            String pathWithParams,
                                            String username,
                                            String password) throws Exception {

        HttpHost targetHost = new HttpHost(host, port, "https");
        CloseableHttpClient httpclient = HttpClients.custom()
                .setUserAgent(getUserAgent())
                .setDefaultCredentialsProvider(getDefaultCredentialsProvider(targetHost, username, password))
                .setRetryHandler(new RequestRetryHandler())
                .setDefaultRequestConfig(requestConfig)
                .setSSLSocketFactory(getSSLSocketFactory())
                .build();
        try {

            AuthCache authCache = new BasicAuthCache();
            BasicScheme basicAuth = new BasicScheme();
            authCache.put(targetHost, basicAuth);

            HttpClientContext localContext = HttpClientContext.create();
            localContext.setAuthCache(authCache);

            // HttpDelete carries no entity, so the retry handler treats it as idempotent and may
            // repeat it after an I/O error.
            HttpDelete httpdelete = new HttpDelete(pathWithParams);

            CloseableHttpResponse response = httpclient.execute(targetHost, httpdelete, localContext);

            return response;
        } catch (IOException ex) {
            String errorMessage = String.format("HTTP DELETE failed for: {pathWithParams:%s} ", pathWithParams);
            LOGGER.debug(errorMessage, ex);
            throw new Exception(errorMessage + "-->" + ex.getMessage());
        }
    }
    

    /**
     * Retrieve SSLConnectionSocketFactory
     * @return
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException 
     */
    private static SSLConnectionSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException,
            KeyManagementException {
        // No key or trust material is added to the TLS context, and the factory checks the server
        // certificate name against the host with HttpClient's browser-compatible verifier.
        SSLContext sslcontext = SSLContexts.custom()
                .useTLS()
                .build();
        SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(sslcontext, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        return factory;
    }
    
    
    /**
     * Retrieve CredentialsProvider
     * @param targetHost
     * @param username
     * @param password
     * @return 
     */
    private static CredentialsProvider getDefaultCredentialsProvider(HttpHost targetHost, String username, String password) {
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // The credentials apply only to the exact host name and port of the target, matching the
        // scope of the cached BasicScheme.
        credsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(username, password));
        return credsProvider;
    }

    /**
     * Handles request attempts with increasing delay.
     */
    private static class RequestRetryHandler implements HttpRequestRetryHandler {

        /**
         * Execution count at which retrying stops: with 4, a request runs at most four times,
         * retried after its first, second and third failures.
         */
        private int maxRetry = 4;

        public RequestRetryHandler() {
        }

        public RequestRetryHandler(int maxRetry) {
            this.maxRetry = maxRetry;
        }

        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            // Once executionCount reaches maxRetry, here the fourth failed attempt, the failure is
            // passed on to the caller.
            if (executionCount >= maxRetry) {
                return false;
            }
            // Socket read timeouts are InterruptedIOException subclasses, so a read that exceeds
            // the 200-second limit ends here without a retry.
            if (exception instanceof InterruptedIOException) {
                // Do not retry interrupted connections.
                return false;
            }
            if (exception instanceof UnknownHostException) {
                // Do not retry an unknown host.
                return false;
            }
            if (exception instanceof ConnectTimeoutException) {
                // Do not retry connection timeouts.
                return false;
            }
            if (exception instanceof SSLException) {
                // SSL handshake exception
                return false;
            }
            try {
                // The first retry waits 5 s and later ones 10 s: a GET that fails three times
                // waits 5 + 10 + 10 = 25 seconds in all before its fourth and last attempt.
                Thread.sleep(executionCount < 2 ? 5000 : 10000); // increase delay
            } catch (InterruptedException ex) {
                // An interrupt during the wait cancels the retry.
                return false;
            }

            HttpClientContext clientContext = HttpClientContext.adapt(context);
            HttpRequest request = clientContext.getRequest();
            // Retry if the request is considered idempotent.
            boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
            return idempotent;
        }
    }
    
    /**
     * Treats 200 and 201 as success and turns every other status into an exception; only a 200
     * body is read.
     */
    public static String getBodyFromResponse(HttpResponse response) throws Exception{
      
        String body = null;
        
        StatusLine statusLine = response.getStatusLine();
        // A 404 with reason Not Found throws "Call failed : Not Found"; a 401 throws
        // "Authentication failed" whatever its reason phrase.
        if (statusLine.getStatusCode() != HttpStatus.SC_OK && statusLine.getStatusCode() != HttpStatus.SC_CREATED) {
            if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                throw new Exception("Authentication failed");
            } else {
                throw new Exception(String.format("Call failed : %s", statusLine.getReasonPhrase()));
            }
        } else {
            
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    
                HttpEntity entity = response.getEntity();
                // Closing the content stream releases the connection. The body is read as UTF-8,
                // the service's JSON encoding.
                try (InputStream is = entity.getContent();
                    Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
                    BufferedReader in = new BufferedReader(reader)) {

                    String inputLine;
                    // Lines are joined with \n. An empty body gives null.
                    while ((inputLine = in.readLine()) != null) {
                        // For the content "a\r\nb\n", readLine yields "a" and "b", giving "a\nb":
                        // line endings become \n and a trailing one is dropped.
                        body = body == null ? inputLine : body + "\n" + inputLine;
                    }
                } catch (IOException | IllegalStateException ex) {
                    System.out.println("Failed to send HTTP POST request due to: " + ex);
                    // The exception is printed, then rethrown unchanged to the caller.
                    throw ex;
                }
            }else{
                // A 201 is logged at error level and the method returns null without reading the
                // entity.
                LOGGER.error("Server responded with status code: " + statusLine.getStatusCode());

            }
        }
        return body;
    }
}
