/*
 * Writes the digitized H-transform in the order HCompressDecoder reads it back: the first
 * coefficient as a long, one bit-plane count per quadrant group, the bit planes of the four
 * quadrants, a zero nybble, then the sign bits. Every bit passes through writeBits, which packs
 * bits into bytes most significant first. flushBits pads to a byte boundary, so it runs before the
 * sign bits and again at the end. For each plane, encodeQuadrant picks the quadtree Huffman coding
 * or the plain nybbles, whichever takes fewer bits.
 */
package ca.selmetor.cadc.streams.hcompress;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encodes a digitized H-transform as the body of an H-compress stream, in the layout that
 * HCompressDecoder describes; the header is HCompressOutputStream's.
 */
class HCompressEncoder
{
    private DataOutputStream out;
    private int bits;
    /**
     * Count of bits waiting in bits, 0 to 7, since a full byte is written at once.
     */
    private int bitsUsed;

    /**
     * @return the number of bytes written.
     */
    public int encode(DataOutputStream out, int[] a, int nx, int ny) throws IOException
    {
        this.out = out;
        int start = out.size();
        int nel = nx * ny;
        int nx2 = (nx + 1) / 2;
        int ny2 = (ny + 1) / 2;
        // The int is widened to a long; the decoder casts it back to int and stores it in a[0].
        out.writeLong(a[0]);

        // v[0] stays 0, so the first coefficient counts toward no plane count and gets no sign
        // bit; the decoder, which reads a sign for each non-zero value from index 0, also finds 0
        // there.
        int[] v = new int[nel];
        int[] max = new int[3];
        for (int i = 1; i < nel; i++)
        {
            v[i] = Math.abs(a[i]);
            // Gives 0 for quadrant 0, 1 for quadrants 1 and 2, and 2 for quadrant 3. For example,
            // with nx = ny = 4, i = 14 is row 3, column 2, so q = 2.
            int q = (i / ny >= nx2 ? 1 : 0) + (i % ny >= ny2 ? 1 : 0);
            max[q] = Math.max(max[q], v[i]);
        }
        int[] planes = new int[3];
        for (int q = 0; q < 3; q++)
        {
            // Bits needed for the largest magnitude: a max of 5 gives 32 - 29 = 3 planes, and a
            // max of 0 gives 0 planes, so those quadrants write no planes.
            planes[q] = 32 - Integer.numberOfLeadingZeros(max[q]);
            out.writeByte(planes[q]);
        }

        bitsUsed = 0;
        encodeQuadrant(v, 0, ny, nx2, ny2, planes[0]);
        encodeQuadrant(v, ny2, ny, nx2, ny / 2, planes[1]);
        encodeQuadrant(v, ny * nx2, ny, nx / 2, ny2, planes[1]);
        encodeQuadrant(v, ny * nx2 + ny2, ny, nx / 2, ny / 2, planes[2]);
        writeBits(0, 4);
        flushBits();

        for (int i = 1; i < nel; i++)
            if (a[i] != 0)
                writeBits(a[i] < 0 ? 1 : 0, 1);
        flushBits();
        return out.size() - start;
    }

    private void encodeQuadrant(int[] v, int off, int n, int nqx, int nqy, int nplanes)
            throws IOException
    {
        int[] sx = HCompressDecoder.levelSizes(nqx, nqy, true);
        int[] sy = HCompressDecoder.levelSizes(nqx, nqy, false);
        for (int plane = nplanes - 1; plane >= 0; plane--)
        {
            // level 0: one 4-bit node per 2x2 block of the bit plane
            int[][] node = new int[sx.length][];
            node[0] = new int[sx[0] * sy[0]];
            for (int i = 0; i < nqx; i++)
                for (int j = 0; j < nqy; j++)
                    if ((v[off + i * n + j] >> plane & 1) != 0)
                        node[0][(i / 2) * sy[0] + j / 2] |= 1 << HCompressDecoder.nodeBit(i & 1, j & 1);
            // higher levels: one bit per non-zero node below
            for (int lev = 1; lev < sx.length; lev++)
            {
                node[lev] = new int[sx[lev] * sy[lev]];
                for (int k = 0; k < node[lev - 1].length; k++)
                {
                    int i = k / sy[lev - 1];
                    int j = k % sy[lev - 1];
                    if (node[lev - 1][k] != 0)
                        node[lev][(i / 2) * sy[lev] + j / 2] |= 1 << HCompressDecoder.nodeBit(i & 1, j & 1);
                }
            }
            // the codes in the order they are read back: top node, then each level backwards
            int top = sx.length - 1;
            int total = 1;
            for (int lev = 0; lev < top; lev++)
                total += node[lev].length;
            int[] codes = new int[total];
            int ncodes = 0;
            int qbits = 4;
            // A quadrant with no rows or columns (nx of 1 gives nx / 2 = 0) has an empty top
            // level, and 0 stands in as its node.
            codes[ncodes++] = node[top].length > 0 ? node[top][0] : 0;
            for (int lev = top - 1; lev >= 0; lev--)
                for (int k = node[lev].length - 1; k >= 0; k--)
                    if (node[lev][k] != 0)
                        codes[ncodes++] = node[lev][k];
            for (int k = 0; k < ncodes; k++)
                qbits += HCompressDecoder.LENGTH[codes[k]];

            // Plain coding costs the mode plus one nybble per 2x2 block. For a 2x2 quadrant with
            // an all-zero plane, the quadtree needs 4 + 6 = 10 bits against 8, so plain is chosen;
            // ties also go to plain.
            if (qbits < 4 + 4 * node[0].length)
            {
                writeBits(0xF, 4);
                for (int k = 0; k < ncodes; k++)
                    writeBits(HCompressDecoder.CODE[codes[k]], HCompressDecoder.LENGTH[codes[k]]);
            }
            else
            {
                writeBits(0, 4);
                for (int k = 0; k < node[0].length; k++)
                    writeBits(node[0][k], 4);
            }
        }
    }

    private void writeBits(int value, int n) throws IOException
    {
        for (int k = n - 1; k >= 0; k--)
        {
            bits = (bits << 1) | ((value >> k) & 1);
            if (++bitsUsed == 8)
            {
                out.writeByte(bits);
                bits = 0;
                bitsUsed = 0;
            }
        }
    }

    private void flushBits() throws IOException
    {
        if (bitsUsed > 0)
            writeBits(0, 8 - bitsUsed);
    }
}
