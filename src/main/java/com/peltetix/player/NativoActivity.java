/*
 * Full-screen player built on the platform VideoView for a newline-separated list of URLs passed
 * in the url extra. Each URL goes to a Resolver thread together with a generation number, and
 * abrirUrl plays the result only if that generation is still current. One Handler, with the
 * activity itself as the Runnable, serves both a 15 s watchdog for a stream that never prepares
 * and a 3 s pause between passes. The list is tried in up to three passes before a message is
 * shown.
 */
package com.peltetix.player;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.HashMap;

public class NativoActivity extends Activity
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, Runnable {

  private VideoView video;
  private ProgressBar carregando;
  private TextView msg;
  private String[] urls = new String[0];
  /**
   * geracao grows on every attempt and every pass change; rodada counts the passes already made,
   * from 0 to 2.
   */
  private int idx, rodada, geracao;
  /**
   * esperando is true only during the 3 s pause, and it tells run which timer fired.
   */
  private boolean preparado, esperando;
  private Handler relogio = new Handler(Looper.getMainLooper());

  // User-Agent enviado aos servidores de video
  private static String agente() { return "VLC/3.0.20 LibVLC/3.0.20"; }

  protected void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_FULLSCREEN);

    FrameLayout raiz = new FrameLayout(this);
    raiz.setBackgroundColor(Color.BLACK);

    video = new VideoView(this);
    raiz.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

    carregando = new ProgressBar(this);
    raiz.addView(carregando, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

    msg = new TextView(this);
    msg.setTextColor(Color.WHITE);
    msg.setTextSize(20);
    msg.setGravity(Gravity.CENTER);
    msg.setPadding(60, 0, 60, 0);
    msg.setVisibility(View.GONE);
    raiz.addView(msg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    setContentView(raiz);

    video.setMediaController(new MediaController(this));
    video.setOnPreparedListener(this);
    video.setOnErrorListener(this);

    String u = getIntent().getStringExtra("url");
    // A missing or blank extra closes the activity without playing anything.
    if (u == null || u.trim().isEmpty()) { finish(); return; }
    urls = u.trim().split("\n");
    tocarAtual();
  }

  private void tocarAtual() {
    // Clearing first keeps at most one timer pending.
    relogio.removeCallbacks(this);
    if (idx >= urls.length) {
      geracao++; // a resposta atrasada do ultimo URL ja nao toca
      // Trace: passes run with rodada 0, 1 and 2, so a list that always fails is tried three
      // times, with two 3 s pauses, before the message appears.
      if (rodada < 2) { rodada++; idx = 0; esperando = true; video.stopPlayback();
        relogio.postDelayed(this, 3000); return; }
      carregando.setVisibility(View.GONE); msg.setText("Não foi possível reproduzir este conteúdo neste aparelho.\nAperte Voltar para retornar."); msg.setVisibility(View.VISIBLE);
      return;
    }
    preparado = false;
    carregando.setVisibility(View.VISIBLE);
    // This attempt keeps the new value; any later attempt makes it stale.
    int g = ++geracao;
    relogio.postDelayed(this, 15000); // stream que nao abre em 15s -> proximo
    // a geracao descarta respostas de tentativas antigas em abrirUrl
    new Resolver(this, g, urls[idx].trim()).start();
  }

  void abrirUrl(int g, String url) {
    // Results for an older attempt, or for an activity that is closing, are ignored.
    if (g != geracao || isFinishing()) return;
    Uri uri = Uri.parse(url);
    HashMap<String, String> h = new HashMap<>();
    // The user agent travels with the URI as a request header.
    h.put("User-Agent", agente());
    video.setVideoURI(uri, h);
    video.requestFocus();
    video.start();
  }

  public void onPrepared(MediaPlayer mp) {
    preparado = true;
    // Cancels the watchdog; preparado also stops run from skipping this URL.
    relogio.removeCallbacks(this);
    carregando.setVisibility(View.GONE);
  }

  /**
   * Any what or extra value counts as a failed URL; returning true marks the error as handled.
   */
  public boolean onError(MediaPlayer mp, int what, int extra) {
    idx++;
    tocarAtual();
    return true; // errou -> proximo da lista
  }

  public void run() { // relogios: rodada cheia (esperando) ou stream preso
    // End of the pause: a new pass starts at idx 0, which tocarAtual has already reset.
    if (esperando) {
      esperando = false;
      if (!isFinishing()) tocarAtual();
    } else if (!preparado && !isFinishing()) {
      video.stopPlayback();
      idx++;
      tocarAtual();
    }
  }

  protected void onDestroy() {
    // Stops pending timers so that run never touches a destroyed activity.
    relogio.removeCallbacks(this);
    if (video != null) video.stopPlayback();
    super.onDestroy();
  }
}
