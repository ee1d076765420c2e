/*
 * Starts NativoActivity the way the page does, through the bridge's tocarNativo, and watches the
 * VideoView it fills. The tests check which URI it gets and with which headers, plus the spinner
 * and the error message. The URI is read from the VideoView's private mUri field, and the tests
 * wait on it with Midia.esperar while requests reach the local server.
 */
package com.peltetix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Job 8: tocarNativo opens NativoActivity, which resolves each URL and plays it in a VideoView. */
@RunWith(RobolectricTestRunner.class)
public class NativoActivityTest {

  private final Midia midia = new Midia();
  private NativoActivity act;
  private VideoView video;
  private View giro;
  private TextView msg;

  public NativoActivityTest() throws Exception {
  }

  @After
  public void fechar() {
    midia.close();
  }

  private void abrir(String urls) {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((Bridge) shadowOf(main.web).getJavascriptInterface("AndroidBridge")).tocarNativo(urls);
    // tocarNativo only requests the activity, so the Intent it started is passed to a second
    // controller here.
    Intent it = shadowOf(main).getNextStartedActivity();
    act = Robolectric.buildActivity(NativoActivity.class, it).setup().get();
    // This depends on the layout order of video, spinner and message.
    ViewGroup raiz = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    video = (VideoView) raiz.getChildAt(0);
    giro = raiz.getChildAt(1);
    msg = (TextView) raiz.getChildAt(2);
  }

  private Uri uri() {
    return ReflectionHelpers.getField(video, "mUri");
  }

  @Test
  public void segueORedirecionamentoETocaComOAgenteVlc() throws Exception {
    // The blank lines around the URL are skipped. /vai redirects with a relative Location, which
    // resolves against it to /som.wav.
    abrir("\n" + midia.url("/vai") + "\n");
    Midia.esperar(() -> uri() != null);
    assertEquals(midia.url("/som.wav"), uri().toString());
    Map<String, String> cab = ReflectionHelpers.getField(video, "mHeaders");
    assertEquals("VLC/3.0.20 LibVLC/3.0.20", cab.get("User-Agent"));
    assertTrue(midia.agentes.contains("/vai VLC/3.0.20 LibVLC/3.0.20"));
    ShadowVideoView sv = shadowOf(video);
    assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
    assertEquals(View.VISIBLE, giro.getVisibility());
    // Robolectric never prepares the video, so the test fires the prepared callback by hand.
    sv.getOnPreparedListener().onPrepared(null);
    assertEquals(View.GONE, giro.getVisibility());
  }

  @Test
  public void depoisDaListaDuasRodadasEDepoisAMensagem() throws Exception {
    abrir(midia.url("/um") + "\n" + midia.url("/dois"));
    ShadowVideoView sv = shadowOf(video);
    for (int rodada = 0; rodada < 3; rodada++) {
      if (rodada > 0) {
        // each further round starts 3 s after the last one ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(uri());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      }
      Midia.esperar(() -> uri() != null && uri().getPath().equals("/um"));
      sv.getOnErrorListener().onError(null, 1, 0);
      Midia.esperar(() -> uri().getPath().equals("/dois"));
      assertEquals(View.GONE, msg.getVisibility());
      // the second URL never prepares: 15 s later the round is over
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
      // Clears the URI so that the next round's wait sees it being set again.
      ReflectionHelpers.setField(video, "mUri", null);
    }
    // The loop runs three rounds, and only after the third does the message show, with the spinner
    // hidden.
    assertEquals(View.VISIBLE, msg.getVisibility());
    assertTrue(msg.getText().toString().startsWith("Não foi possível reproduzir este conteúdo"));
    assertEquals(View.GONE, giro.getVisibility());
  }

  @Test
  public void respostaDeTentativaAntigaEhDescartada() throws Exception {
    abrir(midia.url("/um") + "\n" + midia.url("/dois"));
    Midia.esperar(() -> uri() != null);
    shadowOf(video).getOnErrorListener().onError(null, 1, 0);
    Midia.esperar(() -> uri().getPath().equals("/dois"));
    // Attempt number 1 stands for a late answer from an attempt the error already superseded, so
    // it must not replace /dois.
    act.abrirUrl(1, midia.url("/velho"));
    assertEquals("/dois", uri().getPath());
  }

  @Test
  public void redirecionamentosParamEmSeis() {
    // Starting from /r/0, following stops after six redirects and returns /r/6.
    assertEquals(midia.url("/r/6"), Resolver.finalDe(midia.url("/r/0")));
  }

  @Test
  public void semUrlFecha() {
    // A url extra made only of blanks counts as no URL, and the activity finishes at once.
    act = Robolectric.buildActivity(NativoActivity.class,
      new Intent().putExtra("url", "  ")).setup().get();
    assertTrue(act.isFinishing());
  }
}
