/*
 * Refreshes a Controles overlay every 500 ms through its handler, stopping once it is no longer
 * the current overlay.
 */
package com.peltetix.player;

class Ciclo implements Runnable {

    private final Controles controles;

    Ciclo(Controles controles) { this.controles = controles; }

    @Override
    public void run() {
        if (Controles.getAtual() == controles) {
            controles.atualizar();
            controles.getTela().postDelayed(this, 500);// 1/2 segundo
        }
    }

}
