/*
 * Bitrate histogram stubs: brhist_init always returns 0, and the other methods do nothing.
 */
package de.sciss.jump3r.mp3;

public class BRHist {
    public int brhist_init(final LameGlobalFlags gf, final int bitrate_kbps_min, final int bitrate_kbps_max) {
        return 0;
    }

    public void brhist_jump_back() {
    }

    public void brhist_disp(final LameGlobalFlags gf) {
    }
}
