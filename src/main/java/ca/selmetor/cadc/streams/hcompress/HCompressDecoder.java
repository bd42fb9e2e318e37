package ca.selmetor.cadc.streams.hcompress;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Decodes the body of an H-compress stream, the part after the magic number and the nx, ny and
 * scale header that HCompressInputStream reads itself:
 * <ul>
 * <li>the sum of all pixels (the first transform coefficient) as a 64-bit integer;</li>
 * <li>three bytes of bit-plane counts: quadrant 0, quadrants 1 and 2, quadrant 3;</li>
 * <li>the bit planes of the four quadrants, most significant plane first, each quadtree-coded
 * (a 4-bit mode 0xF, then Huffman codes of the non-zero 4-bit quadtree nodes, coarsest level
 * first and each level backwards) or written directly (mode 0, then one nybble per 2x2 block);
 * a zero nybble closes the planes;</li>
 * <li>one sign bit per non-zero coefficient, starting on a byte boundary.</li>
 * </ul>
 * The array is indexed <code>a[i * ny + j]</code>, as in HCompressProcessor; quadrant 0 is the
 * first (nx+1)/2 rows and (ny+1)/2 columns.
 */
class HCompressDecoder
{
    /** Huffman code of each 4-bit value, and its length in bits. */
    static final int[] CODE = {0x3e, 0x0, 0x1, 0x8, 0x2, 0x9, 0x1a, 0x1b,
                               0x3, 0x1c, 0xa, 0x1d, 0xb, 0x1e, 0x3f, 0xc};
    /**
     * Together with CODE this is a complete prefix code of lengths 3 to 6: no code starts another,
     * so readCode can match while growing the code one bit at a time.
     */
    static final int[] LENGTH = {6, 3, 3, 4, 3, 4, 5, 5, 3, 5, 4, 5, 4, 5, 6, 4};

    private DataInputStream in;
    private int bits;
    private int bitsLeft;

    /**
     * Leaves the digitized H-transform in a.
     *
     * @return the number of bits of the decoded ints (32 per int).
     * @throws IOException on malformed or truncated input.
     */
    public int decode(DataInputStream in, int[] a, int nx, int ny) throws IOException
    {
        this.in = in;
        int nel = nx * ny;
        // The sum comes first in the body; it is held here and put into a[0] only after the planes
        // and signs are done.
        long sum = in.readLong();
        int[] planes = new int[3];
        for (int q = 0; q < 3; q++)
        {
            planes[q] = in.readUnsignedByte();
            // Each plane is set with 1 << plane, so more than 32 planes cannot be held in an int.
            if (planes[q] > 32)
                throw new IOException("HCompress: bad bit-plane count " + planes[q]);
        }
        // Planes are ORed into a, so it must start at zero.
        for (int i = 0; i < nel; i++)
            a[i] = 0;

        int nx2 = (nx + 1) / 2;
        int ny2 = (ny + 1) / 2;
        // Drops any partly read byte so the planes start on a byte boundary.
        bitsLeft = 0;
        decodeQuadrant(a, 0, ny, nx2, ny2, planes[0]);
        // Quadrants 1 and 2 share the middle count, and the order must match
        // HCompressEncoder.encode.
        decodeQuadrant(a, ny2, ny, nx2, ny / 2, planes[1]);
        decodeQuadrant(a, ny * nx2, ny, nx / 2, ny2, planes[1]);
        decodeQuadrant(a, ny * nx2 + ny2, ny, nx / 2, ny / 2, planes[2]);
        if (readBits(4) != 0)
            throw new IOException("HCompress: bad end of bit planes");

        // Drops the padding of the last plane byte; the sign bits start on a fresh byte.
        bitsLeft = 0;
        for (int i = 0; i < nel; i++)
            if (a[i] != 0 && readBits(1) == 1)
                a[i] = -a[i];
        // Overwrites whatever the planes left in a[0]; the encoder codes no planes or sign for it.
        // Only the low 32 bits of the sum are kept.
        a[0] = (int) sum;
        return nel * 32;
    }

    /**
     * Sizes of the quadtree levels of a quadrant side: level 0 holds one node per 2x2 block, each
     * further level halves it (rounding up), up to the single top node.
     */
    static int[] levelSizes(int nqx, int nqy, boolean rows)
    {
        // Levels is the smallest count with 2^levels >= the longer side, so the top level is a
        // single node. Example: nqx=5, nqy=3 gives 3 levels, rows 3,2,1 and columns 2,1,1.
        int nqmax = Math.max(nqx, nqy);
        int levels = 1;
        while ((1 << levels) < nqmax)
            levels++;
        int[] size = new int[levels];
        size[0] = ((rows ? nqx : nqy) + 1) / 2;
        for (int k = 1; k < levels; k++)
            size[k] = (size[k - 1] + 1) / 2;
        return size;
    }

    /** Bit of a 4-bit node that belongs to row parity di and column parity dj. */
    static int nodeBit(int di, int dj)
    {
        // (0,0) maps to bit 3, (0,1) to 2, (1,0) to 1 and (1,1) to 0.
        return 3 - 2 * di - dj;
    }

    /**
     * off is the index of the quadrant's first element and n the row stride of a. Planes are read
     * most significant first.
     */
    private void decodeQuadrant(int[] a, int off, int n, int nqx, int nqy, int nplanes)
            throws IOException
    {
        int[] sx = levelSizes(nqx, nqy, true);
        int[] sy = levelSizes(nqx, nqy, false);
        int top = sx.length - 1;
        for (int plane = nplanes - 1; plane >= 0; plane--)
        {
            int mode = readBits(4);
            int[] node;
            if (mode == 0)
            {
                node = new int[sx[0] * sy[0]];
                for (int k = 0; k < node.length; k++)
                    node[k] = readBits(4);
            }
            else if (mode == 0xF)
            {
                // The top node is always read; below it a node is read only when its parent bit is
                // set, else it stays 0.
                node = new int[] {readCode()};
                for (int lev = top - 1; lev >= 0; lev--)
                {
                    int[] next = new int[sx[lev] * sy[lev]];
                    // py is the row width of the parent level.
                    int py = sy[lev + 1];
                    // Nodes are read last to first, the order HCompressEncoder writes them.
                    for (int k = next.length - 1; k >= 0; k--)
                    {
                        int i = k / sy[lev];
                        int j = k % sy[lev];
                        if ((node[(i / 2) * py + j / 2] >> nodeBit(i & 1, j & 1) & 1) != 0)
                            next[k] = readCode();
                    }
                    node = next;
                }
            }
            else
            {
                throw new IOException("HCompress: bad bit-plane mode " + mode);
            }
            // Sets bit `plane` of each coefficient whose bit in its level-0 node is set.
            for (int i = 0; i < nqx; i++)
                for (int j = 0; j < nqy; j++)
                    if ((node[(i / 2) * sy[0] + j / 2] >> nodeBit(i & 1, j & 1) & 1) != 0)
                        a[off + i * n + j] |= 1 << plane;
        }
    }

    private int readCode() throws IOException
    {
        int c = 0;
        // Returns the first code that matches; because the code is prefix-free, that match is the
        // only one.
        for (int len = 1; len <= 6; len++)
        {
            c = (c << 1) | readBits(1);
            for (int v = 0; v < 16; v++)
                if (LENGTH[v] == len && CODE[v] == c)
                    return v;
        }
        throw new IOException("HCompress: bad code");
    }

    /**
     * Bits are taken most significant first within each byte. At the end of the stream
     * readUnsignedByte throws EOFException.
     */
    private int readBits(int n) throws IOException
    {
        int v = 0;
        for (int k = 0; k < n; k++)
        {
            if (bitsLeft == 0)
            {
                bits = in.readUnsignedByte();
                bitsLeft = 8;
            }
            bitsLeft--;
            v = (v << 1) | ((bits >> bitsLeft) & 1);
        }
        return v;
    }
}
