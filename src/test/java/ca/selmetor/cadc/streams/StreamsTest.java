/*
 * Checks two stream helpers against in-memory bytes. One test checks that the noisy buffered input
 * stream reports its running byte count to a listener. The other checks that the bulk data streams
 * write signed and unsigned bytes, shorts and ints from int arrays, and read them back unchanged
 * and in big-endian order.
 */
package ca.selmetor.cadc.streams;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import ca.selmetor.cadc.streams.bulk.BulkDataInputStream;
import ca.selmetor.cadc.streams.bulk.BulkDataOutputStream;
import org.junit.Test;

public class StreamsTest {

    @Test
    public void noisyStreamTellsTheRunningByteCount() throws Exception {
        NoisyBufferedInputStream in = new NoisyBufferedInputStream(new ByteArrayInputStream(new byte[10000]));
        // The report size is set before any read; the test checks only the order and the end
        // values of the updates, not how many arrive.
        in.setReportSize(1000);
        final List<Integer> counts = new ArrayList<Integer>();
        in.addListener(new NoisyStreamListener() {
            public void update(NoisyStream ns) {
                counts.add(ns.getNumBytes());
            }
        });
        byte[] buf = new byte[2500];
        // Two reads of 2500 bytes take half of the 10000-byte source, so the count must follow the
        // bytes handed to the caller, whatever the buffer has pulled ahead.
        in.readFully(buf);
        in.readFully(buf);
        // The first update is expected to carry 0, before any byte counts; the loop below requires
        // each later update to be strictly larger, so no count may repeat.
        assertEquals(Integer.valueOf(0), counts.get(0));
        assertEquals(5000, in.getNumBytes());
        assertEquals(Integer.valueOf(5000), counts.get(counts.size() - 1));
        for (int i = 1; i < counts.size(); i++) assertTrue(counts.get(i) > counts.get(i - 1));
    }

    @Test
    public void bulkStreamsRoundTripBigEndian() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BulkDataOutputStream out = new BulkDataOutputStream(bytes);
        int[] b = {-128, -1, 0, 127};
        int[] ub = {0, 1, 200, 255};
        int[] s = {-32768, -2, 3, 32767};
        int[] us = {0, 40000, 65535, 7};
        int[] n = {Integer.MIN_VALUE, -5, 6, Integer.MAX_VALUE};
        out.writeByte(b);
        out.writeUnsignedByte(ub);
        out.writeShort(s);
        out.writeUnsignedShort(us);
        out.writeInt(n);
        out.close();
        byte[] raw = bytes.toByteArray();
        // Each array holds four values: 1 byte each for the two byte kinds, 2 for each short kind
        // and 4 for the ints, so 4 + 4 + 8 + 8 + 16 = 40 bytes with nothing between them.
        assertEquals(4 + 4 + 8 + 8 + 16, raw.length);
        // Offset 8 is the first short, after the 8 byte values; offset 18 is the second unsigned
        // short, at 8 + 8 + 2.
        assertEquals((byte) 0x80, raw[8]); // -32768, high byte first
        assertEquals((byte) 0x9c, raw[18]); // 40000 = 0x9c40

        BulkDataInputStream in = new BulkDataInputStream(new ByteArrayInputStream(raw));
        int[] got = new int[4];
        // Each read fills the whole array and returns how many values it read; reads must follow
        // the order and types of the writes, since the 40 bytes carry no type marks.
        assertEquals(4, in.readByte(got)); assertArrayEquals(b, got);
        in.readUnsignedByte(got); assertArrayEquals(ub, got);
        in.readShort(got); assertArrayEquals(s, got);
        in.readUnsignedShort(got); assertArrayEquals(us, got);
        in.readInt(got); assertArrayEquals(n, got);
        // At the end of the data, the first read returns 0 and only the next one returns -1.
        assertEquals(0, in.readInt(got));
        assertEquals(-1, in.readInt(got));
    }
}
