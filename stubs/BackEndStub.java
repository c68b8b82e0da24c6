/*
 * Stand-in for the tracking back end (the SDK's server, which can't be had here). POST /install and
 * POST /event keep each JSON record in arrival order, print it as one line and answer 200 with the
 * record's number. Runs alone: java stubs/BackEndStub.java [port] (8080 unless given).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackEndStub {

    public final List<String> installs = new CopyOnWriteArrayList<>();
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public BackEndStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/install", exchange -> keep(exchange, installs));
        server.createContext("/event", exchange -> keep(exchange, events));
        server.start();
    }

    /** The address to give as fennedorServerUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static synchronized void keep(HttpExchange exchange, List<String> records) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        String record = body.toString("UTF-8");
        records.add(record);
        System.out.println(exchange.getRequestURI() + " " + record);
        byte[] answer = String.valueOf(records.size()).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        BackEndStub backEnd = new BackEndStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("back end stand-in at " + backEnd.url());
    }
}
