/*
 * Calls the methods of the object the activity registers as AndroidBridge directly, as page script
 * would, and checks each result against the activity, Android settings, the input method or the
 * default crash handler. JUnit makes a new instance for each test, so every test gets a fresh
 * activity from the field initialisers. The crash test rebuilds both after installing its own
 * handler.
 */
package com.peltetix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import java.net.Inet4Address;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AndroidBridge's own jobs, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

  private MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
  private Bridge ponte = (Bridge) shadowOf(act.web).getJavascriptInterface("AndroidBridge");

  /** Job 3. */
  @Test
  public void servidorGuardadoEhOLido() {
    // Nothing has been stored yet, so the getter gives null.
    assertNull(ponte.getServidor());
    ponte.setServidor("http://127.0.0.1:8080/lista");
    assertEquals("http://127.0.0.1:8080/lista", ponte.getServidor());
    // The value set through the bridge is the same one the activity reports, so the page and the
    // activity see one server.
    assertEquals("http://127.0.0.1:8080/lista", act.getServidor());
  }

  /** Job 4: SHA-256("abc") begins ba 78 16 bf 8f 01; with no ANDROID_ID the id is still stable. */
  @Test
  public void idDoAparelhoVemDoAndroidIdEFica() {
    Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
    assertEquals("BA:78:16:BF:8F:01", ponte.getMac());
    Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "outro");
    // A new ANDROID_ID changes nothing, because the id made from the first reading is kept.
    assertEquals("BA:78:16:BF:8F:01", ponte.getMac());

    // Clearing the preferences drops the kept id, so the next read has to make a new one, this
    // time with no ANDROID_ID at all.
    act.prefs().edit().clear().commit();
    Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, null);
    String semId = ponte.getMac();
    assertTrue(semId, semId.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
    assertEquals(semId, ponte.getMac());
  }

  /** Job 5. */
  @Test
  public void ipsLocaisSaoIpv4DaRedeLocal() throws Exception {
    String ips = ponte.getIpsLocais();
    // A device with no site-local IPv4 address yields an empty string, and then there is nothing
    // to check.
    if (ips.isEmpty()) return;
    for (String ip : ips.split(",")) {
      InetAddress ad = InetAddress.getByName(ip);
      assertTrue(ip, ad instanceof Inet4Address && ad.isSiteLocalAddress());
    }
  }

  /** Job 6: a crash is kept for one reading; off the main thread the app lives on. */
  @Test
  public void guardaGuardaOErroParaUmaLeitura() throws Exception {
    Throwable[] doDono = new Throwable[1];
    // It is set before the activity is built, so the Guarda installed during setup has this
    // handler as the one it hands main-thread crashes on to.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> doDono[0] = e);
    act = Robolectric.buildActivity(MainActivity.class).setup().get();
    ponte = (Bridge) shadowOf(act.web).getJavascriptInterface("AndroidBridge");
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof Guarda);

    Thread apoio = new Thread(() -> { throw new IllegalStateException("quebrou"); }, "apoio-1");
    apoio.start();
    apoio.join();
    // Runs anything posted to the main looper from the crashed thread before the error is read.
    shadowOf(Looper.getMainLooper()).idle();
    String erro = ponte.lerErro();
    // The stored text starts with the thread name and then gives the exception's toString.
    assertTrue(erro, erro.startsWith("apoio-1: java.lang.IllegalStateException: quebrou"));
    assertNull(ponte.lerErro());
    assertNull(doDono[0]);
    assertFalse(act.isFinishing());

    StringBuilder longo = new StringBuilder();
    for (int i = 0; i < 500; i++) longo.append("muito longo ");
    RuntimeException principal = new RuntimeException(longo.toString());
    // Simulates a crash on the main thread. Five hundred copies of a 12-character phrase make a
    // 6000-character message, which is cut to 3000 when stored. The same exception object still
    // reaches the owner's handler.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), principal);
    assertEquals(3000, ponte.lerErro().length());
    assertSame(principal, doDono[0]);
  }

  /** Job 7 (Robolectric's WebView keeps no focus of its own: the input method is what shows). */
  @Test
  public void tecladoPedeOMetodoDeEntrada() {
    ponte.mostrarTeclado();
    InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
    assertTrue(shadowOf(imm).isSoftInputVisible());
  }

  /** Job 13. */
  @Test
  public void consultasDaPagina() {
    assertTrue(ponte.telaDeitada());
    assertTrue(ponte.temFundo());
    // Robolectric's WebView lays itself out at width 0; give it a frame by hand.
    assertEquals(0, ponte.getLarguraTela());
    // With left at 0, a right edge of 640 makes the view 640 wide, and that is the width the
    // bridge reports.
    act.web.setRight(640);
    assertEquals(640, ponte.getLarguraTela());
  }
}
