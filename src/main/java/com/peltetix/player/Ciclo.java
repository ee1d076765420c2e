package com.peltetix.player;

class Ciclo implements Runnable {

    private final Controles controles;

    Ciclo(Controles controles) { this.controles = controles; }

    @Override
    public void run() {
        Controles c = controles;
        // Stops rescheduling once this Controles is no longer the current one.
        if (Controles.getAtual() == c) {
            c.atualizar();
            c.getTela().postDelayed(this, 500);// 1/2 segundo
        }
    }

}
