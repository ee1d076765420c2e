/*
 * Shows a floating popup that previews a video over the activity, trying each URL of a
 * newline-separated list first with ExoPlayer and then, in a second round, with Android's
 * MediaPlayer. A static current instance is shared by all instances. An instance built with URLs
 * closes the old one in run() and becomes current. An instance built with an action string only
 * forwards that command to the current one. Playback starts from surfaceCreated, and each attempt
 * bumps geracao and posts a 15 s timer that ignores outdated generations.
 */
package com.peltetix.player;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.HashMap;

/** Mini-tela de pré-visualização por cima do player. */
public class PreviaNativa implements Runnable, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {
    /**
     * The preview on screen, or null. Action instances, the static queries, tocar, surfaceCreated
     * and tempoEsgotado all check against it.
     */
    private static PreviaNativa atual;

    private Activity act;
    /**
     * Set only on action instances, whose run() forwards this command and never opens a window.
     */
    private String acao;
    private PopupWindow janela;
    private SurfaceView tela;
    private SurfaceHolder holder;
    /**
     * One URL per line. idx indexes into it and reaches urls.length when a round is over.
     */
    private String[] urls;
    private int idx;
    private int geracao;      // sobe a cada tentativa; cada cronómetro guarda a sua
    private boolean software;
    /**
     * Set by onPrepared or ExoPlayer events and cleared by liberar. It gates pause, seeks and the
     * 15 s timeout.
     */
    private boolean preparado;
    private boolean motorAndroid; // true: a usar o MediaPlayer do Android em vez do ExoPlayer
    /**
     * Popup position and size in pixels for the windowed (non-full) mode.
     */
    private int x, y, w, h;
    private boolean cheia;
    /**
     * Video pixel size, 0 until an engine reports it. ajustar uses it for the aspect fit.
     */
    private int vw, vh;
    private MediaPlayer mp;
    private ExoPlayer exo; // motor primário
    private ExoOuvinte ouv; // ouvinte dos eventos do ExoPlayer
    private boolean videoOk;
    /**
     * Main-looper handler that delivers the per-attempt timers.
     */
    private Handler relogio;

    public PreviaNativa(Activity a, String acao) {
        act = a;
        this.acao = acao;
        criarRelogio();
    }

    public PreviaNativa(Activity a, String u, int x, int y, int w, int h) {
        act = a;
        if (u != null) {
            // A null string leaves urls null, so run() opens nothing. Only the whole string is
            // trimmed, so each entry is trimmed again when played.
            urls = u.trim().split("\n");
        }
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        criarRelogio();
    }

    private void abrir() {
        FrameLayout raiz = new FrameLayout(act);
        raiz.setBackgroundColor(Color.BLACK);
        tela = new SurfaceView(act);
        tela.setZOrderOnTop(true);
        raiz.addView(tela, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Playback starts only from surfaceCreated, once the surface exists; holder is set only
        // while it does.
        tela.getHolder().addCallback(this);

        // Not focusable and not touchable, so touches reach the activity beneath. Disabled
        // clipping lets x and y place it partly off-screen.
        janela = new PopupWindow(raiz, w, h, false);
        janela.setTouchable(false);
        janela.setClippingEnabled(false);
        // Anchored at the decor view's top-left, so x and y are offsets from the window corner.
        janela.showAtLocation(act.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
    }

    // Comandos vindos de fora: troca de motor, controles, pausa, saltos de 10s e modo de ecrã
    private void agir(String s) {
        // Restarts the list at its first URL on MediaPlayer. Nothing in this class sets
        // motorAndroid back to false, so ExoPlayer is not used again by this preview.
        if ("falhou".equals(s)) {
            liberar();
            motorAndroid = true;
            idx = 0;
            tocar();
            return;
        }
        if (s.startsWith("controles:")) {
            // The format is controles:N:text, and the limit of 3 keeps colons inside the text. For
            // example, "controles:abc" gives n 0 and empty text.
            String[] partes = s.split(":", 3);
            String texto = "";
            if (partes.length >= 3) {
                texto = partes[2];
            }
            int n = 0;
            if (partes.length >= 2) {
                try {
                    n = Integer.parseInt(partes[1]);
                } catch (Exception e) {
                }
            }
            Controles.mostrar(act, texto, n);
            return;
        }
        if ("mostrar".equals(s)) {
            Controles.mostrarDeNovo();
            return;
        }
        if ("pausa".equals(s)) {
            // Before preparation the command is dropped, not queued.
            if (!preparado) return;
            if (exo != null) {
                if (exo.isPlaying()) exo.pause();
                else exo.play();
                return;
            }
            if (mp != null) {
                if (mp.isPlaying()) mp.pause();
                else mp.start();
            }
            return;
        }
        int salto;
        if ("frente".equals(s)) {
            salto = 10000;
        } else if ("tras".equals(s)) {
            salto = -10000;
        } else {
            // Any other string is a screen mode: "cheia" means full screen, and every other
            // unknown command means the windowed box.
            if (janela != null) {
                cheia = "cheia".equals(s);
                if (cheia) {
                    // Full mode covers the decor view from its origin. ajustar then refits the
                    // video to the new box.
                    janela.update(0, 0, bw(), bh());
                } else {
                    Controles.esconder();
                    janela.update(x, y, w, h);
                }
                ajustar();
            }
            return;
        }
        // Seeks move 10 s either way and are clamped at 0. They are dropped before preparation.
        if (!preparado) return;
        if (exo != null) {
            long p = exo.getCurrentPosition() + salto;
            exo.seekTo(p < 0L ? 0L : p);
            return;
        }
        if (mp != null) {
            // MediaPlayer positions are int milliseconds, while ExoPlayer's are long.
            int p = mp.getCurrentPosition() + salto;
            mp.seekTo(p < 0 ? 0 : p);
        }
    }

    // Encaixa o vídeo na caixa mantendo a proporção
    private void ajustar() {
        // If called before the surface is built, this does nothing.
        if (tela == null) return;
        int bw = bw();
        int bh = bh();
        int largura = FrameLayout.LayoutParams.MATCH_PARENT;
        int altura = FrameLayout.LayoutParams.MATCH_PARENT;
        // Until both the video size and the box size are known, MATCH_PARENT fills the box.
        if (vw > 0 && vh > 0 && bw > 0 && bh > 0) {
            // Comparing cross-products avoids division: a video wider than the box fills the
            // width, otherwise the height. For 1920x1080 in a 400x400 box, 1920*400 > 1080*400, so
            // it becomes 400 wide and 1080*400/1920 = 225 high, centred.
            if (vw * bh > vh * bw) {
                largura = bw;
                altura = vh * bw / vw;
            } else {
                altura = bh;
                largura = vw * bh / vh;
            }
        }
        tela.setLayoutParams(new FrameLayout.LayoutParams(largura, altura, Gravity.CENTER));
    }

    private int bh() {
        // In full mode the box is the decor view's current size. That size is 0 before layout, so
        // ajustar keeps MATCH_PARENT.
        return cheia ? act.getWindow().getDecorView().getHeight() : h;
    }

    private int bw() {
        return cheia ? act.getWindow().getDecorView().getWidth() : w;
    }

    /**
     * The static queries read the current preview without locking, and return 0 or false when
     * there is none or the engine throws. ExoPlayer is read even before preparation, MediaPlayer
     * only after preparado is set.
     */
    static long posicaoAgora() {
        PreviaNativa n = atual;
        if (n != null) {
            try {
                if (n.exo != null) return n.exo.getCurrentPosition();
                if (n.mp != null && n.preparado) return n.mp.getCurrentPosition();
            } catch (Throwable e) {
            }
        }
        return 0;
    }

    static long duracaoAgora() {
        PreviaNativa n = atual;
        if (n != null) {
            try {
                long d;
                if (n.exo != null) d = n.exo.getDuration();
                else if (n.mp != null && n.preparado) d = n.mp.getDuration();
                else return 0; // sem mídia: nada a reportar
                // Non-positive durations, such as ExoPlayer's unknown-time constant, are reported
                // as 0.
                if (d > 0) return d;
            } catch (Throwable e) {
            }
        }
        return 0;
    }

    static boolean tocandoAgora() {
        PreviaNativa n = atual;
        if (n != null) {
            try {
                if (n.exo != null) return n.exo.isPlaying();
                if (n.mp != null && n.preparado) return n.mp.isPlaying();
            } catch (Throwable e) {
            }
        }
        return false;
    }

    static boolean carregandoAgora() {
        PreviaNativa n = atual;
        if (n != null) {
            if (n.exo != null) {
                try {
                    // Counts as loading when not yet prepared or while ExoPlayer is buffering. A
                    // failure to read the state counts as not loading.
                    return !n.preparado || n.exo.getPlaybackState() == Player.STATE_BUFFERING;
                } catch (Throwable e) {
                    return false;
                }
            }
            if (n.mp != null) return !n.preparado; // no Android nativo "preparado" já é o "começou"
            // A current preview with no engine yet, such as one waiting for its surface, counts as
            // loading.
            return true;
        }
        return false;
    }

    private void criarRelogio() {
        relogio = new Handler(Looper.getMainLooper());
    }

    private void fechar() {
        Controles.esconder();
        // Bumping the generation first makes any pending timer from this preview a no-op.
        geracao++;
        liberar();
        if (janela != null) {
            try {
                janela.dismiss();
            } catch (Exception e) {
            }
            janela = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors from a replaced MediaPlayer are ignored. Returning true marks the error handled,
        // so no completion callback follows.
        if (mp == this.mp) {
            proximo();
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == this.mp) {
            preparado = true;
            mp.start();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int largura, int altura) {
        if (mp == this.mp) {
            vw = largura;
            vh = altura;
            ajustar();
        }
    }

    // Tenta o URL corrente: ExoPlayer primeiro; acabada a lista, nova ronda com o MediaPlayer do Android.
    // Cada tentativa tem 15s para ficar preparada.
    private void tocar() {
        // Only the current preview with a live surface plays. This check also ends a stale
        // preview's retry chain.
        if (atual != this || holder == null) return;
        // The first round past the last URL restarts the list on MediaPlayer, and the second round
        // stops with nothing playing. With two URLs the order is Exo 0, Exo 1, Android 0, Android
        // 1, then stop.
        if (idx >= urls.length) {
            if (motorAndroid) {
                return; // fim de ronda e não há 3º motor: para aqui
            }
            motorAndroid = true;
            idx = 0;
            software = false;
        }
        geracao++;
        if (!motorAndroid) {
            tocarExo();
        } else {
            tocarAndroid();
        }
        // The timer carries this attempt's generation, so it does nothing once a later attempt,
        // close or surface loss has bumped it.
        relogio.postDelayed(new PreviaRelogio(this, geracao, 0), 15000L);
    }

    private void tocarAndroid() {
        mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnErrorListener(this);
        mp.setOnVideoSizeChangedListener(this);
        try {
            mp.setDisplay(holder);
            HashMap<String, String> cab = new HashMap<String, String>();
            cab.put("User-Agent", "VLC/3.0.20 LibVLC/3.0.20");
            // Headers need the Context overload. A bad URI or state throws here and moves straight
            // on to the next URL.
            mp.setDataSource(act, Uri.parse(urls[idx].trim()), cab);
            mp.prepareAsync();
        } catch (Exception e) {
            proximo();
        }
    }

    // Se o ExoPlayer nem arranca, passa logo ao MediaPlayer do Android
    private void tocarExo() {
        try {
            DefaultRenderersFactory rf = new DefaultRenderersFactory(act);
            rf.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
            rf.setEnableDecoderFallback(true);
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory();
            http.setUserAgent("VLC/3.0.20 LibVLC/3.0.20");
            http.setAllowCrossProtocolRedirects(true);
            http.setConnectTimeoutMs(10000);
            http.setReadTimeoutMs(15000);
            DefaultMediaSourceFactory fontes = new DefaultMediaSourceFactory(http);
            ExoPlayer.Builder b = new ExoPlayer.Builder(act, rf);
            b.setMediaSourceFactory(fontes);
            exo = b.build();
            ouv = new ExoOuvinte(this);
            exo.addListener(ouv);
            exo.setVideoSurfaceHolder(holder);
            exo.setMediaItem(MediaItem.fromUri(urls[idx].trim()));
            exo.prepare();
            exo.setPlayWhenReady(true);
        } catch (Throwable e) {
            // If the player cannot even be built, this attempt and every later one use MediaPlayer
            // with the same idx. The timer that tocar posts next still covers it.
            liberar();
            motorAndroid = true;
            tocarAndroid();
        }
    }

    void abrirUrl(int g, String u) {
    }

    // Eventos do ExoOuvinte: 1 preparado, 5 tamanho do vídeo, 200 vídeo a sair, 100 falha
    public void exoEvento(Object origem, int tipo, int largura, int altura) {
        // Events from a released or replaced listener are dropped, so late callbacks cannot touch
        // the new attempt.
        if (origem != ouv) return;
        if (tipo == 1) {
            preparado = true;
        } else if (tipo == 5) {
            if (largura > 0 && altura > 0) {
                vw = largura;
                vh = altura;
                ajustar();
            }
        } else if (tipo == 200) {
            videoOk = true;
            preparado = true;
        } else if (tipo == 100) {
            proximo();
        }
    }

    @Override
    public void run() {
        // Action instances never become current. They only forward to the current preview, if
        // there is one.
        if (acao != null) {
            PreviaNativa n = atual;
            if (n != null) {
                n.agir(acao);
            }
            return;
        }
        // The old preview is closed even when the new list is empty, so an empty list just hides
        // the preview.
        if (atual != null) {
            atual.fechar();
            atual = null;
        }
        if (urls == null || urls.length == 0) {
            return;
        }
        // Must be set before abrir, because surfaceCreated plays only for the current instance.
        atual = this;
        abrir();
    }

    @Override
    public void surfaceChanged(SurfaceHolder sh, int f, int w2, int h2) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder sh) {
        holder = sh;
        // After a destroy, liberar has cleared both engines, so a recreated surface replays the
        // current URL on the current engine.
        if (atual != this || mp != null || exo != null) {
            return;
        }
        tocar();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder sh) {
        // Without a surface the engines are released and pending timers are invalidated. idx and
        // motorAndroid are kept for the restart.
        holder = null;
        geracao++;
        liberar();
    }

    void tempoEsgotado(int g, int tipo) {
        // Timers from earlier attempts, closes or surface loss carry an older generation and do
        // nothing.
        if (g != geracao) return;
        if (atual != this) return; // deixou de ser a corrente
        // An attempt that prepared in time keeps playing with no further deadline.
        if (tipo == 0 && !preparado) {
            proximo();
        }
    }

    private void liberar() {
        if (mp != null) {
            // The field is cleared at once, so callbacks from the old player fail the identity
            // checks.
            new PreviaLiberar(mp).start();
            mp = null;
        }
        if (exo != null) {
            try {
                // ExoPlayer is released on this thread. ouv is cleared so its later events are
                // ignored.
                exo.release();
            } catch (Throwable e) {
            }
            exo = null;
            ouv = null;
        }
        preparado = false;
        videoOk = false;
    }

    private void proximo() {
        // Frees the current engine and advances idx. tocar may then switch engine or end the
        // round.
        liberar();
        software = false;
        idx++;
        tocar();
    }
}
