/*
 * Drives the native preview window through the bridge. previaNativa opens a popup with a
 * SurfaceView and plays the first usable URL with ExoPlayer, falling back to Android's MediaPlayer
 * once the list has failed. previaNativaAcao sends the window its commands. The test plays
 * Android's part by firing the surface callbacks itself, and it reads the current ExoPlayer from
 * PreviaNativa's static field. It counts MediaPlayers through Robolectric's create listener, so an
 * empty list means ExoPlayer alone was used. Each test closes the preview and then the server.
 */
package com.peltetix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9, 10, 11: the preview window, its commands and the full-screen controls. */
@RunWith(RobolectricTestRunner.class)
public class PreviaNativaTest {

  private final Midia midia = new Midia();
  private final MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final Bridge ponte = (Bridge) shadowOf(act.web).getJavascriptInterface("AndroidBridge");
  /**
   * Holds one entry for each MediaPlayer made while this test runs.
   */
  private final List<MediaPlayer> criados = new ArrayList<>();
  private PopupWindow janela;
  private SurfaceView tela;

  public PreviaNativaTest() throws Exception {
    // Android's MediaPlayer, as Robolectric fakes it: any source takes 500 ms to prepare, 60 s long.
    ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(60000, 500));
    ShadowMediaPlayer.setCreateListener((mp, sombra) -> criados.add(mp));
  }

  @After
  public void fechar() {
    ponte.fecharPreviaNativa();
    midia.close();
  }

  private static PopupWindow ultimaJanela() {
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  private static void passar(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Opens the preview as the page does, then plays the part of Android: the surface appears. */
  private void abrir(String urls, int x, int y, int w, int h) {
    ponte.previaNativa(urls, x, y, w, h);
    janela = ultimaJanela();
    // The popup's content is a container whose first child is the video surface.
    tela = (SurfaceView) ((ViewGroup) janela.getContentView()).getChildAt(0);
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(tela).getFakeSurfaceHolder();
    // Robolectric makes no real surface, so every registered callback is told by hand that the
    // surface now exists.
    for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
  }

  private static ExoPlayer exoAtual() {
    // atual is the static current preview and exo is its player, and both are read by reflection.
    return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(PreviaNativa.class, "atual"), "exo");
  }

  @Test
  public void previaTocaOPrimeiroUrlNaJanela() throws Exception {
    abrir(midia.url("/som.wav"), 10, 20, 320, 180);
    assertTrue(janela.isShowing());
    assertEquals(320, janela.getWidth());
    assertEquals(180, janela.getHeight());
    WindowManager.LayoutParams lp =
      (WindowManager.LayoutParams) janela.getContentView().getRootView().getLayoutParams();
    // The popup is placed at the x and y the page passed.
    assertEquals(10, lp.x);
    assertEquals(20, lp.y);
    ExoPlayer exo = exoAtual();
    Midia.esperar(() -> exo.getPlaybackState() == Player.STATE_ENDED);
    assertTrue(midia.agentes.contains("/som.wav VLC/3.0.20 LibVLC/3.0.20"));
    // 300 is the length of /som.wav in milliseconds, as the player reports it.
    assertEquals(300, PreviaNativa.duracaoAgora());
    ponte.fecharPreviaNativa();
    assertFalse(janela.isShowing());
    assertEquals(Player.STATE_IDLE, exo.getPlaybackState());
    // The empty list shows that ExoPlayer handled the playable URL with no fallback.
    assertTrue(criados.isEmpty());
  }

  @Test
  public void falhaOuDemoraPassaAoSeguinteEDepoisAoMediaPlayer() throws Exception {
    abrir(midia.url("/nada") + "\n" + midia.url("/lixo") + "\n" + midia.url("/lento"), 0, 0, 320, 180);
    Midia.esperar(() -> midia.agentes.stream().anyMatch(a -> a.startsWith("/lento")));
    assertTrue(midia.agentes.stream().anyMatch(a -> a.startsWith("/nada")));
    assertTrue(midia.agentes.stream().anyMatch(a -> a.startsWith("/lixo")));
    assertTrue(criados.isEmpty());
    // /lento never answers: 15 s on, the list is over and Android's MediaPlayer takes URL 0
    passar(15000);
    assertEquals(1, criados.size());
    assertEquals(midia.url("/nada"), shadowOf(criados.get(0)).getSourceUri().toString());
    // 500 ms is the preparation time the info provider gives every source, and playback starts
    // after it.
    passar(500);
    assertTrue(PreviaNativa.tocandoAgora());

    PopupWindow primeira = janela;
    abrir(midia.url("/som.wav"), 0, 0, 320, 180);
    assertFalse(primeira.isShowing());
    // Opening a new preview hides the old window and stops its MediaPlayer.
    assertFalse(criados.get(0).isPlaying());
  }

  @Test
  public void comandosDaPrevia() throws Exception {
    abrir(midia.url("/som.wav") + "\n" + midia.url("/outro"), 10, 20, 400, 400);
    Midia.esperar(() -> PreviaNativa.duracaoAgora() > 0);
    // a crash off the main thread reaches Guarda, which sends falhou: the list again from URL 0,
    // on MediaPlayer; nothing answers before it is prepared
    Thread apoio = new Thread(() -> { throw new IllegalStateException("quebrou"); });
    apoio.start();
    apoio.join();
    ponte.previaNativaAcao("pausa");
    ponte.previaNativaAcao("frente");
    shadowOf(Looper.getMainLooper()).idle();
    MediaPlayer mp = criados.get(0);
    assertEquals(midia.url("/som.wav"), shadowOf(mp).getSourceUri().toString());
    passar(500);
    assertTrue(mp.isPlaying());
    assertEquals(0, mp.getCurrentPosition());
    // pausa toggles playback: the first call pauses and the next call resumes.
    ponte.previaNativaAcao("pausa");
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(mp.isPlaying());
    ponte.previaNativaAcao("pausa");
    ponte.previaNativaAcao("frente");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(mp.isPlaying());
    // frente moves 10 s ahead, so position 0 becomes 10000.
    assertEquals(10000, mp.getCurrentPosition());
    passar(3000);
    // After 3 s more the position is 13000, and tras goes back 10 s to 3000.
    ponte.previaNativaAcao("tras");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3000, mp.getCurrentPosition());
    // not below 0 (the seek is held, so Robolectric's player shows what it was asked)
    shadowOf(mp).setSeekDelay(-1);
    // From 3000, ten seconds back would be -7000, so the seek is held at 0.
    ponte.previaNativaAcao("tras");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, shadowOf(mp).getPendingSeek());

    // 16:9 inside the box, then the whole window, then the box again
    MediaPlayer.OnVideoSizeChangedListener tamanho =
      ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
    // The 1920 by 1080 video fills the 400 by 400 box's width, so its height is 400 × 1080 / 1920
    // = 225.
    tamanho.onVideoSizeChanged(mp, 1920, 1080);
    assertEquals(400, tela.getLayoutParams().width);
    assertEquals(225, tela.getLayoutParams().height);
    View decor = act.getWindow().getDecorView();
    ponte.previaNativaAcao("cheia");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(decor.getWidth(), janela.getWidth());
    assertEquals(decor.getHeight(), janela.getHeight());
    assertEquals(decor.getWidth(), tela.getLayoutParams().width);
    // Full screen sizes the window to the decor view and keeps the video ratio at the decor's
    // width.
    assertEquals(decor.getWidth() * 1080 / 1920, tela.getLayoutParams().height);
    ponte.previaNativaAcao("pequena");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(400, janela.getWidth());
    // Back in the box, the window width returns to 400 and the 225 height is worked out again.
    assertEquals(225, tela.getLayoutParams().height);
  }

  @Test
  public void controlesDeTelaCheia() throws Exception {
    abrir(midia.url("/som.wav"), 0, 0, 320, 180);
    // falhou switches playback to MediaPlayer from URL 0, as the crash does in comandosDaPrevia.
    ponte.previaNativaAcao("falhou");
    // This selects mode 1, and the title is everything after the second colon, so the colon inside
    // "Canal: um" stays part of it.
    ponte.previaNativaAcao("controles:1:Canal: um");
    shadowOf(Looper.getMainLooper()).idle();
    ViewGroup raiz = (ViewGroup) ultimaJanela().getContentView();
    ViewGroup barra = (ViewGroup) raiz.getChildAt(0);
    ViewGroup base = (ViewGroup) raiz.getChildAt(1);
    TextView voltar = (TextView) barra.getChildAt(0);
    TextView menor = (TextView) barra.getChildAt(2);
    TextView play = (TextView) base.getChildAt(0);
    TextView tempo = (TextView) base.getChildAt(1);
    assertEquals("Canal: um", ((TextView) barra.getChildAt(1)).getText().toString());
    assertEquals(View.VISIBLE, menor.getVisibility());
    assertEquals(View.VISIBLE, play.getVisibility());
    // The time label reads Carregando... until the player has prepared.
    assertEquals("Carregando...", tempo.getText().toString());

    passar(1000);
    // After preparation the label shows position 0 and the 60000 ms length from the info provider,
    // as minutes and seconds.
    assertEquals("00:00  /  01:00", tempo.getText().toString());
    assertTrue(PreviaNativa.tocandoAgora());
    voltar.performClick();
    // Each bar button sends its own name to the page's aoBotaoTelaCheia.
    assertTrue(shadowOf(act.web).getLastEvaluatedJavascript().contains("aoBotaoTelaCheia('voltar')"));
    menor.performClick();
    assertTrue(shadowOf(act.web).getLastEvaluatedJavascript().contains("aoBotaoTelaCheia('menor')"));
    play.performClick();
    assertFalse(PreviaNativa.tocandoAgora());
    // Tapping play pauses playback, and the button turns into the play symbol.
    assertEquals("▶", play.getText().toString());
    // paused: the bars stay
    passar(8000);
    assertEquals(View.VISIBLE, barra.getVisibility());
    play.performClick();
    passar(4000);
    // While playing, the bars hide within 4 s.
    assertEquals(View.GONE, barra.getVisibility());
    assertEquals(View.GONE, base.getVisibility());
    // A tap on the root toggles the bars.
    raiz.performClick();
    assertEquals(View.VISIBLE, barra.getVisibility());
    raiz.performClick();
    assertEquals(View.GONE, barra.getVisibility());
    ponte.previaNativaAcao("mostrar");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, base.getVisibility());

    ponte.previaNativaAcao("controles:2:Ao vivo");
    shadowOf(Looper.getMainLooper()).idle();
    // Mode 2 hides the shrink and play buttons, and the label shows the live marker instead of
    // times.
    assertEquals(View.GONE, menor.getVisibility());
    assertEquals(View.GONE, play.getVisibility());
    passar(500);
    assertEquals("●  AO VIVO", tempo.getText().toString());
  }
}
