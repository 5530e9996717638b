/*
 * Runs the SDK's DefaultRestClient against a JDK HttpServer on a free loopback port. The server's
 * handler records the request body and three headers, then answers with gzip-compressed JSON. The
 * test checks a form-encoded body with its headers and the decoding of the answer, then a JSON
 * body sent through DefaultInterceptor, and last a request made after the server has stopped.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.DefaultInterceptor;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * The client every SDK request goes through: its bodies, headers and gzip answers.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Test
    public void sendsTheParamsAndHeadersAndDecodesAGzipAnswer() throws Exception {
        // The slots hold 0 the body, 1 Content-Type, 2 Accept-Encoding and 3 X-SDK-VER. Each
        // request overwrites them, so an assert always sees the latest request.
        final String[] seen = new String[4];
        // Port 0 lets the system choose a free port, which is read back below to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen[1] = exchange.getRequestHeaders().getFirst("Content-Type");
            seen[2] = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            seen[3] = exchange.getRequestHeaders().getFirst("X-SDK-VER");
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write("{\"code\":100000}".getBytes(StandardCharsets.UTF_8));
            }
            // With this header on a compressed body, the code check below passes only if the
            // client inflates the answer.
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, zipped.size());
            exchange.getResponseBody().write(zipped.toByteArray());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            ApiResponse response = DefaultRestClient.createClient(base).request("/a.do")
                    .addParam("email", "a b@x.com").addParam("n", 1).execute();
            assertEquals(100000, ((JSONObject) response.getData()).getInt("code"));
            // Form encoding turns the space into + and @ into %40, and the int 1 is sent as its
            // decimal text.
            assertEquals("email=a+b%40x.com&n=1", seen[0]);
            assertEquals("gzip", seen[2]);
            assertEquals("4.2.1", seen[3]);

            DefaultRestClient ping = DefaultRestClient.createClient(base);
            ping.addInterceptor(new DefaultInterceptor());
            // The path has no leading slash and carries its own query. With the interceptor added,
            // the param goes out as a JSON body, so seen[0] parses as JSON here.
            ping.request("ping?app=sdk").param("event", "active").execute();
            assertEquals("active", new JSONObject(seen[0]).getString("event"));
            assertTrue(seen[1].startsWith("application/json"));
        } finally {
            server.stop(0);
        }
        // Nothing listens on the port any more. The request still returns a response, with null
        // data instead of an exception.
        ApiResponse unreachable = DefaultRestClient.createClient(base).request("/a.do").execute();
        assertNull(unreachable.getData());
    }
}
