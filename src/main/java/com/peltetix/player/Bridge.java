/*
 * Exposes native functions to the page in MainActivity's WebView through @JavascriptInterface:
 * native preview playback, the background player, the soft keyboard, the server URL, a device
 * identifier, local IPs and a stored error. WebView calls these methods on a background thread.
 * The ones that change views or playback build a Runnable (PreviaNativa, Fundo, or this Bridge)
 * and pass it to runOnUiThread. The others read or write the activity's SharedPreferences or query
 * the system, and return a string, boolean or int to the script.
 */
package com.peltetix.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.UUID;

public class Bridge implements Runnable {

    public MainActivity act;

    public Bridge(MainActivity activity) { act = activity; }

    // === prévia nativa ===

    @JavascriptInterface
    public void previaNativa(String url, int x, int y, int w, int h) {
        act.runOnUiThread(new PreviaNativa(act, url, x, y, w, h));
    }

    @JavascriptInterface
    public void previaNativaAcao(String cmd) {
        act.runOnUiThread(new PreviaNativa(act, cmd));
    }

    // === teclado ===
    @JavascriptInterface
    public void mostrarTeclado() {
        act.runOnUiThread(this);
    }

    @JavascriptInterface
    public void tocarNativo(String url) {
        Intent it = new Intent(act, NativoActivity.class);
        it.putExtra("url", url);
        act.startActivity(it);
    }

    @JavascriptInterface
    public boolean telaDeitada() {
        return true;
    }

    @JavascriptInterface
    public void sair() {
        act.finish();
    }

    // === servidor ===
    @JavascriptInterface
    public String getServidor() {
        return act.getServidor();
    }

    @JavascriptInterface
    public void setServidor(String url) {
        // commit() writes synchronously and blocks until the value is stored, unlike the apply()
        // calls elsewhere here.
        act.prefs().edit().putString("server_url", url).commit();
    }

    @JavascriptInterface
    public String getMac() {
        SharedPreferences prefs = act.prefs();
        String mac = prefs.getString("device_mac", null);
        // A cached value is returned as is, so the identifier stays fixed once generated, even
        // when it came from a random UUID.
        if (mac != null) return mac;
        String id = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) id = UUID.randomUUID().toString();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(id.getBytes());
            StringBuilder sb = new StringBuilder();
            // The first 6 bytes of the SHA-256 digest become colon-separated, uppercased hex pairs
            // in MAC address form.
            for (int i = 0; i < 6; i++) {
                if (i != 0) sb.append(":");
                int b = dig[i] & 0xff;
                // OR-ing 0x100 forces three hex digits, so dropping the first keeps a leading
                // zero: 0x0a gives "10a", then "0a".
                sb.append(Integer.toHexString(0x100 | b).substring(1));
            }
            mac = sb.toString().toUpperCase();
            prefs.edit().putString("device_mac", mac).apply();
            return mac;
        } catch (Exception ex) {
            throw rethrow(ex);
        }
    }

    @JavascriptInterface
    public String getIpsLocais() {
        StringBuilder out = new StringBuilder();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces != null) {
                while (ifaces.hasMoreElements()) {
                    NetworkInterface nic = ifaces.nextElement();
                    if (!nic.isUp() || nic.isLoopback()) continue;
                    Enumeration<InetAddress> addrs = nic.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress ad = addrs.nextElement();
                        if (ad instanceof Inet4Address && ad.isSiteLocalAddress()) {
                            if (out.length() != 0) out.append(",");
                            out.append(ad.getHostAddress());
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return out.toString();
    }

    // === erro ===
    @JavascriptInterface
    public String lerErro() {
        SharedPreferences prefs = act.prefs();
        String err = prefs.getString("ultimo_erro", null);
        // Read-and-clear: the next call returns null until a new error is stored.
        prefs.edit().remove("ultimo_erro").apply();
        return err;
    }

    @JavascriptInterface
    public boolean temFundo() {
        return true;
    }

    @JavascriptInterface
    public void fundoAcao(String cmd) {
        if (cmd == null) return;
        String com = cmd;
        String arg = null;
        // Splits at the first colon only: "a:b:c" gives command "a" and argument "b:c". With no
        // colon, or one at index 0, the whole string is the command and the argument is null.
        int sep = cmd.indexOf(":");
        if (sep > 0) {
            com = cmd.substring(0, sep);
            arg = cmd.substring(sep + 1);
        }
        act.runOnUiThread(new Fundo(act, com, arg, 0, 0, 0, 0));
    }

    @JavascriptInterface
    public void fundoAbrir(String url, int x, int y, int w, int h) {
        act.runOnUiThread(new Fundo(act, "abrir", url, x, y, w, h));
    }

    @JavascriptInterface
    public void fundoPosicao(int x, int y, int w, int h) {
        act.runOnUiThread(new Fundo(act, "posicao", null, x, y, w, h));
    }

    @JavascriptInterface
    public int getLarguraTela() {
        WebView wv = act.web;
        return wv != null ? wv.getWidth() : 0;
    }

    @JavascriptInterface
    public void fecharPreviaNativa() {
        act.runOnUiThread(new PreviaNativa(act, null, 0, 0, 0, 0));
    }

    @Override
    public void run() {
        // === teclado ===
        WebView wv = act.web;
        if (wv != null) {
            wv.requestFocus();
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Focus comes first because the input method attaches to the focused view.
            if (imm != null) imm.showSoftInput(wv, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked exception escapes as if unchecked;
        // the RuntimeException return type lets callers write throw rethrow(ex).
        throw (T) thrown;
    }

}
