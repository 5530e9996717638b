/*
 * Builds one POST: the path and params are set through chained calls. execute first runs each
 * interceptor on the request, so the interceptors can add headers, set the content type and fill
 * the body from the params, and only then opens the connection. The answer is gunzipped when the
 * server says so, read as UTF-8 and parsed as JSON when possible. Every outcome, exceptions
 * included, comes back as an ApiResponse. With no interceptor that sets a body, an empty body is
 * posted.
 */
package com.lormebex.sdk.net.http;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * A POST request to one path of a base URI. The interceptors, run in the order they were added,
 * turn the params into headers and a body just before the request is sent.
 */
public class HttpRequest {

    /**
     * Changes a request before it is sent.
     */
    public interface Interceptor {
        void intercept(HttpRequest request);
    }

    /**
     * Set once a client has been configured with the SDK's defaults.
     */
    public static boolean configured = false;

    private final String baseUri;
    private String path = "";
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final List<Interceptor> interceptors = new ArrayList<Interceptor>();
    /**
     * Form by default; an interceptor may change it before execute sends it as the Content-Type
     * header.
     */
    private MediaType contentType = MediaType.FORM;
    private MediaType[] accept = new MediaType[0];
    private String[] acceptEncoding = new String[0];
    /**
     * Null until an interceptor sets it, in which case execute posts nothing.
     */
    private byte[] body;

    protected HttpRequest(String baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * Replaces any earlier path; path and post only call this.
     */
    public HttpRequest request(String path) {
        this.path = path;
        return this;
    }

    public HttpRequest path(String path) {
        return request(path);
    }

    public HttpRequest post(String path) {
        return request(path);
    }

    /**
     * Params keep insertion order, and a repeated name replaces the earlier value in its original
     * position.
     */
    public HttpRequest param(String name, Object value) {
        params.put(name, value);
        return this;
    }

    public HttpRequest addParam(String name, Object value) {
        return param(name, value);
    }

    /**
     * Returns the live map, so an interceptor sees every param added so far.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public void addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    public void setContentType(MediaType contentType) {
        this.contentType = contentType;
    }

    public void setAccept(MediaType[] accept) {
        this.accept = accept;
    }

    public MediaType[] getAccept() {
        return accept;
    }

    public void setAcceptEncoding(String[] acceptEncoding) {
        this.acceptEncoding = acceptEncoding;
    }

    public String[] getAcceptEncoding() {
        return acceptEncoding;
    }

    /**
     * Sets a header; several values are joined with ", ".
     */
    public void addHeader(String name, Object[] values) {
        // Values are joined in order, so {"gzip","deflate"} becomes "gzip, deflate". An empty
        // array stores an empty value, and a repeated name replaces the earlier header.
        StringBuilder value = new StringBuilder();
        for (Object v : values) {
            value.append(value.length() == 0 ? "" : ", ").append(v);
        }
        headers.put(name, value.toString());
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getUrl() {
        // Adds a slash only when the path lacks one, so "a" and "/a" give the same URL. A trailing
        // slash on the base is kept as is.
        return baseUri + (path.startsWith("/") ? "" : "/") + path;
    }

    /**
     * Sends the request. Never returns null: a failure gives a response without data whose message
     * tells what went wrong.
     */
    public ApiResponse execute() {
        // Interceptors run on every call, in the order they were added, and later ones overwrite
        // the body and content type that earlier ones set.
        for (Interceptor interceptor : interceptors) {
            interceptor.intercept(this);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            // 15 s to connect and 30 s to read; either timeout throws and ends in the catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType.toString());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // The output stream is opened and closed even without a body, so every request sends
            // one, possibly empty.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            if (body != null) {
                out.write(body);
            }
            out.close();
            int status = connection.getResponseCode();
            // A status of 400 or more is read from the error stream, so the server's error text
            // still reaches getBody. getErrorStream may give null, which read turns into an empty
            // string.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // Unwrapped only when Content-Encoding is gzip, in any case.
            if (in != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            String text = read(in);
            Object data = null;
            try {
                // Only a top-level JSON object becomes data. An array, empty text or plain text
                // leaves data null.
                data = new JSONObject(text);
            } catch (Exception notJson) {
                // the body stays available through getBody
            }
            // The message carries the status, for example "404 Not Found", even when data is null.
            // A non-null body tells an HTTP error apart from a thrown one.
            return new ApiResponse(data, status + " " + connection.getResponseMessage(), text);
        } catch (Exception e) {
            // Any exception, from a malformed URL to a timeout, becomes a response with null data
            // and body and the exception's text as message.
            return new ApiResponse(null, e.toString(), null);
        } finally {
            // connection is null only when the URL could not be built or opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies until read returns -1, then closes the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the server declared.
        return bytes.toString("UTF-8");
    }
}
