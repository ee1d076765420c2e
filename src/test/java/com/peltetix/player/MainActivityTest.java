/*
 * Builds MainActivity under Robolectric and checks what it sets up. That means the page loaded
 * from the app's assets, the AndroidBridge object, the Guarda crash handler, the WebView's
 * file-access settings and link rule, and the scripts the activity sends the page on Back, pause
 * and resume.
 */
package com.peltetix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** Job 1: the launcher opens the app's own page with its bridge and its crash guard. */
  @Test
  public void abreAPaginaComAPonteEAGuarda() throws Exception {
    MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView web = shadowOf(act.web);
    // The page comes from the packaged assets folder.
    assertEquals("file:///android_asset/app/index.html", web.getLastLoadedUrl());
    assertTrue(web.getJavascriptInterface("AndroidBridge") instanceof Bridge);
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof Guarda);
    try (InputStream pagina = act.getAssets().open("app/index.html")) {
      // Reads the asset itself to show that the page script uses the same name the activity
      // registers the bridge under.
      assertTrue(new String(pagina.readAllBytes(), "UTF-8").contains("AndroidBridge"));
    }
  }

  /** Job 1: the page stays in the app's assets, and file URLs get no access beyond their own. */
  @Test
  public void aPaginaFicaNosAssets() {
    MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebSettings s = act.web.getSettings();
    assertFalse(s.getAllowFileAccessFromFileURLs());
    assertFalse(s.getAllowUniversalAccessFromFileURLs());
    WebViewClient cliente = shadowOf(act.web).getWebViewClient();
    // true means the WebView does not load the address itself, so any http address and any file
    // outside the app's page are kept out of it.
    assertTrue(cliente.shouldOverrideUrlLoading(act.web, "http://127.0.0.1/pagina.html"));
    assertTrue(cliente.shouldOverrideUrlLoading(act.web, "file:///data/data/x"));
    // The app's own page returns false and so loads in the WebView.
    assertFalse(cliente.shouldOverrideUrlLoading(act.web, "file:///android_asset/app/index.html"));
  }

  /** Job 2: Back, pause and resume reach the page; sair() finishes the activity. */
  @Test
  public void voltarPausarERetomarChamamAPagina() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity act = c.get();
    ShadowWebView web = shadowOf(act.web);
    act.onBackPressed();
    // One Back press yields one script that holds both the call to the page's handler and the
    // bridge's sair() call.
    assertTrue(web.getLastEvaluatedJavascript().contains("window.aoVoltar()"));
    assertTrue(web.getLastEvaluatedJavascript().contains("AndroidBridge.sair()"));
    // Each check reads only the latest script, so it has to come straight after the call that sent
    // it.
    c.pause();
    assertTrue(web.getLastEvaluatedJavascript().contains("aoPausarApp()"));
    c.resume();
    assertTrue(web.getLastEvaluatedJavascript().contains("aoVoltarAoApp()"));
    ((Bridge) web.getJavascriptInterface("AndroidBridge")).sair();
    assertTrue(act.isFinishing());
  }
}
