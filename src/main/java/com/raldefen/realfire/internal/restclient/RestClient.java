/*
 * Wraps an Apache HttpClient with a base URL, default headers, proxy settings from ProxyProvider
 * and timeouts from Preferences, and offers GET, POST, PUT, download and raw-method helpers. The
 * typed helpers build requests through newGet, newPost and newPut, which resolve relative URLs
 * against baseUrl and give each request the instance headers and a fresh config via applyDefaults.
 * Requests then run through executeChecked, which turns any non-200 status into
 * SessionExpiredException, FaultCodeException or RestException; executeRaw skips that check and
 * returns status, headers and body as a RestResponse. Callers that read text release the pooled
 * connection with consumeQuietly in a finally block.
 */
package com.raldefen.realfire.internal.restclient;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.exception.SfdcError;
import com.raldefen.realfire.internal.connection.ConnectionException;
import com.raldefen.realfire.internal.connection.ConnectionException2;
import com.raldefen.realfire.internal.connection.SessionExpiredException;
import com.raldefen.realfire.internal.connection.api.FaultCodeException;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.restclient.model.HttpMethod;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.preferences.ProxyProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class RestClient {

    private static final Logger2 LOG = new Logger2(RestClient.class.getName());

    /**
     * Mutable shared instance built with no base URL; resetDefault swaps in a new one, which is
     * the way a changed certificate preference takes effect, because createConnectionManager reads
     * it only at construction.
     */
    public static RestClient instance = new RestClient();

    private HttpClient httpClient;

    private String baseUrl;

    /**
     * Sent on every request built by applyDefaults; the constructor adds a JSON Content-type only
     * when the exact key 'Content-type' is absent, and map keys are case-sensitive, so a caller
     * key 'Content-Type' leads to both headers being sent.
     */
    private Map<String, String> headers;

    /**
     * Read by applyDefaults for every request; when false, the RequestConfig built there leaves
     * timeouts unset.
     */
    private boolean applyTimeouts = true;

    /**
     * Set as a side effect of applyProxy only when the proxy has a non-blank user name, so the
     * constructor must call applyProxy before it reads this field.
     */
    private CredentialsProvider proxyCredentials;

    private JsonMapper jsonMapper = JsonMapper.INSTANCE;

    /**
     * Applied by serializeBody to outgoing JSON and by fetchObject to response text, which means
     * only the postJsonAs and postObjectAs paths pass through it.
     */
    private final CryptoHelper responseCodec = CryptoHelper.INSTANCE;

    /**
     * Chains down to the five-argument constructor with no base URL, no extra headers, no redirect
     * following and timeouts taken from Preferences.
     */
    public RestClient() {
        this(null, null);
    }

    public RestClient(String baseUrl, Map<String, String> headers) {
        this(baseUrl, headers, false);
    }

    public RestClient(String baseUrl, Map<String, String> headers, boolean followRedirects) {
        // Preferences give seconds while RequestConfig takes milliseconds, so a setting of 30
        // becomes 30000.
        this(baseUrl, headers, Preferences.getConnectionTimeoutSecs() * 1000,
                Preferences.getReadTimeoutSecs() * 1000, followRedirects);
    }

    public RestClient(String baseUrl, Map<String, String> headers, int connectionTimeout, int socketTimeout) {
        this(baseUrl, headers, connectionTimeout, socketTimeout, false);
    }

    /**
     * Builds the single HttpClient this object uses for its lifetime; the connection timeout
     * bounds both waiting for a pooled connection and the TCP connect, while socketTimeout bounds
     * waits for data.
     */
    public RestClient(String baseUrl, Map<String, String> headers, int connectionTimeout, int socketTimeout, boolean followRedirects) {
        this.baseUrl = baseUrl;
        // The given map is kept by reference, so the Content-type default below is written into
        // the caller's own map.
        this.headers = headers;

        if (this.headers == null) {
            this.headers = new HashMap<>();
        }

        if (!this.headers.containsKey("Content-type")) {
            this.headers.put("Content-type", "application/json;charset=UTF-8");
        }

        HttpClientBuilder builder = HttpClients.custom();

        RequestConfig.Builder reqConfigBuilder = RequestConfig.custom()
                .setConnectionRequestTimeout(connectionTimeout)
                .setConnectTimeout(connectionTimeout)
                .setSocketTimeout(socketTimeout);

        // LaxRedirectStrategy also follows redirects for POST requests; without it the client
        // keeps its default redirect handling.
        if (followRedirects) {
            builder.setRedirectStrategy(new LaxRedirectStrategy());
        }

        // Must run before the credentials check below, because applyProxy is what sets
        // proxyCredentials.
        applyProxy(reqConfigBuilder);

        if (proxyCredentials != null) {
            builder.setDefaultCredentialsProvider(proxyCredentials);
        }

        // These are client-level defaults only: applyDefaults attaches a whole RequestConfig to
        // each request, and that config is used instead of this one for that request.
        httpClient = builder
                .setDefaultRequestConfig(reqConfigBuilder.build())
                .setConnectionManager(createConnectionManager())
                .setKeepAliveStrategy(new TimeoutKeepAliveStrategy())
                .build();
    }

    /**
     * Reads the current proxy from ProxyProvider on each call and changes nothing when there is
     * none; the proxy is always reached over plain http, and credentials are scoped to that host
     * and port.
     */
    private void applyProxy(RequestConfig.Builder reqConfigBuilder) {
        NetworkConfig proxyInfoDto = ProxyProvider.INSTANCE.getProxyInfo();

        if(proxyInfoDto != null) {
            reqConfigBuilder.setProxy(new HttpHost(proxyInfoDto.getProxyHost(), proxyInfoDto.getProxyPort(), "http"));

            if(StringUtils.isNotBlank(proxyInfoDto.getProxyUsername())) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(
                        new AuthScope(proxyInfoDto.getProxyHost(), proxyInfoDto.getProxyPort()),
                        new UsernamePasswordCredentials(proxyInfoDto.getProxyUsername(), proxyInfoDto.getProxyPassword()));
                proxyCredentials = credsProvider;
            }
        }
    }

    /**
     * The pool allows 100 connections in total and 100 per route, so a single host may use the
     * whole pool.
     */
    private PoolingHttpClientConnectionManager createConnectionManager() {

        PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager();

        // When the user chose to ignore certificate errors, every certificate and host name is accepted
        if (Preferences.isIgnoreCertErrors()) {
            SSLContext sslContext = null;
            try {
                sslContext = new SSLContextBuilder().loadTrustMaterial(null, (x509CertChain, authType) -> true)
                        .build();

            } catch (Exception e) {}

            // A custom registry replaces the default scheme handling, so plain http has to be
            // registered again next to https.
            final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>
                    create().register("http", PlainConnectionSocketFactory.INSTANCE).register("https",
                    new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE)).build();


            connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        }

        connMgr.setMaxTotal(100);
        connMgr.setDefaultMaxPerRoute(100);

        SocketConfig socketConfig = createSocketConfig();
        connMgr.setDefaultSocketConfig(socketConfig);

        ConnectionConfig connconfig = createConnectionConfig();
        connMgr.setDefaultConnectionConfig(connconfig);
        return connMgr;
    }

    /**
     * TCP_NODELAY sends small writes without Nagle batching, and SO_KEEPALIVE lets the OS probe
     * idle pooled sockets.
     */
    private SocketConfig createSocketConfig() {
        SocketConfig socketConfig = SocketConfig.custom()
                .setTcpNoDelay(true)
                .setSoKeepAlive(true)
                .build();
        return socketConfig;
    }

    /**
     * Charset the connection uses when encoding and decoding HTTP message heads.
     */
    private ConnectionConfig createConnectionConfig() {
        ConnectionConfig connconfig = ConnectionConfig.custom()
                .setCharset(Charset.forName("UTF-8"))
                .build();
        return connconfig;
    }

    /**
     * Caller headers are added next to the instance defaults rather than replacing them, unlike
     * replaceHeaders; a non-String value must be JsonSerializable or the cast throws
     * ClassCastException before any request is sent. The response is returned unread, so the
     * caller owns it and must consume it.
     */
    public HttpResponse executeGet(String url, Map<String, Object> headersMap) {
        long t1 = System.currentTimeMillis();
        HttpGet get = newGet(url);

        if (headersMap != null) {
            for (String k : headersMap.keySet()) {
                if (headersMap.get(k) instanceof String) {
                    get.addHeader(k, (String) headersMap.get(k));
                } else {
                    get.addHeader(k, jsonMapper.toJson((JsonSerializable) headersMap.get(k)));
                }
            }
        }

        // ConnectionException and BusinessException pass through unchanged; any other exception
        // from execute is wrapped in SystemException with the original as cause.
        HttpResponse resp = null;
        try {
            resp = execute(get);
        } catch (ConnectionException e){
            throw e;
        }catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        }

        return resp;
    }

    /**
     * Returns null when the response has no entity; otherwise reads the whole stream as UTF-8
     * whatever charset the response declares.
     */
    public String readText(HttpResponse response) {
        if (response.getEntity() == null) {
            return null;
        }
        try {
            return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            throw new SystemException("Exception while reading the contents of the http response", e);
        }
    }

    /**
     * Same null rule as readText, but returns the raw bytes with no charset decoding.
     */
    public byte[] readBytes(HttpResponse response) {
        if (response.getEntity() == null) {
            return null;
        }
        try {
            return IOUtils.toByteArray(response.getEntity().getContent());
        } catch (Exception e) {
            throw new SystemException("Exception while reading the contents of the http response", e);
        }
    }

    public <T> T getObject(String url, Class<T> clazz) {
        return getObjectWithHeaders(url, null, clazz);
    }

    /**
     * Maps the JSON text straight to clazz; unlike fetchObject, no responseCodec step is applied
     * to the response.
     */
    public <T> T getObjectWithHeaders(String url, Map<String, Object> headersMap, Class<T> clazz) {
        String response = getTextWithHeaders(url, headersMap);
        return jsonMapper.toObject(response, clazz);
    }

    public String getText(String url) {
        return getTextWithHeaders(url, null);
    }

    public String putBytes(String url, byte[] bytes) {
        return putBytesWithHeaders(url, null, bytes);
    }

    /**
     * Caller headers replace defaults of the same name, so a caller can override the JSON
     * Content-type for binary data.
     */
    public String putBytesWithHeaders(String url, Map<String, Object> headersMap, byte[] bytes) {
        HttpPut put = newPut(url);

        replaceHeaders(put, headersMap);

        // ByteArrayEntity carries no content type of its own, so the Content-type header from the
        // defaults or headersMap is what gets sent.
        put.setEntity(new ByteArrayEntity(bytes));

        HttpResponse resp = null;
        try {
            resp = execute(put);
            return readText(resp);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        } finally {
            consumeQuietly(resp);
        }
    }

    /**
     * The finally block returns the connection to the pool even when reading the body fails.
     */
    public String getTextWithHeaders(String url, Map<String, Object> headers) {
        HttpResponse resp = null;
        try {
            resp = executeGet(url, headers);
            return readText(resp);
        } finally {
            consumeQuietly(resp);
        }
    }

    /**
     * Draining the entity is what frees a pooled connection for reuse; a null response is ignored
     * and an IOException while draining is dropped.
     */
    public void consumeQuietly(HttpResponse resp) {
        if (resp != null) {
            try {
                EntityUtils.consume(resp.getEntity());
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The body goes through serializeBody, which passes the JSON through responseCodec.encrypt,
     * and the reply goes through fetchObject, which applies responseCodec.decrypt before mapping.
     */
    public <T> T postJsonAs(String url, JsonSerializable body, Class<T> clazz) {
        String json = serializeBody(body);
        String respData = postObject(url, json);
        return fetchObject(respData, clazz);
    }

    /**
     * Same flow as postJsonAs but takes any object jsonMapper can serialize.
     */
    public <T> T postObjectAs(String url, Object body, Class<T> clazz) {
        String json = serializeBody(body);
        String respData = postObject(url, json);
        return fetchObject(respData, clazz);
    }

    public String postObject(String url, Object body) {
        return postWithHeaders(url, null, body);
    }

    /**
     * Each header of the map replaces the request's header of that name; a value that is not a
     * String is sent as JSON. A null map changes nothing.
     */
    private void replaceHeaders(HttpRequestBase request, Map<String, Object> headersMap) {
        if (headersMap != null) {
            for (String header : headersMap.keySet()) {
                request.removeHeaders(header);
                if (headersMap.get(header) instanceof String) {
                    request.addHeader(header, (String) headersMap.get(header));
                } else {
                    request.addHeader(header, jsonMapper.toJson((JsonSerializable) headersMap.get(header)));
                }
            }
        }
    }

    /**
     * A String body is sent verbatim, so already serialized or codec-processed text is not
     * converted to JSON a second time; other objects go through toJsonUnchecked and a null body
     * sends a POST with no entity. Both cases are UTF-8, and the connection is released in
     * finally.
     */
    public String postWithHeaders(String url, Map<String, Object> headersMap, Object body) {
        HttpPost post = newPost(url);

        replaceHeaders(post, headersMap);

        if (body != null) {
            if (body instanceof String) {
                post.setEntity(new StringEntity((String) body, StandardCharsets.UTF_8.toString()));
            } else {
                post.setEntity(new StringEntity(jsonMapper.toJsonUnchecked(body), StandardCharsets.UTF_8.toString()));
            }
        }

        HttpResponse resp = null;
        try {
            resp = execute(post);
            return readText(resp);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        } finally {
            consumeQuietly(resp);
        }
    }

    /**
     * Path used by every typed helper, so the status is always checked there.
     */
    private HttpResponse execute(HttpRequestBase request) {
        return executeChecked(request, true);
    }


    /**
     * With validateStatus set, any code other than 200 is an error, so 201 or 204 also throw. The
     * error body is read once and classified in order: text containing INVALID_SESSION_ID gives
     * SessionExpiredException, text containing errorCode is parsed as a JSON list of SfdcError,
     * and anything else becomes a RestException.
     */
    private HttpResponse executeChecked(HttpRequestBase request, boolean validateStatus) {
        long t1 = System.currentTimeMillis();
        // Known exception types are rethrown as is so the final Throwable catch does not wrap
        // them; a connect timeout becomes ConnectionException2 and an unresolved host becomes a
        // BusinessException with a user-facing message.
        try {
            HttpResponse resp = httpClient.execute(request);
            if (validateStatus && resp.getStatusLine().getStatusCode() != 200) {
                String errorResp = readText(resp);
                if(errorResp != null && errorResp.contains("INVALID_SESSION_ID")) {
                    throw new SessionExpiredException(errorResp);
                }else if (errorResp != null && errorResp.contains("errorCode")) {
                    List<SfdcError> errors = jsonMapper.toList(errorResp, SfdcError.class);
                    // Example: errors with messages 'A' and 'B' give the message 'A, B', and the
                    // fault code comes from the first error.
                    String message = errors.stream().map(p -> p.getMessage()).collect(Collectors.joining(", "));
                    LOG.error("Error while making sfdc request to " + request.getURI() + " " + message);
                    throw new FaultCodeException(errors.get(0).getErrorCode(), message);
                } else {
                    // Example: a 404 with body 'not found' gives the message 'HTTP/1.1 404 Not
                    // Found not found', with the status code kept and the request URI stored as
                    // the error code.
                    throw new RestException(resp.getStatusLine().toString() + " " + errorResp).setReason(errorResp)
                            .setStatusCode(resp.getStatusLine().getStatusCode())
                            .setErrorCode(request.getURI().toString());
                }
            }

            return resp;

        } catch (ConnectTimeoutException e) {
            throw new ConnectionException2("Request timed out", e);
        } catch (ConnectionException e){
            throw e;
        } catch (SessionExpiredException sessionExpiredException){
            throw sessionExpiredException;
        } catch (UnknownHostException e) {
            throw new BusinessException("Could not connect to Server. Please check your internet connection and try again [" + e.getMessage() + "]", e);
        } catch (RestException e) {
            throw e;
        }catch (FaultCodeException e){
            throw e;
        }catch (Throwable e) {
            throw new SystemException(e);
        }
    }

    /**
     * Streams the body straight to path without holding it in memory, creating missing parent
     * directories first and overwriting an existing file; a non-200 status throws before the file
     * is opened, so no file is written for it.
     */
    public void downloadToFile(String url, String path) {

        HttpGet get = newGet(url);
        HttpResponse resp = null;

        try {
            resp = execute(get);
            File f = new File(path);
            if (!f.exists() && f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(path)) {
                IOUtils.copy(resp.getEntity().getContent(), out);
            }
        } catch (BusinessException bexc) {
            throw bexc;
        } catch (Exception bexc) {
            throw new SystemException(bexc.getMessage(), bexc);
        } finally {
            consumeQuietly(resp);
        }
    }

    private String resolveUrl(String url) {
        url = url.trim();
        if (!url.startsWith("http")) {
            url = Dtils.isBlank(baseUrl) ? url : baseUrl + url;
        }
        return url;
    }

    private HttpGet newGet(String url) {
        return (HttpGet) applyDefaults(new HttpGet(resolveUrl(url)));
    }

    private HttpPost newPost(String url) {
        return (HttpPost) applyDefaults(new HttpPost(resolveUrl(url)));
    }

    private HttpPut newPut(String url) {
        return (HttpPut) applyDefaults(new HttpPut(resolveUrl(url)));
    }

    /**
     * Adds the instance headers after any already on the request, so newPost and newPut callers
     * run replaceHeaders afterwards to let their own values win. A new RequestConfig is built
     * every call with timeouts reread from Preferences when applyTimeouts is set and the current
     * proxy, and it takes the place of the client default for this request.
     */
    private HttpRequestBase applyDefaults(HttpRequestBase req) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                req.addHeader(key, headers.get(key));
            }
        }

        RequestConfig.Builder builder = RequestConfig.custom();
        
        if (applyTimeouts) {
        	builder
            		.setConnectTimeout(Preferences.getConnectionTimeoutSecs() * 1000)
                    .setConnectionRequestTimeout(Preferences.getConnectionTimeoutSecs() * 1000)
                    .setSocketTimeout(Preferences.getReadTimeoutSecs() * 1000)
                    .build();
        }

        applyProxy(builder);
        req.setConfig(builder.build());
        return req;
    }
    
	/**
	 * A null clazz returns null for calls whose reply body is not needed; the text still passes
	 * through responseCodec.decrypt first.
	 */
	public <T> T fetchObject(String data, Class<T> clazz) {
		data = responseCodec.decrypt(data);
		
		if(clazz == null) {
			return null;
		}else {
			return jsonMapper.toObject(data, clazz);	
		}
	}
   
	private String serializeBody(Object object) {
		String json = jsonMapper.toJsonUnchecked(object);
		json = responseCodec.encrypt(json);
		return json;
	}

    /**
     * Fluent setter on this very instance, so calling it on the shared instance changes the
     * timeouts of every later request made through it.
     */
    public RestClient withTimeouts(boolean applyTimeouts) {
        this.applyTimeouts = applyTimeouts;
        return this;
    }

    public static void resetDefault() {
        instance = new RestClient();
    }

    /**
     * Sends any supported method without status validation, so error statuses come back in the
     * RestResponse instead of as exceptions, while transport failures are still mapped by
     * executeChecked. Caller headers are converted with TypeUtils.toString and added before the
     * instance defaults, and the body is read fully into bytes.
     */
    public RestResponse executeRaw(HttpMethod method, Map<String, Object> headersMap, String url, String body) {
        url = resolveUrl(url);

        HttpRequestBase req = null;
        HttpEntity entity = null;

        switch (method) {
            case GET:
                req = new HttpGet(url);
                break;
            case POST:
                req = new HttpPost(url);
                break;
            case PATCH:
                req = new HttpPatch(url);
                break;
            case PUT:
                req = new HttpPut(url);
                break;
            case HEAD:
                req = new HttpHead(url);
                break;
            case OPTIONS:
                req = new HttpOptions(url);
                break;
            case DELETE:
                req = new HttpDelete(url);
                break;
            // UNKNOWN is rejected before any request is built or sent.
            case UNKNOWN:
                throw new UnsupportedOperationException("Unsupported http method " + method);
        }

        // Only POST, PATCH and PUT can carry an entity, and blank text is skipped: a GET with body
        // '{}' sends no body, and neither does a PATCH with body '  '.
        if ((req instanceof HttpEntityEnclosingRequestBase) && StringUtils.isNotBlank(body)) {
            entity = toStringEntity(body);
            ((HttpEntityEnclosingRequestBase) req).setEntity(entity);
        }

        if (headersMap != null) {
            for (String k : headersMap.keySet()) {
                req.addHeader(new BasicHeader(k, TypeUtils.toString(headersMap.get(k))));
            }
        }

        req = (HttpRequestBase) applyDefaults(req);

        HttpResponse resp = executeChecked(req, false);

        RestResponse response = new RestResponse();

        response.setUrl(resp.getStatusLine().toString());
        response.setMethod(resp.getStatusLine().getReasonPhrase());
        response.setStatusCode(resp.getStatusLine().getStatusCode());
        response.setHeaders(extractHeaders(resp));

        response.setBody(readBytes(resp));

        return response;
    }

    /**
     * Repeated response header names collapse to the last value seen, because values are stored in
     * a map keyed by name.
     */
    private Map<String, String> extractHeaders(HttpResponse resp) {
        Map<String, String> headers = new HashMap<>();
        Header[] respHeaders = resp.getAllHeaders();

        if(respHeaders != null && respHeaders.length >0) {
            for(Header h : respHeaders){
                headers.put(h.getName(), h.getValue());
            }
        }

        return headers;
    }

    /**
     * Explicit UTF-8 so non-ASCII body text is not encoded with the library's default charset.
     */
    private HttpEntity toStringEntity(String body) {
        return new StringEntity(body, StandardCharsets.UTF_8);
    }

    /**
     * Replaces the header map wholesale without adding the Content-type default the constructor
     * adds; later requests use the new map, and null means no default headers at all.
     */
    public RestClient withHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

}
