/*
 * Mutable holder for three float noise values and three int counts, with no methods.
 */
package de.sciss.jump3r.mp3;

public class CalcNoiseResult {
    float max_noise;
    float tot_noise;

    float over_noise;

    int over_count;

    int over_SSD;

    int bits;

}
