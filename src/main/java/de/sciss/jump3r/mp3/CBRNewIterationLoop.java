/*
 * Quantizes one frame at a fixed bitrate. The bit reservoir is opened once to get the mean bits,
 * and each granule's bits are then split per channel. Each channel is quantized within its share,
 * and the reservoir is closed with the same mean. Quantize supplies every step, and gfc holds the
 * state they share.
 */
package de.sciss.jump3r.mp3;

public final class CBRNewIterationLoop implements IIterationLoop {
    private final Quantize quantize;

    CBRNewIterationLoop(final Quantize q) {
        super();
        quantize = q;
    }

    @Override
    public void iteration_loop(final LameGlobalFlags gfp, final float pe[][], final float ms_ener_ratio[], final III_psy_ratio[][] ratio) {
        final LameInternalFlags gfc = gfp.internal_flags;

        final float[] xrpow = new float[576];
        final int targ_bits[] = new int[2];
        final int mean_bits = 0;
        final IIISideInfo l3_side = gfc.l3_side;

        final float[] l3_xmin = new float[L3Side.SFBMAX];

        final MeanBits meanBits = new MeanBits(mean_bits);
        // Called once, before any granule, at whatever bitrate_index is already set; its return
        // value is ignored, and only the mean bits written into meanBits are used.
        quantize.rv.ResvFrameBegin(gfp, meanBits);
        final int mean_bits_ = meanBits.bits;

        /* quantize! */
        for (int gr = 0; gr < gfc.mode_gr; gr++) {

            /*
             * calculate needed bits
             */
            final int max_bits = quantize.qupvt.on_pe(gfp, pe, targ_bits, mean_bits_, gr, gr);

            if (gfc.mode_ext == Encoder.MPG_MD_MS_LR) {
                quantize.ms_convert(gfc.l3_side, gr);
                // In mid/side mode the per-channel targets are rebalanced using this granule's
                // ms_ener_ratio together with max_bits from on_pe.
                quantize.qupvt.reduce_side(targ_bits, ms_ener_ratio[gr], mean_bits_, max_bits);
            }

            for (int ch = 0; ch < gfc.channels_out; ch++) {
                final GrInfo cod_info = l3_side.tt[gr][ch];

                /* block type 2: short blocks */
                if (cod_info.block_type != 2) {
                    gfc.masking_lower = (float) Math.pow(10.0, gfc.PSY.mask_adjust * 0.1);
                } else {
                    gfc.masking_lower = (float) Math.pow(10.0, gfc.PSY.mask_adjust_short * 0.1);
                }

                quantize.init_outer_loop(gfc, cod_info);

                if (quantize.init_xrpow(gfc, cod_info, xrpow)) {
                    quantize.qupvt.calc_xmin(gfp, ratio[gr][ch], cod_info, l3_xmin);
                    quantize.outer_loop(gfp, cod_info, l3_xmin, xrpow, ch, targ_bits[ch]);
                }

                quantize.iteration_finish_one(gfc, gr, ch);

                // These checks run even when init_xrpow returned false, so the length left after
                // iteration_finish_one must fit both the per-channel limit and this channel's
                // target.
                if (cod_info.part2_3_length > LameInternalFlags.MAX_BITS_PER_CHANNEL) {
                    throw new AssertionError();
                }
                if (cod_info.part2_3_length > targ_bits[ch]) {
                    throw new AssertionError();
                }
            }
        }
        quantize.rv.ResvFrameEnd(gfc, mean_bits_);
    }

}
