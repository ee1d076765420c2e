/*
 * Default crash handler that saves the thread name and stack trace, cut to 3000 characters, under
 * ultimo_erro. Background-thread crashes are absorbed and PreviaNativa runs on the UI thread with
 * falhou; main-thread crashes go to the previous handler.
 */
package com.peltetix.player;

import android.os.Looper;
import android.util.Log;

public class Guarda implements Thread.UncaughtExceptionHandler {

  private final MainActivity act;
  private final Thread.UncaughtExceptionHandler antes;

  public Guarda(MainActivity a, Thread.UncaughtExceptionHandler antes) {
    this.act = a;
    this.antes = antes;
  }

  public void uncaughtException(Thread t, Throwable e) {
    try {
      String s = t.getName() + ": " + Log.getStackTraceString(e);
      if (s.length() > 3000) s = s.substring(0, 3000);
      // commit writes synchronously, so the record is stored before the previous handler runs.
      act.prefs().edit().putString("ultimo_erro", s).commit();
    } catch (Throwable anulado) {}
    if (t != Looper.getMainLooper().getThread()) {
      // thread de apoio: o app segue vivo
      try { act.runOnUiThread(new PreviaNativa(act, "falhou")); } catch (Throwable anulado) {}
    } else if (antes != null) {
      antes.uncaughtException(t, e); // thread principal: dono decide
    }
  }
}
