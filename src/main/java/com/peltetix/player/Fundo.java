/*
 * Keeps one native video layer behind the WebView and drives it from text commands. Each instance
 * is a Runnable holding one command and a rectangle: an "abrir" instance becomes the static atual
 * and builds the layer, and later instances only act on atual. Playback uses an ExoPlayer that
 * walks a newline-separated URL list. The player's events come back through FundoOuvinte to
 * exoEvento, which passes them to window.fundoEvento in the page. A FundoTique on the main-thread
 * Handler reports the position every 500 ms until the layer is closed or replaced.
 */
package com.peltetix.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

// Camada de video nativa atras da webview, comandada por cmd.
public class Fundo implements Runnable {

  /**
   * The only layer that commands affect; it is replaced on every abrir and cleared on fechar.
   */
  private static Fundo atual; // um fundo por vez

  private Activity act;
  /**
   * cmd picks the action in run; arg is the URL list for abrir and the millisecond position for
   * seek.
   */
  private String cmd, arg;
  private int x, y, w, h;

  private FrameLayout caixa;
  private SurfaceView tela;
  private Handler relogio;
  private FundoTique tique;

  private ExoPlayer exo;
  private FundoOuvinte ouv; // o unico que tem exoEvento
  private String[] lista;
  /**
   * idx indexes lista and rodada counts passes over it (0 or 1). codigo keeps the last player
   * error code for avisarErro. vw and vh are the last reported video size, which ajustar uses.
   */
  private int idx, rodada, codigo, vw, vh;
  /**
   * Set by the ready and first-frame events; an error while it is false moves on to the next URL
   * instead of being reported.
   */
  private boolean pronto;

  public Fundo(Activity a, String c, String extra, int px, int py, int pw, int ph) {
    this.act = a; this.cmd = c; this.arg = extra;
    this.x = px; this.y = py; this.w = pw; this.h = ph;
  }

  public void run() {
    if (ehCmd("abrir")) {
      // Closing the previous layer first releases its player and removes its view, so at most one
      // layer exists.
      if (atual != null) atual.fechar();
      atual = this;
      abrir();
      return;
    }
    if (atual == null) return;
    // The rectangle carried by this command instance is applied to the open layer; the instance
    // itself is then discarded.
    if (ehCmd("posicao")) { atual.mover(x, y, w, h); return; }
    if (ehCmd("fechar")) {
      atual.fechar();
      atual = null;
      return;
    }
    // comando de reproducao: so o fundo atual, so com exo criado
    Fundo f = atual;
    // If abrir returned early because there was no MainActivity or WebView, exo stays null and
    // playback commands do nothing.
    if (f.exo == null) return;
    try {
      // A non-numeric seek argument throws NumberFormatException, which the catch swallows along
      // with any player exception.
      if (ehCmd("play")) f.exo.play();
      else if (ehCmd("pause")) f.exo.pause();
      else if (ehCmd("seek")) f.exo.seekTo(Long.parseLong(arg));
    } catch (Throwable t) {}
  }

  private boolean ehCmd(String c) { return c.equals(cmd); }

  // eventos do FundoOuvinte; os de um player ja liberado sao ignorados
  public void exoEvento(Object origem, int tipo, int a, int b) {
    // Matching by identity works because tocar creates a fresh FundoOuvinte for each player and
    // liberarExo nulls ouv.
    if (origem != ouv) return;
    long l1 = 0, l2 = 0;
    String s;
    // Codes come from FundoOuvinte: 1 ready, 2 playing flag in a, 3 buffering, 4 ended, 5 size a
    // by b, 100 error code in a, 200 first frame.
    if (tipo == 1) { pronto = true; s = "pronto"; }
    else if (tipo == 2) s = a != 0 ? "tocando" : "pausado";
    else if (tipo == 3) s = "carregando";
    else if (tipo == 4) s = "fim";
    else if (tipo == 5) {
      vw = a; vh = b;
      ajustar();
      l1 = a; l2 = b;
      s = "tamanho";
    } else if (tipo == 100) {
      codigo = a;
      l1 = a;
      if (!pronto) { proximo(); return; } // falhou antes de ficar pronto: tenta o proximo
      s = "erro";
    } else if (tipo == 200) { pronto = true; s = "imagem"; }
    else return;
    js(s, l1, l2, 0);
  }

  void tiquetaque() {
    if (atual != this) return; // religado
    ExoPlayer p = exo;
    if (p != null) {
      try {
        js("tempo", p.getCurrentPosition(), p.getDuration(),
          p.getBufferedPosition());
      } catch (Throwable t) {}
    }
    // Rescheduling itself keeps the 500 ms loop running; fechar cancels it with removeCallbacks.
    relogio.postDelayed(tique, 500);
  }

  private void abrir() {
    // Without a MainActivity and its WebView nothing is built, so caixa, tela, relogio and exo all
    // stay null.
    if (!(act instanceof MainActivity)) return;
    WebView wv = ((MainActivity) act).web;
    if (wv == null) return;
    ViewGroup p = (ViewGroup) wv.getParent();
    caixa = new FrameLayout(act);
    caixa.setBackgroundColor(Color.BLACK);
    // foco nunca vai parar nesta camada
    caixa.setFocusable(false);
    caixa.setDescendantFocusability(
      ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    tela = new SurfaceView(act);
    tela.setFocusable(false);
    caixa.addView(tela, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
      Gravity.CENTER));
    // The layer is placed by pixel margins inside the WebView's parent, which must accept
    // FrameLayout parameters.
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
    lp.gravity = Gravity.TOP | Gravity.LEFT;
    lp.leftMargin = x;
    lp.topMargin = y;
    // indice 0: atras da webview
    p.addView(caixa, 0, lp);
    // One URL per line: for example "a\nb" gives two candidates, which tocar tries in order.
    lista = (arg == null ? "" : arg).trim().split("\n");
    relogio = new Handler(Looper.getMainLooper());
    tique = new FundoTique(this);
    relogio.postDelayed(tique, 500);
    tocar();
  }

  private void fechar() {
    // Each step checks for null, so a layer whose abrir never finished can still be closed.
    if (relogio != null) relogio.removeCallbacks(tique);
    liberarExo();
    FrameLayout c = caixa;
    if (c != null) {
      ViewGroup p = (ViewGroup) c.getParent();
      if (p != null) p.removeView(c);
      caixa = null;
    }
  }

  private void liberarExo() {
    ExoPlayer p = exo;
    if (p != null) {
      try { p.release(); } catch (Throwable t) {}
      exo = null;
      ouv = null; // eventos tardios do player antigo nao chegam ao novo
    }
  }

  private void mover(int px, int py, int pw, int ph) {
    x = px; y = py; w = pw; h = ph;
    FrameLayout c = caixa;
    if (c == null) return;
    FrameLayout.LayoutParams lp =
      (FrameLayout.LayoutParams) c.getLayoutParams();
    // Reusing the existing parameters object keeps the gravity set in abrir.
    lp.width = pw; lp.height = ph; lp.leftMargin = px; lp.topMargin = py;
    c.setLayoutParams(lp);
    // The box size changed, so the surface is fitted to the video aspect again.
    ajustar();
  }

  private void tocar() {
    // A layer that was replaced while a retry was pending does not start a new player.
    if (atual != this) return;
    // Trace with two URLs: both fail in pass 0 and idx reaches 2. Pass 1 restarts at 0 without the
    // fixed user agent, and when both fail again avisarErro reports codigo.
    if (idx >= lista.length) {
      if (rodada == 0) { rodada = 1; idx = 0; } // 2a rodada: agente padrao
      else { avisarErro(); return; }
    }
    // Reset for each attempt, so an early failure of this URL leads to proximo.
    pronto = false;
    try {
      DefaultRenderersFactory rf = new DefaultRenderersFactory(act);
      rf.setExtensionRendererMode(
        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
      // Lets the player try another decoder when the preferred one fails to initialise.
      rf.setEnableDecoderFallback(true);
      DefaultHttpDataSource.Factory fh =
        new DefaultHttpDataSource.Factory();
      // Only the first pass sends the fixed user agent; the second pass uses the data source's
      // default.
      if (rodada == 0) fh.setUserAgent("VLC/3.0.20 LibVLC/3.0.20");
      fh.setAllowCrossProtocolRedirects(true);
      fh.setConnectTimeoutMs(10000);
      fh.setReadTimeoutMs(15000);
      DefaultMediaSourceFactory sf =
        new DefaultMediaSourceFactory(fh);
      exo = new ExoPlayer.Builder(act, rf).setMediaSourceFactory(sf).build();
      // Text tracks are disabled, so subtitles are never selected.
      exo.setTrackSelectionParameters(
        new TrackSelectionParameters.Builder(act)
          .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
      ouv = new FundoOuvinte(this);
      exo.addListener(ouv);
      exo.setVideoSurfaceView(tela);
      exo.setMediaItem(MediaItem.fromUri(lista[idx].trim()));
      exo.prepare();
      exo.setPlayWhenReady(true);
    } catch (Throwable t) {
      // A failure while building the player is reported at once, and no further URL is tried.
      liberarExo();
      avisarErro();
    }
  }

  private void proximo() {
    liberarExo();
    idx++;
    tocar();
  }

  private void avisarErro() {
    js("erro", codigo, 0, 0);
  }

  private void ajustar() {
    SurfaceView s = tela;
    if (s == null) return;
    // cabe na caixa mantendo a proporcao (letterbox natural)
    int cw = w, ch = h;
    // Until both the video size and the box size are known, the surface fills the box.
    int aw = ViewGroup.LayoutParams.MATCH_PARENT, ah = ViewGroup.LayoutParams.MATCH_PARENT;
    if (vw > 0 && vh > 0 && cw > 0 && ch > 0) {
      // Example: a 1920x1080 box and a 640x480 video give 1920*480 > 1080*640, so height is 1080
      // and width is 1080*640/480 = 1440, centred with bars at the sides.
      if (cw * vh > ch * vw) { ah = ch; aw = ch * vw / vh; }
      else { aw = cw; ah = cw * vh / vw; }
    }
    s.setLayoutParams(new FrameLayout.LayoutParams(aw, ah, Gravity.CENTER));
  }

  private void js(String tipo, long a, long b, long c) {
    if (!(act instanceof MainActivity)) return;
    WebView wv = ((MainActivity) act).web;
    if (wv == null) return;
    // tipo goes in as a quoted literal and the numbers as plain digits; nothing is called if the
    // page has not defined fundoEvento.
    wv.evaluateJavascript("window.fundoEvento&&fundoEvento('"
      + tipo + "'," + a + "," + b + "," + c + ")", null);
  }
}
