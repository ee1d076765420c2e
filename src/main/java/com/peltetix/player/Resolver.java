package com.peltetix.player;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

/** Segue os redirecionamentos de um URL fora da thread-UI e entrega o URL final ao dono na thread principal. */
class Resolver extends Thread {
    private final Object dono;
    private final int geracao;
    private String url;
    private boolean pronto; // já resolvido: o próximo run() vem do Handler e entrega o resultado

    Resolver(Object dono, int geracao, String url) {
        this.dono = dono;
        this.geracao = geracao;
        this.url = url;
    }

    @Override
    public void run() {
        // The second pass runs on the main thread and hands the URL back with the generation it
        // was started for.
        if (pronto) {
            if (dono instanceof PreviaNativa) {
                ((PreviaNativa) dono).abrirUrl(geracao, url);
            } else if (dono instanceof NativoActivity) {
                ((NativoActivity) dono).abrirUrl(geracao, url);
            }
            return;
        }
        url = finalDe(url);
        pronto = true;
        // Posting itself makes run() take the delivery branch, since pronto is now set.
        new Handler(Looper.getMainLooper()).post(this);
    }

    // Segue até 6 redirecionamentos 3xx; em erro devolve o último URL conhecido
    static String finalDe(String orig) {
        String u = orig;
        try {
            // After 6 hops the last Location is returned without being checked.
            for (int i = 0; i < 6; i++) {
                URL url = new URL(u);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // Following hops by hand gives each one the same timeouts and User-Agent, and it
                // also follows http/https switches.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(6000);
                c.setReadTimeout(6000);
                c.setRequestProperty("User-Agent", "VLC/3.0.20 LibVLC/3.0.20");
                int code;
                String loc;
                try {
                    code = c.getResponseCode();
                    loc = c.getHeaderField("Location");
                } finally {
                    c.disconnect();
                }
                if (code >= 300 && code < 400 && loc != null) {
                    u = new URL(url, loc).toString(); // rel/abs
                    continue;
                }
                return u;
            }
        } catch (Exception e) {
        }
        return u;
    }
}
