/*
 * Tests the H-compress streams by compressing a grid of ints with the output stream and decoding
 * it with the input stream, either whole or row by row, then comparing it with the original. Other
 * tests cover single-row and single-column grids, all-zero data, exchange in both directions with
 * the nom-tam-fits HCompressor, and damaged input. Damaged input must end in an IOException, or in
 * BadMagicNumberException for a wrong header. grid is seeded, so each run sees the same values.
 */
package ca.selmetor.cadc.streams.hcompress;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Random;

import ca.selmetor.cadc.streams.BadMagicNumberException;
import nom.tam.fits.compression.algorithm.hcompress.HCompressor;
import nom.tam.fits.compression.algorithm.hcompress.HCompressorOption;
import org.junit.Test;

public class HCompressTest {

    /** A grid of nx rows of ny ints: smooth part, noise and negative values. */
    static int[] grid(int nx, int ny, long seed) {
        Random r = new Random(seed);
        int[] a = new int[nx * ny];
        // The value rises 40 per row, falls 25 per column and adds noise in -1000..999, so values
        // go negative and are not smooth; with ny 53, index 54 is row 1, column 1: 40 - 25 +
        // noise.
        for (int i = 0; i < a.length; i++)
            a[i] = (i / ny) * 40 - (i % ny) * 25 + r.nextInt(2000) - 1000;
        return a;
    }

    static byte[] compress(int[] data, int nx, int ny) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        HCompressOutputStream out = new HCompressOutputStream(new DataOutputStream(bytes));
        // Dimensions are set before any data; the input stream later reports nx as getWidth and ny
        // as getHeight.
        out.setDimensions(nx, ny, 0);
        // A clone is passed, so the caller's array stays usable as the expected result whatever
        // the stream does with the array it gets.
        out.writeInt(data.clone());
        out.close();
        return bytes.toByteArray();
    }

    @Test
    public void losslessRoundTripByRowsAndWholeGrid() throws Exception {
        int nx = 37, ny = 53;
        int[] data = grid(nx, ny, 1);
        byte[] z = compress(data, nx, ny);

        HCompressInputStream in = new HCompressInputStream(new ByteArrayInputStream(z));
        assertEquals(nx, in.getWidth());
        assertEquals(ny, in.getHeight());
        int[] rows = new int[nx * ny];
        int[] row = new int[ny];
        for (int i = 0; i < nx; i++) {
            // Reading into an array of ny values returns one row per call, in row-major order,
            // which the copy to offset i * ny relies on.
            assertEquals(ny, in.readInt(row));
            System.arraycopy(row, 0, rows, i * ny, ny);
        }
        // After all nx rows are read, one more read returns -1.
        assertEquals(-1, in.readInt(row));
        assertArrayEquals(data, rows);

        int[] whole = new int[nx * ny];
        // A fresh stream over the same bytes decodes all nx * ny values in one call.
        assertEquals(nx * ny, new HCompressInputStream(new ByteArrayInputStream(z)).readInt(whole));
        assertArrayEquals(data, whole);
    }

    @Test
    public void smallAndDegenerateGrids() throws Exception {
        // The sizes are a single row, a single column, a grid with odd sides and a square; the
        // seed s[0] * 100 + s[1] differs for each size.
        int[][] sizes = {{1, 7}, {7, 1}, {2, 3}, {64, 64}};
        for (int[] s : sizes) {
            int[] data = grid(s[0], s[1], s[0] * 100 + s[1]);
            int[] back = new int[data.length];
            new HCompressInputStream(new ByteArrayInputStream(compress(data, s[0], s[1]))).readInt(back);
            assertArrayEquals(Arrays.toString(s), data, back);
        }
        int[] zeros = new int[9 * 5];
        int[] back = new int[zeros.length];
        new HCompressInputStream(new ByteArrayInputStream(compress(zeros, 9, 5))).readInt(back);
        assertArrayEquals(zeros, back);
    }

    @Test
    public void readsAndWritesTheStandardFormat() throws Exception {
        int width = 45, height = 30; // nom-tam-fits writes the tile width as the stream's nx
        int[] data = grid(width, height, 7);
        // Scale 0 asks nom-tam-fits for lossless coding, so both directions can be compared
        // exactly.
        HCompressorOption opt = new HCompressorOption().setTileWidth(width).setTileHeight(height).setScale(0);

        // The output buffer allows 8 bytes per value plus 1000; flip then sets the limit to the
        // bytes actually written.
        ByteBuffer theirs = ByteBuffer.allocate(data.length * 8 + 1000);
        new HCompressor.IntHCompressor(opt).compress(IntBuffer.wrap(data.clone()), theirs);
        theirs.flip();
        byte[] z = new byte[theirs.remaining()];
        theirs.get(z);
        int[] ours = new int[data.length];
        new HCompressInputStream(new ByteArrayInputStream(z)).readInt(ours);
        assertArrayEquals(data, ours);

        IntBuffer decoded = IntBuffer.allocate(data.length);
        // The other direction: bytes from this package's output stream go into the nom-tam-fits
        // decompressor.
        new HCompressor.IntHCompressor(opt).decompress(ByteBuffer.wrap(compress(data, width, height)), decoded);
        assertArrayEquals(data, decoded.array());
    }

    @Test
    public void malformedInputEndsInIOException() throws Exception {
        byte[] z = compress(grid(20, 20, 3), 20, 20);
        // Cutting the stream at 12 bytes, 25 bytes, half its length or one byte short must each
        // fail with an IOException rather than return partial data.
        for (int len : new int[] {12, 25, z.length / 2, z.length - 1}) {
            try {
                new HCompressInputStream(new ByteArrayInputStream(Arrays.copyOf(z, len))).readInt(new int[400]);
                fail("truncated to " + len);
            } catch (IOException expected) {
            }
        }
        byte[] bad = z.clone();
        bad[22] = (byte) 0x55; // first plane of quadrant 0: mode nybble 5 is no mode
        try {
            new HCompressInputStream(new ByteArrayInputStream(bad)).readInt(new int[400]);
            fail("bad mode");
        } catch (IOException expected) {
        }
        try {
            // Four bytes without the expected magic number fail in the constructor itself, before
            // any read.
            new HCompressInputStream(new ByteArrayInputStream(new byte[] {1, 2, 0, 0}));
            fail("bad magic");
        } catch (BadMagicNumberException expected) {
        }
    }
}
