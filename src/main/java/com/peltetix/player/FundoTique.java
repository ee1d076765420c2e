/*
 * Runnable posted on Fundo's main-thread Handler that calls tiquetaque on each tick.
 */
package com.peltetix.player;

class FundoTique implements Runnable {
  private final Fundo f;
  FundoTique(Fundo f) { this.f = f; }

  public void run() {
    f.tiquetaque();
  }
}
