package com.peltetix.player;

/** Cronómetro da tentativa — aplica-se só se ainda for a geração e o tipo correntes. */
class PreviaRelogio implements Runnable {
    private final PreviaNativa p;
    private final int geracao;
    private final int tipo;

    /**
     * g is the generation when the timer was posted. t 0 means the preparation timeout.
     */
    PreviaRelogio(PreviaNativa p, int g, int t) {
        this.p = p;
        geracao = g;
        tipo = t;
    }

    @Override
    public void run() {
        p.tempoEsgotado(geracao, tipo);
    }
}
