/*
 * Shows a full-screen touch overlay for native playback: a PopupWindow with a top bar (back,
 * title, shrink), a bottom bar (play/pause and time), a loading spinner and a large pause symbol.
 * Only one instance exists, held in the static atual; mostrar builds it on first use, and esconder
 * dismisses it and clears atual. While it is current, Ciclo calls atualizar every 500 ms to copy
 * PreviaNativa's loading, playing, position and duration state into the views. The bars hide 4
 * seconds after each showing unless playback is paused. Taps either toggle the bars or are
 * reported to the page's script.
 */
package com.peltetix.player;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

class Controles implements View.OnClickListener, Runnable {

    /**
     * Because callers check instances against this field, a dismissed overlay's pending Ciclo and
     * atualizar calls do nothing.
     */
    private static Controles atual;

    private Activity act;
    private Handler tela;
    private PopupWindow janela;
    private LinearLayout barra;
    private LinearLayout base;
    private ProgressBar giro;
    private TextView nome;
    private TextView tempo;
    private TextView voltar;
    private TextView menor;
    private TextView play;
    private TextView pausado;
    private boolean aoVivo;
    private Ciclo ciclo;

    private Controles(Activity a) {
        act = a;
        // Main-looper Handler, so delayed callbacks run on the UI thread, where the views may be
        // changed.
        tela = new Handler(Looper.getMainLooper());
        ciclo = new Ciclo(this);
    }

    private void avisar(String acao) {
        if (act instanceof MainActivity) {
            WebView wv = ((MainActivity) act).web;
            if (wv != null) {
                // Calls aoBotaoTelaCheia only if the page defines it; acao is always one of the
                // literals passed from onClick.
                wv.evaluateJavascript("window.aoBotaoTelaCheia&&aoBotaoTelaCheia('" + acao + "')", null);
            }
        }
    }

    private void criar() {
        FrameLayout raiz = new FrameLayout(act);
        raiz.setOnClickListener(this);
        // === barra superior ===
        barra = new LinearLayout(act);
        barra.setOrientation(LinearLayout.HORIZONTAL);
        barra.setGravity(Gravity.CENTER_VERTICAL);
        // ARGB black at 0xb3 alpha, about 70% opaque, so the video stays visible behind the bars.
        barra.setBackgroundColor(0xb3000000);
        voltar = texto("←  Voltar", 17, true);
        nome = texto("", 19, false);
        nome.setSingleLine(true);
        nome.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nome.setMarqueeRepeatLimit(-1);
        // A marquee only scrolls while the TextView is selected; the -1 limit repeats it forever.
        nome.setSelected(true);
        menor = texto("Diminuir  ↘", 17, true);
        LinearLayout.LayoutParams pVoltar = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        barra.addView(voltar, pVoltar);
        LinearLayout.LayoutParams pTit = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f);
        barra.addView(nome, pTit);
        LinearLayout.LayoutParams pMenor = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        barra.addView(menor, pMenor);
        FrameLayout.LayoutParams pBarra = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP);
        raiz.addView(barra, pBarra);
        // === barra inferior ===
        base = new LinearLayout(act);
        base.setOrientation(LinearLayout.HORIZONTAL);
        base.setGravity(Gravity.CENTER_VERTICAL);
        base.setBackgroundColor(0xb3000000);
        play = texto("❚❚", 20, true);
        play.setTextColor(0xfff0c330);
        tempo = texto("", 16, false);
        LinearLayout.LayoutParams pPly = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        base.addView(play, pPly);
        LinearLayout.LayoutParams pTmp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        base.addView(tempo, pTmp);
        FrameLayout.LayoutParams pIn = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        raiz.addView(base, pIn);
        giro = new ProgressBar(act);
        FrameLayout.LayoutParams pGiro = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        raiz.addView(giro, pGiro);
        pausado = texto("❚❚", 48, false);
        pausado.setTextColor(0xfff0c330);
        pausado.setVisibility(View.GONE);
        FrameLayout.LayoutParams pPau = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        raiz.addView(pausado, pPau);
        janela = new PopupWindow(raiz,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                false);
        janela.setTouchable(true);
        janela.setClippingEnabled(false);
        janela.showAtLocation(act.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, 0, 0);
        // First refresh comes after 500 ms; Ciclo then repeats itself.
        tela.postDelayed(ciclo, 500);
    }

    static void esconder() {
        Controles c = atual;
        if (c != null) {
            // Both the auto-hide check and the refresh loop are removed before dismissing. A
            // dismiss failure is ignored, so atual is still cleared.
            c.tela.removeCallbacks(c);
            c.tela.removeCallbacks(c.ciclo);
            try {
                c.janela.dismiss();
            } catch (Exception e) {
            }
            atual = null;
        }
    }

    private void exibirBarra() {
        barra.setVisibility(View.VISIBLE);
        base.setVisibility(View.VISIBLE);
        tela.removeCallbacks(this);
        // Removing first keeps only one auto-hide pending and restarts the 4-second countdown.
        tela.postDelayed(this, 4000);
    }

    static Controles getAtual() {
        return atual;
    }

    static void mostrar(Activity a, String titulo, int flags) {
        Controles c = atual;
        if (c == null) {
            c = new Controles(a);
            atual = c;
            c.criar();
        }
        c.nome.setText(titulo != null ? titulo : "");
        // Bit 1 shows the Diminuir button, and bit 2 marks a live stream, which hides play; flags
        // 3 sets both, and 0 sets neither.
        c.menor.setVisibility((flags & 1) != 0 ? View.VISIBLE : View.GONE);
        c.aoVivo = (flags & 2) != 0;
        c.play.setVisibility(c.aoVivo ? View.GONE : View.VISIBLE);
        c.exibirBarra();
        c.atualizar();
    }

    static void mostrarDeNovo() {
        Controles c = atual;
        if (c != null) {
            c.exibirBarra();
            c.atualizar();
        }
    }

    private TextView texto(String texto, float tamanho, boolean botao) {
        TextView tv = new TextView(act);
        tv.setText(texto);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(tamanho);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        // Padding is in pixels, while setTextSize(float) takes sp.
        tv.setPadding(36, 22, 36, 22);
        if (botao) tv.setOnClickListener(this);
        return tv;
    }

    void atualizar() {
        if (atual != this) return;
        boolean carregando = PreviaNativa.carregandoAgora();
        boolean toc = PreviaNativa.tocandoAgora();
        giro.setVisibility(carregando ? View.VISIBLE : View.GONE);
        // The large symbol shows only when paused: not live, not loading and not playing.
        pausado.setVisibility((aoVivo || carregando || toc) ? View.GONE : View.VISIBLE);
        play.setText(toc ? "❚❚" : "▶");
        if (carregando) {
            tempo.setText("Carregando...");
        } else if (aoVivo) {
            tempo.setText("●  AO VIVO");
        } else {
            StringBuilder sb = new StringBuilder();
            // Dividing by 1000 gives the whole seconds that formatElapsedTime expects: 75000
            // becomes 75, shown as "01:15". The total appears only for a positive duration.
            sb.append(DateUtils.formatElapsedTime(PreviaNativa.posicaoAgora() / 1000));
            long dur = PreviaNativa.duracaoAgora();
            if (dur > 0) sb.append("  /  ").append(
                    DateUtils.formatElapsedTime(dur / 1000));
            tempo.setText(sb.toString());
        }
    }

    Handler getTela() {
        return tela;
    }

    @Override
    public void onClick(View v) {
        if (v == voltar) {
            avisar("voltar");
        } else if (v == menor) {
            avisar("menor");
        } else if (v == play) {
            // Runs the pause command directly, since this is already the UI thread, then restarts
            // the hide timer and refreshes the labels without waiting for Ciclo.
            new PreviaNativa(act, "pausa").run();
            exibirBarra();
            atualizar();
        } else if (barra.getVisibility() == View.VISIBLE) {
            tela.removeCallbacks(this);
            barra.setVisibility(View.GONE);
            base.setVisibility(View.GONE);
        } else {
            exibirBarra();
        }
    }

    @Override
    public void run() {
        if (barra != null) {
            // Paused playback keeps the bars visible
            if (!aoVivo && !PreviaNativa.tocandoAgora() && !PreviaNativa.carregandoAgora()) {
                // Re-arms itself, so the bars hide within about 4 seconds of playback resuming.
                tela.postDelayed(this, 4000);
            } else {
                barra.setVisibility(View.GONE);
                base.setVisibility(View.GONE);
            }
        }
    }

}
