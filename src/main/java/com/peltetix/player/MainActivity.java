/*
 * Full-screen activity whose content is a transparent WebView showing the app's asset page, with a
 * Bridge exposed to it as AndroidBridge. It installs Guarda as the default crash handler and keeps
 * the screen on and immersive. It forwards back presses, resume and pause to optional window hooks
 * in the page. Its prefs store is shared with Guarda and getServidor.
 */
package com.peltetix.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class MainActivity extends Activity {

  public WebView web;

  // thread principal
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    Thread.UncaughtExceptionHandler antes = Thread.getDefaultUncaughtExceptionHandler();
    // When the activity is recreated, Guarda is already installed and is not wrapped a second
    // time.
    if (!(antes instanceof Guarda))
      Thread.setDefaultUncaughtExceptionHandler(new Guarda(this, antes));

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    telaInteira();

    web = new WebView(this);
    // Transparent so that the native video layer Fundo inserts behind it can be seen.
    web.setBackgroundColor(Color.TRANSPARENT);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    s.setAllowFileAccess(true);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    s.setNeedInitialFocus(false);
    s.setUserAgentString(s.getUserAgentString() + " AuroraTvApp/1.1");
    // a pagina (com a ponte) so navega dentro dos assets da app
    web.setWebViewClient(new WebViewClient() {
      public boolean shouldOverrideUrlLoading(WebView v, String url) {
        // Returning true cancels the navigation, so only asset URLs load inside the WebView and
        // all others are dropped.
        return !url.startsWith("file:///android_asset/");
      }
    });
    web.setWebChromeClient(new WebChromeClient());

    web.addJavascriptInterface(new Bridge(this), "AndroidBridge");

    FrameLayout raiz = new FrameLayout(this);
    raiz.setBackgroundColor(0xff060607);
    raiz.addView(web, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(raiz);

    web.loadUrl("file:///android_asset/app/index.html");
  }

  public SharedPreferences prefs() {
    return getSharedPreferences("global_prefs", MODE_PRIVATE);
  }

  public String getServidor() {
    // Returns null when no server address has been saved.
    return prefs().getString("server_url", null);
  }

  private void telaInteira() {
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
  }

  public void onBackPressed() {
    // Back is left to the page: it calls aoVoltar if that is defined, otherwise
    // AndroidBridge.sair. The system default runs only when there is no WebView.
    if (web != null)
      web.evaluateJavascript("window.aoVoltar?window.aoVoltar():(window.AndroidBridge&&AndroidBridge.sair())", null);
    else super.onBackPressed();
  }

  protected void onResume() {
    super.onResume();
    if (web != null) {
      web.onResume();
      web.evaluateJavascript("window.aoVoltarAoApp&&window.aoVoltarAoApp()", null);
    }
  }

  public void onWindowFocusChanged(boolean f) {
    super.onWindowFocusChanged(f);
    // Immersive flags can be cleared while the window lacks focus, so they are set again when
    // focus returns.
    if (f) telaInteira();
  }

  protected void onPause() {
    // The page hook is queued while the WebView is still active, before super.onPause and
    // web.onPause run.
    if (web != null) web.evaluateJavascript("window.aoPausarApp&&window.aoPausarApp()", null);
    super.onPause();
    if (web != null) web.onPause();
  }
}
