/*
 * Runs a small HTTP server on a free loopback port for the player tests. It answers each path with
 * a fixed behaviour and logs every request's path and User-Agent in agentes. esperar lets a test
 * wait for the effects of that traffic by advancing the main looper in step with real time.
 */
package com.peltetix.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Test media on 127.0.0.1 only: /som.wav (300 ms of a tone), /vai (302 to it, relative),
 * /r/N (an endless chain of absolute 302s), /lixo (bytes that are no media), /lento (no answer
 * for 3 s); anything else 404.
 */
class Midia implements AutoCloseable {

  final HttpServer servidor;
  /**
   * Server threads fill this list and tests read it. It gets one "path agent" entry per request,
   * repeats included.
   */
  final List<String> agentes = new CopyOnWriteArrayList<>();

  Midia() throws Exception {
    // Port 0 makes the system pick a free port, and url() reads it back, so no test depends on a
    // fixed port.
    servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    byte[] som = wav();
    servidor.createContext("/", troca -> {
      String p = troca.getRequestURI().getPath();
      agentes.add(p + " " + troca.getRequestHeaders().getFirst("User-Agent"));
      byte[] corpo = new byte[0];
      int codigo = 200;
      if (p.equals("/som.wav")) {
        corpo = som;
        troca.getResponseHeaders().set("Content-Type", "audio/wav");
      } else if (p.equals("/lixo")) {
        corpo = "isto não é um vídeo".repeat(50).getBytes("UTF-8");
        troca.getResponseHeaders().set("Content-Type", "video/mp4");
      } else if (p.equals("/vai")) {
        codigo = 302;
        troca.getResponseHeaders().set("Location", "som.wav");
      } else if (p.equals("/lento")) {
        // Sleeps without sending any answer headers, and returns without responding if
        // interrupted.
        try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
      } else if (p.startsWith("/r/")) {
        codigo = 302;
        // Each link points at the next number as a full URL, so /r/0 leads to /r/1 and the chain
        // never ends.
        troca.getResponseHeaders().set("Location", url("/r/" + (Integer.parseInt(p.substring(3)) + 1)));
      } else {
        codigo = 404;
      }
      // For HttpServer a length of -1 means no body at all, while 0 would mean a chunked body.
      troca.sendResponseHeaders(codigo, corpo.length == 0 ? -1 : corpo.length);
      try (OutputStream o = troca.getResponseBody()) { o.write(corpo); }
    });
    // A cached pool serves each request on its own thread, so a /lento request does not hold up
    // the others.
    servidor.setExecutor(Executors.newCachedThreadPool());
    servidor.start();
  }

  String url(String caminho) {
    return "http://127.0.0.1:" + servidor.getAddress().getPort() + caminho;
  }

  private static byte[] wav() {
    int taxa = 8000, n = 2400;
    // The buffer is 44 header bytes plus two bytes per 16-bit sample. 2400 samples at 8000 per
    // second last 300 ms and take 4800 data bytes.
    ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16)
      .putShort((short) 1).putShort((short) 1).putInt(taxa).putInt(2 * taxa)
      .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
    // A 440 Hz sine wave at amplitude 8000.
    for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / taxa)));
    return b.array();
  }

  /** Runs the main looper, in steps of clock time, until the condition holds (10 s of real time). */
  static void esperar(BooleanSupplier condicao) throws InterruptedException {
    long fim = System.nanoTime() + Duration.ofSeconds(10).toNanos();
    while (!condicao.getAsBoolean()) {
      assertTrue("tempo esgotado", System.nanoTime() < fim);
      // The real sleep gives the server and player threads time to work, and then the looper moves
      // 10 ms on its own clock.
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  @Override
  public void close() {
    servidor.stop(0);
  }
}
