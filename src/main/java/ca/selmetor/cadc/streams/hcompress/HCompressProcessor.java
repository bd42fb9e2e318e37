package ca.selmetor.cadc.streams.hcompress;

/**
 * Utility class for the image transformations used around encoding:
 * the H-transform (a 2-D Haar transform) and its inverse, digitization
 * by a scale factor and its inverse, and optional smoothing of the
 * coefficients during the inverse transform.
 * <p/>
 * Images are passed as 1-D arrays indexed as <code>a[i * ny + j]</code>
 * with <code>0 &lt;= i &lt; nx</code> and <code>0 &lt;= j &lt; ny</code>.
 */
class HCompressProcessor
{

    // debugging
    private static String findMinMax(int[] a, int nx, int ny)
    {
        // Scans all nx * ny elements and returns "min to max" as text.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++)
            {
                int value = a[i + j * nx];
                min = min < value ? min : value;
                max = max > value ? max : value;
            }
        return new StringBuffer()
                .append(Integer.toString(min))
                .append(" to ")
                .append(Integer.toString(max))
                .toString();
    }

    /**
     * Performs the H-transform of the image in place.  Each pass
     * replaces every 2x2 block by its sum and differences and then
     * shuffles the coefficients so that the sums form a smaller image
     * for the next pass.
     *
     * @param in The image, replaced by its transform.
     * @param nx The x dimension.
     * @param ny The y dimension (also the stride between successive x).
     */
    public static void htrans(int[] in, int nx, int ny)
    {
        /* log2n is log2 of max(nx,ny) rounded up to next power of 2 */
        int nmax = (nx > ny) ? nx : ny;
        // This gives ceil(log2(nmax)). For nmax = 5: log2 is 2.32, +0.5 truncates to 2, and 5 > 4
        // raises it to 3. For nmax = 6: 3.08 truncates to 3, and 6 <= 8 keeps it. For nmax = 1
        // there are no reductions.
        int log2n = (int) (Math.log(nmax) / Math.log(2.0) + 0.5);
        if (nmax > (1 << log2n))
        {
            log2n += 1;
        }

        /* get temporary storage for shuffling elements */
        int[] tmp = new int[(nmax + 1) / 2];

        /*      set up rounding and shifting masks */
        int shift = 0;
        // On the first pass differences are rounded to even numbers and sums to multiples of 4.
        // For example, h0 = 5 becomes (5 + 2) & -4 = 4, hx = 3 becomes (3 + 1) & -2 = 4, and hx =
        // -3 becomes -3 & -2 = -4. The masks double on each later pass.
        int mask = -2;
        int mask2 = mask << 1;
        int prnd = 1;
        int prnd2 = prnd << 1;
        int nrnd2 = prnd2 - 1;

        /* do log2n reductions */
        int nxtop = nx;
        int nytop = ny;

        // Each pass halves the active size, rounding up. For example, 5 -> 3 -> 2 -> 1.
        for (int k = 0; k < log2n; k++)
        {
            int oddx = nxtop % 2;
            int oddy = nytop % 2;
            int i;
            for (i = 0; i < nxtop - oddx; i += 2)
            {
                int s00 = i * ny;
                int s10 = s00 + ny;
                for (int j = 0; j < nytop - oddy; j += 2)
                {
                    // sum and differences of the 2x2 block
                    int h0 = (in[s10 + 1] + in[s10] + in[s00 + 1] + in[s00]) >> shift;
                    int hx = (in[s10 + 1] + in[s10] - in[s00 + 1] - in[s00]) >> shift;
                    int hy = (in[s10 + 1] - in[s10] + in[s00 + 1] - in[s00]) >> shift;
                    in[s10 + 1] = (in[s10 + 1] - in[s10] - in[s00 + 1] + in[s00]) >> shift;
                    in[s10] = ((hx >= 0) ? (hx + prnd) : hx) & mask;
                    in[s00 + 1] = ((hy >= 0) ? (hy + prnd) : hy) & mask;
                    in[s00] = ((h0 >= 0) ? (h0 + prnd2) : (h0 + nrnd2)) & mask2;
                    s00 += 2;
                    s10 += 2;
                }
                if (oddy == 1)
                {
                    // last element in the row if the row length is odd
                    int h0 = (in[s10] + in[s00]) << (1 - shift);
                    int hx = (in[s10] - in[s00]) << (1 - shift);
                    in[s10] = ((hx >= 0) ? (hx + prnd) : hx) & mask;
                    in[s00] = ((h0 >= 0) ? (h0 + prnd2) : (h0 + nrnd2)) & mask2;
                    s00++;
                    s10++;
                }
            }
            if (oddx == 1)
            {
                // last row if the column length is odd
                int s00 = i * ny;
                for (int j = 0; j < nytop - oddy; j += 2)
                {
                    int h0 = (in[s00 + 1] + in[s00]) << (1 - shift);
                    int hy = (in[s00 + 1] - in[s00]) << (1 - shift);
                    in[s00 + 1] = ((hy >= 0) ? (hy + prnd) : hy) & mask;
                    in[s00] = ((h0 >= 0) ? (h0 + prnd2) : (h0 + nrnd2)) & mask2;
                    s00 += 2;
                }
                if (oddy == 1)
                {
                    // corner element if both lengths are odd
                    int h0 = in[s00] << (2 - shift);
                    in[s00] = ((h0 >= 0) ? (h0 + prnd2) : (h0 + nrnd2)) & mask2;
                }
            }

            // shuffle in each dimension to group the coefficients by order
            for (i = 0; i < nxtop; i++)
            {
                // After shuffling, the sums fill the first half (rounded up) of the rows and
                // columns. That smaller corner is the image for the next pass.
                shuffle(in, ny * i, nytop, 1, tmp);
            }
            for (int j = 0; j < nytop; j++)
            {
                shuffle(in, j, nxtop, ny, tmp);
            }

            /* set up for next reduction: size halved (rounded up) */
            nxtop = (nxtop + 1) >> 1;
            nytop = (nytop + 1) >> 1;
            // From the second pass on, results are halved so the sums do not double their
            // magnitude at every level.
            shift = 1;
            mask = mask2;
            prnd = prnd2;
            mask2 <<= 1;
            prnd2 <<= 1;
            nrnd2 = prnd2 - 1;
        }
    }

    /**
     * Reverses the method <code>htrans</code> without smoothing.
     *
     * @param a  The transform array, replaced by the image.
     * @param nx See <code>htrans</code>.
     * @param ny See <code>htrans</code>.
     */
    public static void hinv(int[] a, int nx, int ny)
    {
        hinv(a, nx, ny, 0, 0);
    }

    /**
     * Reverses the method <code>htrans</code>.
     *
     * @param a      The transform array, replaced by the image.
     * @param nx     See htrans.
     * @param ny     See htrans.
     * @param smooth Non-zero to smooth the coefficients at each level.
     * @param scale  The digitization scale; limits the smoothing adjustment.
     */
    public static void hinv(int[] a, int nx, int ny, int smooth, int scale)
    {
        int h0 = 0;
        int hx = 0;
        int hy = 0;
        int hc = 0;
        int lowbit0 = 0;

        /* log2n is log2 of max(nx,ny) rounded up to next power of 2 */
        int nmax = (nx > ny) ? nx : ny;
        int log2n = (int) (Math.log(nmax) / Math.log(2.0) + 0.5);
        if (nmax > (1 << log2n))
        {
            log2n += 1;
        }

        /* get temporary storage for shuffling elements */
        int[] tmp = new int[(nmax + 1) / 2];

        /*      set up masks and rounding parameters */
        int shift = 1;
        // The bits start at 2^(log2n - 1) and halve at each level. For nmax = 5, log2n is 3,
        // giving bit0 = 4, bit1 = 8, bit2 = 16 and mask0 = -4.
        int bit0 = 1 << (log2n - 1);
        int bit1 = bit0 << 1;
        int bit2 = bit0 << 2;
        int mask0 = -bit0;
        int mask1 = mask0 << 1;
        int mask2 = mask0 << 2;
        int prnd0 = bit0 >> 1;
        int prnd1 = bit1 >> 1;
        int prnd2 = bit2 >> 1;
        int nrnd0 = prnd0 - 1;
        int nrnd1 = prnd1 - 1;

        /* round h0 to a multiple of bit2 */
        a[0] = (a[0] + ((a[0] >= 0) ? prnd2 : (prnd2 - 1))) & mask2;

        /* do log2n expansions */
        int nxtop = 1;
        int nytop = 1;
        int nxf = nx;
        int nyf = ny;
        int c = 1 << log2n;
        // The sizes grow back through the forward sequence in reverse. For nx = 5, c goes 4, 2, 1
        // and nxtop goes 2, 3, 5, which reverses 5 -> 3 -> 2 -> 1.
        for (int k = log2n - 1; k >= 0; k--)
        {
            // grow the block being expanded, rounding odd sizes down
            c >>= 1;
            nxtop <<= 1;
            nytop <<= 1;
            if (nxf <= c)
            {
                nxtop--;
            }
            else
            {
                nxf -= c;
            }
            if (nyf <= c)
            {
                nytop--;
            }
            else
            {
                nyf -= c;
            }

            // the last pass divides by 4 with no rounding offset for hc
            if (k == 0)
            {
                // The last level undoes the first forward pass, which kept full four-element sums,
                // so it divides by 4.
                nrnd0 = 0;
                shift = 2;
            }

            // unshuffle in each dimension to interleave the coefficients
            for (int i = 0; i < nxtop; i++)
            {
                unshuffle(a, ny * i, nytop, 1, tmp);
            }
            for (int j = 0; j < nytop; j++)
            {
                unshuffle(a, j, nxtop, ny, tmp);
            }

            // Smoothing works on this level's coefficients after they are interleaved and before
            // pixels are rebuilt from them.
            if (smooth != 0)
            {
                hsmooth(a, nxtop, nytop, ny, scale);
            }

            int oddx = nxtop % 2;
            int oddy = nytop % 2;
            int i;
            for (i = 0; i < nxtop - oddx; i += 2)
            {
                int s00 = ny * i;
                int s10 = s00 + ny;
                for (int j = 0; j < nytop - oddy; j += 2)
                {
                    h0 = a[s00];
                    hx = a[s10];
                    hy = a[s00 + 1];
                    hc = a[s10 + 1];

                    // round hx and hy to multiples of bit1, hc to a multiple of bit0
                    hx = (hx + ((hx >= 0) ? prnd1 : nrnd1)) & mask1;
                    hy = (hy + ((hy >= 0) ? prnd1 : nrnd1)) & mask1;
                    hc = (hc + ((hc >= 0) ? prnd0 : nrnd0)) & mask0;

                    // propagate bit0 of hc to hx and hy
                    lowbit0 = hc & bit0;
                    hx = (hx >= 0) ? (hx - lowbit0) : (hx + lowbit0);
                    hy = (hy >= 0) ? (hy - lowbit0) : (hy + lowbit0);

                    // propagate bits 0 and 1 of hc, hx, hy to h0
                    int lowbit1 = (hc ^ hx ^ hy) & bit1;
                    h0 = (h0 >= 0)
                            ? (h0 + lowbit0 - lowbit1)
                            : (h0 + ((lowbit0 == 0) ? lowbit1 : (lowbit0 - lowbit1)));

                    // These four sums invert the htrans sum and difference formulas for one 2x2
                    // block.
                    a[s10 + 1] = (h0 + hx + hy + hc) >> shift;
                    a[s10] = (h0 + hx - hy - hc) >> shift;
                    a[s00 + 1] = (h0 - hx + hy - hc) >> shift;
                    a[s00] = (h0 - hx - hy + hc) >> shift;
                    s00 += 2;
                    s10 += 2;
                }
                if (oddy == 1)
                {
                    // last element in the row if the row length is odd
                    h0 = a[s00];
                    hx = a[s10];
                    hx = ((hx >= 0) ? (hx + prnd1) : (hx + nrnd1)) & mask1;
                    int lowbit1 = hx & bit1;
                    h0 = (h0 >= 0) ? (h0 - lowbit1) : (h0 + lowbit1);
                    a[s10] = (h0 + hx) >> shift;
                    a[s00] = (h0 - hx) >> shift;
                }
            }
            if (oddx == 1)
            {
                // last row if the column length is odd
                int s00 = ny * i;
                for (int j = 0; j < nytop - oddy; j += 2)
                {
                    h0 = a[s00];
                    hy = a[s00 + 1];
                    hy = ((hy >= 0) ? (hy + prnd1) : (hy + nrnd1)) & mask1;
                    int lowbit1 = hy & bit1;
                    h0 = (h0 >= 0) ? (h0 - lowbit1) : (h0 + lowbit1);
                    a[s00 + 1] = (h0 + hy) >> shift;
                    a[s00] = (h0 - hy) >> shift;
                    s00 += 2;
                }
                if (oddy == 1)
                {
                    // corner element if both lengths are odd
                    a[s00] >>= shift;
                }
            }

            // shift the masks and rounding parameters down for the next level
            bit2 = bit1;
            bit1 = bit0;
            bit0 >>= 1;
            mask1 = mask0;
            mask0 >>= 1;
            prnd1 = prnd0;
            prnd0 >>= 1;
            nrnd1 = nrnd0;
            nrnd0 = prnd0 - 1;
        }
    }

    /**
     * Digitize a haar array.
     *
     * @param a     The transform.
     * @param nx    x dimension
     * @param ny    y dimension
     * @param scale The divisor; values of 1 or less leave the array unchanged.
     */
    public static void digitize(int[] a, int nx, int ny, int scale)
    {
        // A scale of 1 or less leaves the array as it is. undigitize uses the same threshold so
        // the two stay paired.
        if (scale <= 1)
            return;

        /* round to multiple of scale */
        int d = (scale + 1) / 2 - 1;
        for (int i = 0; i < nx * ny; i++)
            a[i] = (a[i] > 0) ? ((a[i] + d) / scale) : ((a[i] - d) / scale);
    }

    /**
     * Reverses <code>digitize</code>
     *
     * @param a     The transform.
     * @param nx    x dimension
     * @param ny    y dimension
     * @param scale The multiplier; values of 1 or less leave the array unchanged.
     */
    public static void undigitize(int[] a, int nx, int ny, int scale)
    {
        if (scale <= 1)
            return;
        int Nxy = nx * ny - 1;
        int last = a.length - 1;
        for (int i = 0; i < nx * ny; i++)
        {
            // Multiplying back is lossy. With scale 4, 6 digitizes to 1 and comes back as 4.
            a[i] *= scale;
        }
    }

    /*
     * Moves the odd-numbered of the n elements starting at firstIndex
     * (with stride n2) to the second half, keeping the even-numbered
     * ones in order in the first half.
     */
    private static void shuffle(
        int[] in,
        int firstIndex,
        int n,
        int n2,
        int[] tmp)
    {
        // copy the odd elements to tmp
        int pt = firstIndex + n2;
        // For example, n = 5 turns a0 a1 a2 a3 a4 into a0 a2 a4 a1 a3. tmp needs n / 2 slots.
        int ti = 0;
        for (int i = 1; i < n; i += 2)
        {
            tmp[ti] = in[pt];
            ti++;
            pt += n2 + n2;
        }

        // compress the even elements into the first half
        int p1 = firstIndex + n2;
        int p2 = firstIndex + n2 + n2;
        for (int i = 2; i < n; i += 2)
        {
            in[p1] = in[p2];
            p1 += n2;
            p2 += n2 + n2;
        }

        // put the odd elements into the second half
        int tj = 0;
        for (int i = 1; i < n; i += 2)
        {
            in[p1] = tmp[tj];
            p1 += n2;
            tj++;
        }
    }

    /*
     * Reverses shuffle: interleaves the second half of the n elements
     * starting at firstIndex (with stride n2) with the first half.
     */
    private static void unshuffle(
        int[] in,
        int firstIndex,
        int n,
        int n2,
        int[] tmp)
    {
        // nhalf counts the even positions, rounded up. For n = 5 it is 3.
        int nhalf = (n + 1) >> 1;

        // copy the second half to tmp
        int ti = 0;
        int pt = firstIndex + n2 * nhalf;
        for (int i = nhalf; i < n; i++)
        {
            tmp[ti] = in[pt];
            pt += n2;
            ti++;
        }

        // distribute the first half to the even elements, working backwards
        int p2 = firstIndex + n2 * (nhalf - 1);
        int p1 = firstIndex + ((n2 * (nhalf - 1)) << 1);
        // The loop works backwards because each target is at or beyond its source, so no
        // first-half value is overwritten before it is moved.
        for (int i = nhalf - 1; i >= 0; i--)
        {
            in[p1] = in[p2];
            p2 -= n2;
            p1 -= n2 + n2;
        }

        // put the saved elements into the odd positions
        int tj = 0;
        p1 = firstIndex + n2;
        for (int i = 1; i < n; i += 2)
        {
            in[p1] = tmp[tj];
            p1 += n2 + n2;
            tj++;
        }
    }

    /*
     * Adjusts the difference coefficients of the current level so that
     * the reconstruction is smoother, limiting each change to scale / 2.
     */
    private static void hsmooth(int[] a, int nxtop, int nytop, int ny, int scale)
    {
        // The largest adjustment is scale / 2. A scale below 2 disables smoothing.
        int smax = scale >> 1;
        if (smax <= 0)
            return;
        int ny2 = ny << 1;

        // adjust the x difference hx
        for (int i = 2; i < nxtop - 2; i += 2)
        {
            int s00 = ny * i;
            int s10 = s00 + ny;
            for (int j = 0; j < nytop; j += 2)
            {
                // Once interleaved, the sums of neighbouring blocks are two rows apart.
                int hm = a[s00 - ny2];
                int h0 = a[s00];
                int hp = a[s00 + ny2];
                int diff = hp - hm;
                int dmax = Math.max(Math.min(hp - h0, h0 - hm), 0) << 2;
                int dmin = Math.min(Math.max(hp - h0, h0 - hm), 0) << 2;
                // The adjustment is made only when h0 lies monotonically between its neighbours.
                // Otherwise dmin equals dmax and nothing changes.
                if (dmin < dmax)
                {
                    int s = Math.max(Math.min(diff, dmax), dmin) - (a[s10] << 3);
                    // Adding 7 before shifting makes negatives round toward zero. For example, s =
                    // -9 gives -1, not -2.
                    int adjust = Math.max(Math.min((s >= 0) ? (s >> 3) : ((s + 7) >> 3), smax), -smax);
                    a[s10] += adjust;
                }
                s00 += 2;
                s10 += 2;
            }
        }

        // adjust the y difference hy
        for (int i = 0; i < nxtop; i += 2)
        {
            int s00 = ny * i + 2;
            int s10 = s00 + ny;
            for (int j = 2; j < nytop - 2; j += 2)
            {
                int hm = a[s00 - 2];
                int h0 = a[s00];
                int hp = a[s00 + 2];
                int diff = hp - hm;
                int dmax = Math.max(Math.min(hp - h0, h0 - hm), 0) << 2;
                int dmin = Math.min(Math.max(hp - h0, h0 - hm), 0) << 2;
                if (dmin < dmax)
                {
                    int s = Math.max(Math.min(diff, dmax), dmin) - (a[s00 + 1] << 3);
                    int adjust = Math.max(Math.min((s >= 0) ? (s >> 3) : ((s + 7) >> 3), smax), -smax);
                    a[s00 + 1] = a[s00 + 1] + adjust;
                }
                s00 += 2;
                s10 += 2;
            }
        }

        // adjust the curvature difference hc
        for (int i = 2; i < nxtop - 2; i += 2)
        {
            int s00 = ny * i + 2;
            int s10 = s00 + ny;
            for (int j = 2; j < nytop - 2; j += 2)
            {
                int hmm = a[s00 - ny2 - 2];
                int hpm = a[s00 + ny2 - 2];
                int hmp = a[s00 - ny2 + 2];
                int hpp = a[s00 + ny2 + 2];
                int h0 = a[s00];
                int diff = hpp + hmm - hmp - hpm;
                int hx2 = a[s10] << 1;
                int hy2 = a[s00 + 1] << 1;
                int dmax = Math.min(Math.min(Math.max(hpp - h0, 0) - hx2 - hy2, Math.max(h0 - hpm, 0) + hx2 - hy2),
                        Math.min(Math.max(h0 - hmp, 0) - hx2 + hy2, Math.max(hmm - h0, 0) + hx2 + hy2)) << 4;
                int dmin = Math.max(Math.max(Math.min(hpp - h0, 0) - hx2 - hy2, Math.min(h0 - hpm, 0) + hx2 - hy2),
                        Math.max(Math.min(h0 - hmp, 0) - hx2 + hy2, Math.min(hmm - h0, 0) + hx2 + hy2)) << 4;
                if (dmin < dmax)
                {
                    int s = Math.max(Math.min(diff, dmax), dmin) - (a[s10 + 1] << 6);
                    // Adding 63 before shifting makes negatives round toward zero, matching the /8
                    // steps above.
                    int adjust = Math.max(Math.min((s >= 0) ? (s >> 6) : ((s + 63) >> 6), smax), -smax);
                    a[s10 + 1] = a[s10 + 1] + adjust;
                }
                s00 += 2;
                s10 += 2;
            }
        }
    }
}
