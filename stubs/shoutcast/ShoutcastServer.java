/*
 * Answers every path from a concurrent map of canned replies on a JDK HttpServer, counting each
 * request. Unknown paths get 404, and HEAD gets headers only.
 */
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a SHOUTcast radio server and a plain web server, on 127.0.0.1 only: it serves a
 * stream's status page at /7.html, a short audio body for the stream, and whatever files are put
 * on it (playlist files, audio files, an html page, an error status).
 */
public final class ShoutcastServer {
   private static final class Reply {
      final int code;
      final String contentType;
      final byte[] body;

      Reply(int code, String contentType, byte[] body) {
         this.code = code;
         this.contentType = contentType;
         this.body = body;
      }
   }

   private final HttpServer server;
   private final Map<String, Reply> replies = new ConcurrentHashMap<>();
   private final AtomicInteger requests = new AtomicInteger();

   private ShoutcastServer(HttpServer server) {
      this.server = server;
   }

   /** Starts a server on a free port of 127.0.0.1, with a stream at /stream. */
   public static ShoutcastServer start() throws IOException {
      HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      ShoutcastServer shoutcast = new ShoutcastServer(http);
      http.createContext("/", shoutcast::handle);
      http.start();
      // The stream is a fixed 2048-byte body that ends after one response, while a real SHOUTcast
      // stream keeps sending audio for as long as the client listens.
      shoutcast.put("/stream", "audio/mpeg", new byte[2048]);
      return shoutcast;
   }

   /** The address of a path on this server. */
   public String url(String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
   }

   /**
    * Sets the status page: current listeners, stream status (1 up, 0 down), peak, max, unique
    * listeners, bitrate and song title, comma-separated in its body as SHOUTcast writes them.
    */
   public void status(int listeners, int streamStatus, int peak, int max, int unique, int bitrate, String songTitle) {
      put("/7.html", "text/html", ("<html><body>" + listeners + "," + streamStatus + "," + peak + "," + max + ","
         + unique + "," + bitrate + "," + songTitle + "</body></html>").getBytes(StandardCharsets.UTF_8));
   }

   public void put(String path, String contentType, byte[] body) {
      replies.put(path, new Reply(200, contentType, body));
   }

   public void put(String path, String contentType, String body) {
      put(path, contentType, body.getBytes(StandardCharsets.UTF_8));
   }

   /** Makes a path answer with an error status. */
   public void fail(String path, int code) {
      replies.put(path, new Reply(code, "text/plain", ("error " + code).getBytes(StandardCharsets.UTF_8)));
   }

   /** How many requests the server has answered. */
   public int requests() {
      return requests.get();
   }

   public void stop() {
      server.stop(0);
   }

   private void handle(HttpExchange exchange) throws IOException {
      requests.incrementAndGet();
      Reply reply = replies.get(exchange.getRequestURI().getPath());
      if (reply == null) {
         reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      }
      exchange.getResponseHeaders().set("Content-Type", reply.contentType);
      boolean head = "HEAD".equals(exchange.getRequestMethod());
      exchange.sendResponseHeaders(reply.code, head ? -1 : reply.body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         if (!head) {
            out.write(reply.body);
         }
      }
   }
}
