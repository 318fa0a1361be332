/*
 * Quantizes one frame in average-bitrate mode. Target bits for each granule and channel are
 * computed first, then each channel is quantized against its target. Only after that is the frame
 * bitrate chosen, as the lowest one the bit reservoir accepts. The Quantize object supplies each
 * step and the reservoir, and gfc carries shared state such as masking_lower and bitrate_index.
 */
package de.sciss.jump3r.mp3;

public final class ABRIterationLoop implements IIterationLoop {
    private final Quantize quantize;

    ABRIterationLoop(final Quantize q) {
        super();
        quantize = q;
    }

    @Override
    public final void iteration_loop(final LameGlobalFlags gfp, final float[][] pe, final float[] ms_ener_ratio, final III_psy_ratio[][] ratio) {
        final LameInternalFlags gfc = gfp.internal_flags;

        float[] l3_xmin = new float[L3Side.SFBMAX];
        final float[] xrpow = new float[576];

        final int[][] targ_bits = new int[2][2];
        final int[] max_frame_bits = new int[1];
        final int[] analog_silence_bits = new int[1];
        int mean_bits = 0;

        final IIISideInfo l3_side = gfc.l3_side;

        quantize.calc_target_bits(gfp, pe, ms_ener_ratio, targ_bits, analog_silence_bits, max_frame_bits);

        /* encode this frame */
        for (int gr = 0; gr < gfc.mode_gr; gr++) {
            if (gfc.mode_ext == Encoder.MPG_MD_MS_LR) {
                quantize.ms_convert(gfc.l3_side, gr);
            }
            for (int ch = 0; ch < gfc.channels_out; ch++) {
                final GrInfo cod_info = l3_side.tt[gr][ch];

                /* block type 2: short blocks */
                if (cod_info.block_type != 2) {
                    // Turns the decibel adjustment into a power ratio, 10^(dB/10); for example, 3
                    // dB gives about 2.0.
                    gfc.masking_lower = (float) Math.pow(10.0, gfc.PSY.mask_adjust * 0.1);
                } else {
                    gfc.masking_lower = (float) Math.pow(10.0, gfc.PSY.mask_adjust_short * 0.1);
                }
                quantize.init_outer_loop(gfc, cod_info);
                if (quantize.init_xrpow(gfc, cod_info, xrpow)) {
                    final int ath_over = quantize.qupvt.calc_xmin(gfp, ratio[gr][ch], cod_info, l3_xmin);
                    // A zero result from calc_xmin replaces this channel's target with
                    // analog_silence_bits.
                    if (0 == ath_over) {
			/* analog silence */
                        targ_bits[gr][ch] = analog_silence_bits[0];
                    }

                    quantize.outer_loop(gfp, cod_info, l3_xmin, xrpow, ch, targ_bits[gr][ch]);
                }
                quantize.iteration_finish_one(gfc, gr, ch);
            }
        }

        /* find a bitrate which can refill the resevoir to positive size. */
        for (gfc.bitrate_index = gfc.VBR_min_bitrate; gfc.bitrate_index <= gfc.VBR_max_bitrate; gfc.bitrate_index++) {
            // gfc.bitrate_index is itself the loop counter, so a break leaves it at the lowest
            // bitrate, counting up from VBR_min_bitrate, whose ResvFrameBegin result is
            // non-negative; mean_bits keeps that call's output.
            final MeanBits mb = new MeanBits(mean_bits);
            final int rc = quantize.rv.ResvFrameBegin(gfp, mb);
            mean_bits = mb.bits;
            if (rc >= 0) {
                break;
            }
        }

        // Without a break, the index has run one past VBR_max_bitrate, and this is treated as an
        // error.
        if (gfc.bitrate_index > gfc.VBR_max_bitrate) {
            throw new AssertionError();
        }

        quantize.rv.ResvFrameEnd(gfc, mean_bits);
    }
}
