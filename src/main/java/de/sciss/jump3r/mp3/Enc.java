/*
 * Holds two public ints, enc_delay and enc_padding, each starting at -1.
 */
package de.sciss.jump3r.mp3;

public class Enc {

    public int enc_delay = -1;
    public int enc_padding = -1;
}
