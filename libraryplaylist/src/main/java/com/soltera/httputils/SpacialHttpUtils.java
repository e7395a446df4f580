/*
 * Static helpers for the program's HTTPS REST calls. restGetRequest, restPostRequest and
 * restDeleteRequest each build a new HttpClient with the user agent, Basic credentials for the
 * target host, RequestRetryHandler, the shared 200-second timeouts and getSSLSocketFactory, then
 * send the request with a preemptive Basic auth cache and return the raw response.
 * restCallWithCallableRestHandler picks a Callable handler by method name and runs it on a
 * one-thread executor, folding failures of the call into one network-failure exception.
 * getBodyFromResponse turns a response into a body string or an exception by status code, and
 * USER_AGENT is shared mutable state rewritten by each getUserAgent call.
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
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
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
   * Rewritten on every getUserAgent call, which each request builder makes, so after the first
   * call it holds the prefix plus the manifest version or 0.0.0.
   */
  private static String USER_AGENT = "LibraryImportUtil/local";
  /**
   * 200000 ms, that is 200 seconds, for connecting, for leasing a connection and for each socket
   * read; every client built here uses it.
   */
  private static final RequestConfig requestConfig = RequestConfig.custom()
      .setConnectTimeout(200000).setConnectionRequestTimeout(200000)
      .setSocketTimeout(200000).build();
    
  /**
   * The method name is matched case-insensitively, so get works like GET, while any other name
   * throws Incompatible http method before anything is submitted; jsonData is used only for POST.
   */
  public static HttpResponse restCallWithCallableRestHandler(String httpMethod, String username,
      String password, String host, int port, String pathWithParams,
      String jsonData)  throws Exception {
    Callable<HttpResponse> worker = null;
    HttpResponse response = null;
    ExecutorService executor = Executors.newSingleThreadExecutor();
    switch (httpMethod.toUpperCase()) {
      case "GET":
        worker = new CallableGetRestHandler(host, port, pathWithParams, username, password);
        break;
      case "POST":
        worker = new CallablePostRestHandler(host, port, pathWithParams, username, password,
            jsonData);
        break;
      case "DELETE":
        worker = new CallableDeleteRestHandler(host, port, pathWithParams, username, password);
        break;
      default:
        throw new Exception(String.format(
            "Incompatible http method: %s", httpMethod));
    }
    try {
      // invokeAll with no time limit blocks until the single worker has finished, normally or by
      // throwing.
      List<Future<HttpResponse>> futures = executor.invokeAll(Arrays.asList(worker));
      if (futures.get(0).isCancelled()) {
        throw new Exception("Timeout while getting storage information");
      }
      // get rethrows a worker failure wrapped in ExecutionException, which the catch below
      // handles.
      response = futures.get(0).get();
    } catch (Exception ex) {
      // Any failure here, including the cancellation exception above, is logged at debug level
      // with its stack, printed to standard output and rethrown with the same network-failure
      // message, keeping the original as cause.
      LOGGER.debug(String.format("Rest call has failed with message: %s.", ex.getMessage()), ex);
      System.out.println("Network failure: Please check your connectivity and try again.");
      throw new Exception("Network failure: Please check your connectivity and try again.", ex);
    } finally {
      // Runs on success and failure alike; each call makes its own executor.
      executor.shutdown();
    }
    return response;
  }
  
  /**
   * Reads the version attribute from the classpath manifests; with no such attribute, or on any
   * read error, the result is LibraryImportUtil/0.0.0.
   */
  public static String getUserAgent() {
    String version = "0.0.0";
    try {
      if (Manifests.exists("Spacial-Version")) {
        version = Manifests.read("Spacial-Version");
      } else {
        LOGGER.debug("Build properties error, revision number not found");
      }
    } catch (Exception ex) {
      LOGGER.debug("Build properties error", ex);
    }
    USER_AGENT = "LibraryImportUtil/" + version;
    LOGGER.log(Level.TRACE, "The useragent is: {}", USER_AGENT);
    return USER_AGENT;
  }
  
  /**
   * Http GET (with retry for failures)
   *
   * @param pathWithParams path with parameters
   * @return HttpResponse
   */
  public static HttpResponse restGetRequest(String host, int port, String pathWithParams, String username, String password) throws Exception {
    // These requests always use https, so even a local host is reached over TLS.
    HttpHost targetHost = new HttpHost(host, port, "https");
    // Each call builds its own client with the shared timeouts and a new retry handler.
    CloseableHttpClient httpclient = HttpClients.custom().setUserAgent(getUserAgent())
        .setDefaultCredentialsProvider(getDefaultCredentialsProvider(targetHost, username, password))
        .setRetryHandler(new RequestRetryHandler()).setDefaultRequestConfig(requestConfig)
        .setSSLSocketFactory(getSSLSocketFactory())
        .build();
    try {
      // Create AuthCache instance
      AuthCache authCache = new BasicAuthCache();
      // Generate BASIC scheme object and add it to the local
      // auth cache
      BasicScheme basicAuth = new BasicScheme();
      // A BasicScheme cached for the host makes the client send the credentials with the first
      // request instead of waiting for a 401 challenge.
      authCache.put(targetHost, basicAuth);
      // Add AuthCache to the execution context
      HttpClientContext localContext = HttpClientContext.create();
      localContext.setAuthCache(authCache);
      HttpGet httpget = new HttpGet(pathWithParams);
      // The response comes back unread, and the caller consumes it, for example through
      // getBodyFromResponse.
      CloseableHttpResponse response = httpclient.execute(targetHost, httpget, localContext);
      return response;
    } catch (IOException ex) {
      String errorMessage = String.format("HTTP GET failed for: {pathWithParams:%s} ",
          pathWithParams);
      LOGGER.debug(errorMessage, ex);
      throw new Exception(errorMessage+"-->"+ex.getMessage());
    }
  }

  /**
   * HttpPost
   *
   * @param pathWithParams path with parameters
   * @param jsonData json body
   * @return HttpResponse
   */
  public static HttpResponse restPostRequest(String host, int port, String pathWithParams, String username, String password, String jsonData) throws Exception {
    HttpHost targetHost = new HttpHost(host, port, "https");
    CloseableHttpClient httpclient = HttpClients.custom().setUserAgent(getUserAgent())
        .setDefaultCredentialsProvider(getDefaultCredentialsProvider(targetHost, username, password))
        .setRetryHandler(new RequestRetryHandler()).setDefaultRequestConfig(requestConfig)
        .setSSLSocketFactory(getSSLSocketFactory())
        .build();
    try {
      // Create AuthCache instance
      AuthCache authCache = new BasicAuthCache();
      // Generate BASIC scheme object and add it to the local
      // auth cache
      BasicScheme basicAuth = new BasicScheme();
      authCache.put(targetHost, basicAuth);
      // Add AuthCache to the execution context
      HttpClientContext localContext = HttpClientContext.create();
      localContext.setAuthCache(authCache);
      HttpPost httpPost = new HttpPost(pathWithParams);
      // The JSON content type is sent even when jsonData is null, and then the request has no
      // body.
      httpPost.setHeader("Content-Type", "application/json");
      if (jsonData != null) {
        // The body is encoded as UTF-8.
        httpPost.setEntity(new StringEntity(jsonData, StandardCharsets.UTF_8));
      }
      CloseableHttpResponse response = httpclient.execute(targetHost, httpPost, localContext);
      return response;
    } catch (IOException | UnsupportedCharsetException ex) {
      String errorMessage = String.format(
          "HTTP POST failed for:{pathWithParams:%s,jsonData:%s} ", pathWithParams, jsonData);
      LOGGER.debug(errorMessage, ex);
      throw new Exception(errorMessage+"-->"+ex.getMessage());
    }
  }

  /**
   * HttpDelete
   *
   * @param pathWithParams path with parameters
   * @return HttpResponse
   */
  public static HttpResponse restDeleteRequest(String host, int port, String pathWithParams, String username, String password) throws Exception {
    HttpHost targetHost = new HttpHost(host, port, "https");
    CloseableHttpClient httpclient = HttpClients.custom().setUserAgent(getUserAgent())
        .setDefaultCredentialsProvider(getDefaultCredentialsProvider(targetHost, username, password))
        .setRetryHandler(new RequestRetryHandler()).setDefaultRequestConfig(requestConfig)
        .setSSLSocketFactory(getSSLSocketFactory())
        .build();
    try {
      // Create AuthCache instance
      AuthCache authCache = new BasicAuthCache();
      // Generate BASIC scheme object and add it to the local
      // auth cache
      BasicScheme basicAuth = new BasicScheme();
      authCache.put(targetHost, basicAuth);
      // Add AuthCache to the execution context
      HttpClientContext localContext = HttpClientContext.create();
      localContext.setAuthCache(authCache);
      HttpDelete httpdelete = new HttpDelete(pathWithParams);
      CloseableHttpResponse response = httpclient.execute(targetHost, httpdelete, localContext);
      return response;
    } catch (IOException ex) {
      String errorMessage = String.format("HTTP DELETE failed for: {pathWithParams:%s} ",
          pathWithParams);
      LOGGER.debug(errorMessage, ex);
      throw new Exception(errorMessage+"-->"+ex.getMessage());
    }
  }

  private static SSLConnectionSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {

    // The context built here is initialised again on the next line, so certificate checks are
    // whatever HttpsTrustManager decides, and host names are checked with the library's
    // browser-compatible verifier.
    SSLContext sslcontext = SSLContexts.custom().useSSL().build();
    sslcontext.init(null, new X509TrustManager[]{new HttpsTrustManager()}, new SecureRandom());
    SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(sslcontext,
        SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    return factory;
  }

  /**
   * Credentials are scoped to the target host and port, so the client offers them only there.
   */
  private static CredentialsProvider getDefaultCredentialsProvider(final HttpHost targetHost, String username, String password) {
    // Basic credential provider
    CredentialsProvider credsProvider = new BasicCredentialsProvider();
    credsProvider.setCredentials(new AuthScope(targetHost.getHostName(),
        targetHost.getPort()),
        new UsernamePasswordCredentials(username, password));
    return credsProvider;
  }

  /**
   * Decides after each IOException whether to send the request again; with the default maxRetry of
   * 4 a request runs at most four times.
   */
  private static class RequestRetryHandler implements HttpRequestRetryHandler {

    private int maxRetry = 4;

    public RequestRetryHandler() {
    }

    public RequestRetryHandler(int maxRetry) {
      this.maxRetry = maxRetry;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount,
        HttpContext context) {
      // executionCount counts attempts so far, starting at 1, so the waits are 5 s after the first
      // failure and 10 s after the second and third, and the fourth failure stops, giving at most
      // 25 s of sleeping.
      if (executionCount >= maxRetry) {
        return false;
      }
      // Interrupted I/O, unknown hosts, connect timeouts and TLS errors fail at once without any
      // wait.
      if (exception instanceof InterruptedIOException) {
        return false;
      }
      if (exception instanceof UnknownHostException) {
        return false;
      }
      if (exception instanceof ConnectTimeoutException) {
        return false;
      }
      if (exception instanceof SSLException) {
        return false;
      }
      try {
        Thread.sleep(executionCount < 2 ? 5 * 1000 : 10 * 1000);
      } catch (InterruptedException ex) {
        // An interrupt during the wait ends the retries.
        return false;
      }

      HttpClientContext clientContext = HttpClientContext.adapt(context);
      HttpRequest request = clientContext.getRequest();
      // Only requests without a body, GET and DELETE here, are sent again; a POST carries an
      // entity and is not.
      boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
      return idempotent;
    }
  }
  
  /**
   * 200 and 201 count as success; 401 throws Authentication failed, and any other code throws Call
   * failed with the reason phrase.
   */
  public static String getBodyFromResponse(HttpResponse response) throws Exception {
    String body = null;
    StatusLine statusLine = response.getStatusLine();

    if (statusLine.getStatusCode() != 200 && statusLine.getStatusCode() != 201) {
      if (statusLine.getStatusCode() == 401) {
        throw new Exception("Authentication failed");
      }
      
      throw new Exception(String.format("Call failed : %s", statusLine.getReasonPhrase()));
    }
    
    // Only a 200 body is read, while a 201 is logged at error level and returns null.
    if (statusLine.getStatusCode() == 200) {
      HttpEntity entity = response.getEntity();
      String inputLine;
      try (InputStream is = entity.getContent();
              Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
              BufferedReader in = new BufferedReader(reader)) {
          while ((inputLine = in.readLine()) != null) {
              // Lines are joined with \n and the last one gets no newline, so CRLF endings become
              // \n, and an empty body leaves null.
              body = body == null ? inputLine : body + "\n" + inputLine;
          }
      } catch (IOException | IllegalStateException ex) {
          // Read failures are printed and rethrown unchanged.
          System.out.println("Failed to send HTTP POST request due to: " + ex);
          throw ex;
      }
    } else {
      LOGGER.error("Server responded with status code: " + statusLine.getStatusCode());
    }
    return body;
  }
}
