/*
 * Opens, moves, commands and closes the background video layer through the bridge, using media
 * from a local Midia server, and checks the layer's view tree and the events it sends to the page.
 * A WebView shadow records each event script. tipos() reduces those records to their event names,
 * and esperarEvento runs the main looper until a given name appears. Each test ends by closing the
 * layer and then the server.
 */
package com.peltetix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.PlaybackException;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Job 12: the background video layer behind the page, and the events it sends the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FundoTest.WebViewGravado.class)
public class FundoTest {

  /** Keeps every script the app runs in the page, not only the last. */
  @Implements(WebView.class)
  public static class WebViewGravado extends ShadowWebView {
    /**
     * The list is copy-on-write, so tipos() can stream it while scripts keep adding to it.
     */
    final List<String> eventos = new CopyOnWriteArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> retorno) {
      String prefixo = "window.fundoEvento&&fundoEvento(";
      // Keeps only the argument list by cutting off the prefix and dropping the last character,
      // the closing parenthesis. Scripts without the prefix are not recorded.
      if (script.startsWith(prefixo)) eventos.add(script.substring(prefixo.length(), script.length() - 1));
      // Passing the call on keeps the base shadow's record of the last script.
      super.evaluateJavascript(script, retorno);
    }
  }

  private final Midia midia = new Midia();
  private final MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final Bridge ponte = (Bridge) shadowOf(act.web).getJavascriptInterface("AndroidBridge");
  /**
   * This is the shadow Robolectric attached to this activity's WebView, so it holds the events of
   * this test only.
   */
  private final List<String> eventos = ((WebViewGravado) Shadow.extract(act.web)).eventos;

  public FundoTest() throws Exception {
  }

  @After
  public void fechar() {
    ponte.fundoAcao("fechar");
    midia.close();
  }

  private List<String> tipos() {
    // The name sits between the first two quotes. For "'tempo',120,300,0" the second quote is at
    // index 6, which gives "tempo".
    return eventos.stream().map(e -> e.substring(1, e.indexOf('\'', 1))).collect(Collectors.toList());
  }

  private void esperarEvento(String tipo) throws InterruptedException {
    Midia.esperar(() -> tipos().contains(tipo));
  }

  @Test
  public void fundoTocaAtrasDaPaginaEContaAoPagina() throws Exception {
    ponte.fundoAbrir(midia.url("/som.wav"), 10, 20, 320, 180);
    shadowOf(Looper.getMainLooper()).idle();
    ViewGroup raiz = (ViewGroup) act.web.getParent();
    FrameLayout caixa = (FrameLayout) raiz.getChildAt(0);
    // The box is child 0 and the page is child 1 of the same parent, so the video is drawn first,
    // behind the page.
    assertSame(act.web, raiz.getChildAt(1));
    assertTrue(caixa.getChildAt(0) instanceof SurfaceView);
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) caixa.getLayoutParams();
    assertEquals(10, lp.leftMargin);
    assertEquals(20, lp.topMargin);
    assertEquals(320, lp.width);
    assertEquals(180, lp.height);

    esperarEvento("fim");
    List<String> tipos = tipos();
    // indexOf finds the first occurrence of each name, so later repeats of an event do not affect
    // the order check.
    assertTrue(tipos.toString(), tipos.indexOf("carregando") < tipos.indexOf("pronto"));
    assertTrue(tipos.toString(), tipos.indexOf("pronto") < tipos.indexOf("tocando"));
    assertTrue(tipos.toString(), tipos.indexOf("tocando") < tipos.indexOf("fim"));
    assertTrue(midia.agentes.contains("/som.wav VLC/3.0.20 LibVLC/3.0.20"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    // After half a second of looper time, the last event is a tick whose third field, 300, is the
    // length in milliseconds of /som.wav.
    assertTrue(eventos.toString(), eventos.get(eventos.size() - 1).matches("'tempo',\\d+,300,\\d+"));
  }

  @Test
  public void falhasTentamASegundaRodadaComOAgentePadraoDepoisErro() throws Exception {
    ponte.fundoAbrir(midia.url("/nada") + "\n" + midia.url("/lixo"), 0, 0, 320, 180);
    esperarEvento("erro");
    // distinct folds repeated requests for one path with one agent into a single entry, leaving
    // one per URL per round. Two URLs over two rounds make 4.
    List<String> pedidos = midia.agentes.stream().distinct().collect(Collectors.toList());
    assertEquals(4, pedidos.size());
    assertTrue(pedidos.get(0), pedidos.get(0).startsWith("/nada VLC/"));
    assertTrue(pedidos.get(1), pedidos.get(1).startsWith("/lixo VLC/"));
    assertTrue(pedidos.get(2), pedidos.get(2).startsWith("/nada ") && !pedidos.get(2).contains("VLC"));
    assertTrue(pedidos.get(3), pedidos.get(3).startsWith("/lixo ") && !pedidos.get(3).contains("VLC"));
    // then, once, the last URL's code
    List<String> semTempo = eventos.stream().filter(e -> !e.startsWith("'tempo'")).collect(Collectors.toList());
    // The error carries the code of the last URL tried, /lixo, which the player cannot parse,
    // rather than the code from /nada's missing file.
    assertEquals("'erro'," + PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED + ",0,0",
      semTempo.get(semTempo.size() - 1));
    assertEquals(1, tipos().stream().filter("erro"::equals).count());
  }

  @Test
  public void posicaoComandosEFechar() throws Exception {
    ponte.fundoAbrir(midia.url("/som.wav"), 10, 20, 320, 180);
    esperarEvento("fim");
    ViewGroup raiz = (ViewGroup) act.web.getParent();
    FrameLayout caixa = (FrameLayout) raiz.getChildAt(0);

    ponte.fundoPosicao(30, 40, 200, 100);
    shadowOf(Looper.getMainLooper()).idle();
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) caixa.getLayoutParams();
    assertEquals(30, lp.leftMargin);
    assertEquals(40, lp.topMargin);
    assertEquals(200, lp.width);
    assertEquals(100, lp.height);

    // paused, a seek only gets it ready again; play runs it to the end
    eventos.clear();
    ponte.fundoAcao("pause");
    ponte.fundoAcao("seek:100");
    esperarEvento("pronto");
    Midia.esperar(() -> eventos.stream().filter(e -> e.startsWith("'tempo',100,")).count() > 0);
    assertFalse(tipos().contains("fim"));
    ponte.fundoAcao("play");
    esperarEvento("fim");

    // a second layer replaces the first; fechar takes it away and the ticks stop
    ponte.fundoAbrir(midia.url("/som.wav"), 0, 0, 100, 100);
    shadowOf(Looper.getMainLooper()).idle();
    // Opening again took the first box out of the tree and put the new box at index 0.
    assertNull(caixa.getParent());
    FrameLayout segunda = (FrameLayout) raiz.getChildAt(0);
    ponte.fundoAcao("fechar");
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(segunda.getParent());
    // After fechar the page is back at index 0.
    assertSame(act.web, raiz.getChildAt(0));
    eventos.clear();
    // Two seconds of looper time with no tempo event shows that the periodic ticks ended with the
    // layer.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertFalse(tipos().contains("tempo"));
  }
}
