package ru.galdefen.sms;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A server on the loopback port that BuildConfig.SERVER_ORIGIN names, answering every request with the status and reply set last. */
final class Served implements AutoCloseable {
  private final HttpServer server;
  /**
   * Volatile because the server's handler thread reads the values that the test thread sets.
   */
  volatile int status = 200;
  volatile String reply = "{}";
  /** Each request as "path|authorization|body". */
  final List<String> requests = new CopyOnWriteArrayList<>();

  Served() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(BuildConfig.SERVER_ORIGIN).getPort()), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().getPath() + "|" + exchange.getRequestHeaders().getFirst("Authorization") + "|" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
      // Every reply carries a Location, so a client following redirects would make a second,
      // recorded request to /moved.
      exchange.getResponseHeaders().set("Location", "/moved");
      // The declared length is the exact byte count of the UTF-8 reply, so Cyrillic text is framed
      // correctly.
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
  }

  /**
   * Builds a release JSON with a 40-character lowercase hex sha; name and notes are inserted
   * without escaping, so callers pass plain text or edit the string afterwards.
   */
  static String release(long code, String name, String notes) { return "{\"versionCode\":" + code + ",\"sha\":\"" + "0123456789abcdef0123".repeat(2) + "\",\"versionName\":\"" + name + "\",\"releaseNotes\":\"" + notes + "\"}"; }

  /**
   * Stops at once with no delay, freeing the port for the next test.
   */
  @Override public void close() { server.stop(0); }
}
