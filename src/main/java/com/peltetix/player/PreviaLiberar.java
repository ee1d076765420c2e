/*
 * Releases a MediaPlayer on a separate thread and swallows any error, so the caller does not block
 * on release().
 */
package com.peltetix.player;

import android.media.MediaPlayer;

/** Liberta o MediaPlayer numa thread à parte. */
class PreviaLiberar extends Thread {
    private final Object o;

    PreviaLiberar(Object o) {
        this.o = o;
    }

    @Override
    public void run() {
        try {
            if (o instanceof MediaPlayer) {
                ((MediaPlayer) o).release();
            }
        } catch (Throwable e) {
        }
    }
}
