package ru.privirio.ogpstracker;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A tracking server for one test on 127.0.0.1: it answers each path prefix with the reply the test
 * sets, and keeps each request ("GET /path?query") and its decoded body.
 */
public final class TestServer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> mReplies = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    public TestServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            bodies.add(URLDecoder.decode(new String(body, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            Object[] reply = mReplies.get(path.replaceAll("[0-9]+$", ""));
            byte[] text = reply == null ? new byte[0] : ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 404 : (Integer) reply[0], text.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(text);
            }
        });
        mServer.start();
    }

    /**
     * Answers requests to the path, less a trailing id (e.g. "/update-track/"), with the status
     * and body.
     */
    public TestServer reply(String path, int status, String body) {
        mReplies.put(path, new Object[]{status, body});
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
