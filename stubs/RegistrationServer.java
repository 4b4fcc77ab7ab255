// A stand-in for the registration server of ZalsaRo CAD (not the real service), written from what
// zalsaro.zalsaro.gui.RegistrationTimer sends and reads. It listens on 127.0.0.1 port 80. POSTs of
// q=REGISTER, q=THANKS and q=COUNT to /zalsaro/server are answered with an address of its own each
// (the reply body is the address alone); the count address prints each post it receives, such as
// SITE=ZalsaRo-<version>&NAME=<id>&MSG=oc; the register and thanks addresses answer a short page.
// Start it with `java stubs/RegistrationServer.java` (port 80 needs root), and the program with
// -Djdk.net.hosts.file=stubs/hosts, so that www.drawing-server.example names this machine.

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RegistrationServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/zalsaro/server", RegistrationServer::server);
        server.createContext("/zalsaro/count", RegistrationServer::count);
        server.createContext("/zalsaro/register", e -> reply(e, 200, "text/html",
            "<html><body><h1>ZalsaRo CAD registration (stand-in)</h1></body></html>"));
        server.createContext("/zalsaro/thanks", e -> reply(e, 200, "text/html",
            "<html><body><h1>Thanks for using ZalsaRo CAD (stand-in)</h1></body></html>"));
        server.start();
        System.out.println("registration stand-in on http://127.0.0.1:80/zalsaro/server");
    }

    /** Answers each query with the matching address on the host the program asked for. */
    static void server(HttpExchange e) throws IOException {
        String body = read(e);
        String page = null;
        if (body.equals("q=REGISTER")) page = "register";
        else if (body.equals("q=THANKS")) page = "thanks";
        else if (body.equals("q=COUNT")) page = "count";
        System.out.println(e.getRequestMethod() + " /zalsaro/server " + body);
        if (!e.getRequestMethod().equals("POST") || page == null) reply(e, 400, "text/plain", "");
        else reply(e, 200, "text/plain", "http://" + e.getRequestHeaders().getFirst("Host") + "/zalsaro/" + page);
    }

    /** Prints the post with the program's locale and system headers, and takes it. */
    static void count(HttpExchange e) throws IOException {
        System.out.println("count: " + read(e) + "  [" + e.getRequestHeaders().getFirst("User-Agent")
            + "; " + e.getRequestHeaders().getFirst("Accept-Language") + "]");
        reply(e, 200, "text/plain", "");
    }

    static String read(HttpExchange e) throws IOException {
        return new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange e, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        e.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) e.getResponseBody().write(bytes);
        e.close();
    }
}
