package org.dalbevo.databaseinternet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.dalbevo.databaselocal.XmlMyListItem;

import com.sun.net.httpserver.HttpServer;

/**
 * One server on 127.0.0.1:80 for all tests, reached through stubs/hosts. Each request takes the
 * next reply a test set, the last one staying, with the status a test set after it, and its URI is
 * kept in requests.
 */
final class ReplyServer {

    static final List<String> requests = new ArrayList<String>();
    static volatile int status;
    private static final Deque<String> replies = new ArrayDeque<String>();
    private static HttpServer server;

    static synchronized void reply(String... bodies) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", exchange -> {
                byte[] body;
                synchronized (ReplyServer.class) {
                    requests.add(exchange.getRequestURI().toString());
                    body = (replies.size() > 1 ? replies.poll() : replies.peek()).getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        requests.clear();
        status = 200;
        replies.clear();
        replies.addAll(Arrays.asList(bodies));
    }

    static XmlMyListItem item(String symbolName, String exchange, String yahooName) {
        XmlMyListItem item = new XmlMyListItem();
        item.SymbolName = symbolName;
        item.Exchange = exchange;
        item.YahooName = yahooName;
        return item;
    }
}
