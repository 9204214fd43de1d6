/*
 * Local replacement for the MAC vendor web service, which no machine here reaches: an HTTP server
 * on the loopback address that answers GET /<MAC> with the vendor of the MAC's first three octets,
 * looked up in stubs/oui.txt, as plain text with status 200; a prefix that the table lacks gets
 * the body "Not Found". start() runs it once and points the app at it through the system property
 * vendor.server.
 */
package com.cyriLio.phone;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class VendorServer {

    private static HttpServer server;

    private VendorServer() {
    }

    public static synchronized void start() {
        if (server != null)
            return;
        try {
            Map<String, String> vendors = new HashMap<String, String>();
            for (String line : Files.readAllLines(Paths.get("stubs/oui.txt"))) {
                String[] fields = line.split("\t");
                if (!line.startsWith("#") && fields.length == 2)
                    vendors.put(prefix(fields[0]), fields[1].trim());
            }
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String vendor = vendors.get(prefix(exchange.getRequestURI().getPath().substring(1)));
                byte[] body = (vendor != null ? vendor : "Not Found").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("vendor.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** The first six hex digits of a MAC, whatever its separators. */
    private static String prefix(String mac) {
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
        return hex.length() < 6 ? hex : hex.substring(0, 6);
    }
}
