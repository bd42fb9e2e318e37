package ca.selmetor.cadc.streams.hcompress;

import ca.selmetor.cadc.streams.BadMagicNumberException;
import ca.selmetor.cadc.streams.bulk.IntegerInputStream;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A reader for files compressed using the HCompress algorithm.  This
 * implementation requires that the uncompressed integer data is
 * organized as a 2-D grid (i.e. a 2-d array, an image, or (presumably)
 * some test data that mimics those cases).  The total number of elements
 * in the read operation must correspond to the number of elements
 * in the 2-D grid; the HCompressInputStream cannot read a partial grid
 * of ints (i.e. one with dimensions less than the "true" dimensions
 * of the original grid).
 *
 * Since the 2-D grid is handled by the HCompressInputStream
 * as a 1-D array of ints, the dimensionality of the 2-D grid is
 * only important to the decompression algorithm.  (When the
 * integers are between 0 and 255, i.e. byte data when read in as ints,
 * the decompression process is dependent on the dimensionality of the
 * array.)  If the application reading the compressed file does not have
 * an easy way to returning the data as a 2-d array but is comfortable
 * dealing with the data as a 1-d array, then specifying the dimensionality
 * is inconvenient for the application and should be avoided.
 *
 * Sometimes storing byte data in an array of integers is an inefficient
 * use of memory.  In this situation, the number of <em>bytes</em> on the
 * stream should correspond to the product of the number of rows and the
 * number of columns.  (There are many other ways to store and organize
 * byte data; storage as 2-D an array of integers or as a flat buffer
 * of bytes seems to be the classic C implementation of dealing with such
 * data.)  Using Java ByteBuffers or memory mapping, it may be possible
 * to similarly access the byte data as if it were an array of integers;
 * I have not investigated such techniques in detail.
 *
 * The I/O in this implementation is encapsulated by the DataInputStream
 * and DataOutputStream classes.  I believe that these cope with the
 * endian-ness of the data (Intel chips filling the data in "backwards" from
 * other chips).  I have never worried too much about endian-ness in the
 * past, but it is still worth mentioning.
 */
public class HCompressInputStream implements IntegerInputStream
{
    /**
     * Must match the value HCompressOutputStream writes. It is stored as 16 bits.
     */
    private static final int HCOMPRESS_MAGIC = 0xDD99;

    // 1 to smooth the coefficients during the inverse transform, 0 otherwise
    private int smooth = 0;

    private boolean eos;
    private boolean waitingForHeader;
    private boolean use_direct;
    private boolean first_read;

    private int nx = -1;
    private int ny = -1;
    private int scale = 0;
    private int ipos;

    private int[] singleton;
    private int[] ibuf;
    private int ibuf_data_len;
    private DataInputStream datastream;

    public HCompressInputStream(InputStream in)
            throws BadMagicNumberException, IOException
    {
        // An existing DataInputStream is used as it is instead of being wrapped a second time.
        if (in instanceof DataInputStream)
            datastream = (DataInputStream) in;
        else
            datastream = new DataInputStream(in);
        waitingForHeader = true;
        first_read = true;
        // The header is read and checked here, so a bad magic number makes construction fail. The
        // width, height and scale are also valid before the first read.
        readHeader();
    }

    /**
     * Return the width (in ints) of the 2-D grid.
     */
    public int getWidth()
    {
        return nx;
    }

    /**
     * Return the height (in ints) of the 2-D grid.
     */
    public int getHeight()
    {
        return ny;
    }

    /**
     * Return the scale factor read from the stream header.
     */
    public int getScale()
    {
        return scale;
    }

    /**
     * The no-op implementation assumes that the data in the
     * stream is properly dimensioned.
     */
    public void setDimensions(int nx, int ny, int scale)
    {
    }

    /*
     * Turn smoothing on or off.
     */
    public void setSmoothing(boolean onOff)
    {
        if (onOff)
            smooth = 1;
        else
            smooth = 0;
    }

    /**
     * Read a single int from the stream.
     *
     * @throws java.io.IOException   Something bad happened.
     * @throws
     * java.io.EOFException
     */
    public int readInt() throws EOFException, IOException
    {
        // singleton is allocated by readHeader. The three-argument read returns -1 once the end of
        // the stream is reached.
        if (readInt(singleton, 0, 1) == -1)
            throw new EOFException();
        return singleton[0];
    }

    /**
     * Read ints from the stream and load the results (if any) into
     * the parameter array.  (A more knowledgeable client might
     * load the array with the full image size to shave a tiny
     * bit of overhead.)
     *
     * @param ibuf Array of ints to be loaded.
     * @return Number of ints read.
     * @throws java.io.IOException java.io.IOException if the underlying data stream is
     *                             in error.
     */
    public int readInt(int[] ibuf) throws IOException
    {
        return readInt(ibuf, 0, ibuf.length);
    }

    /**
     * Read ints from the stream and load the results (if any) into
     * the parameter array.  This implementation assumes the caller
     * is not dumb and that the count is not larger than the
     * array length.
     *
     * @param ibuf   An array of ints to load.
     * @param offset Where to start loading.
     * @param count  The number of ints to read.
     * @return Number of ints read.
     * @throws java.io.IOException java.io.IOException if the underlying data
     *                             stream is in error
     */
    public int readInt(int[] ibuf, int offset, int count)
            throws IOException
    {
        // Always false after a successful constructor, since readHeader clears it.
        if (waitingForHeader)
            throw new IOException(
                    "HCompressInputStream.setDimensions "
                            + "must be called before reading");

        if (eos)
            return -1;

        if (first_read)
        {
            // The caller's array is decoded into directly only when its length is exactly nx * ny
            // and no buffer exists yet. Otherwise a private nx * ny buffer holds the image and
            // later calls copy pieces out of it.
            if ((ibuf.length == (nx * ny)) && (this.ibuf == null))
            {
                // we can use direct-to-caller decompression
                this.ibuf = ibuf;
                use_direct = true;
            }
            else
            {
                // this is the real buffer
                this.ibuf = new int[nx * ny];
                use_direct = false;
            }
            // The whole image is decoded on the first call. Later calls only hand out buffered
            // ints.
            ibuf_data_len = decompress();
            first_read = false;
        }

        if (use_direct)
        {
            // In direct mode the first call delivers the whole image, so every later call returns
            // -1.
            eos = true;
            return ibuf_data_len;
        }

        // fix the internal counters
        if (ipos + count > this.ibuf.length)
            count = this.ibuf.length - ipos;

        // move the data
        if (!use_direct)
        {
            // count has been clamped to what remains, so the copy never runs past the end of the
            // buffer.
            System.arraycopy(this.ibuf, ipos, ibuf, offset, count);
            ipos += count;
        }
        // Once all nx * ny ints have been handed out, the next call returns -1.
        if (ipos == this.ibuf.length)
            eos = true;
        return count;
    }

    /**
     * Close the stream.
     *
     * @throws java.io.IOException java.io.IOException if the underlying data stream is in error
     */
    public void close() throws IOException
    {
        datastream.close();
        // After close, reads return -1 without touching the closed stream.
        eos = true;
    }

    private void readHeader() throws BadMagicNumberException, IOException
    {
        // 0xDD99 is larger than Short.MAX_VALUE, so a signed readShort would give a negative value
        // that never matches.
        int magic = datastream.readUnsignedShort();
        if (magic != HCOMPRESS_MAGIC)
            throw new BadMagicNumberException();
        nx = datastream.readInt();
        ny = datastream.readInt();
        scale = datastream.readInt();
        // The product is formed in long so the later nx * ny allocation cannot wrap. For example,
        // 65536 x 65536 is 2^32, which would be 0 as an int.
        if (nx <= 0 || ny <= 0 || (long) nx * (long) ny > Integer.MAX_VALUE)
            throw new IOException("invalid HCompress image dimensions: "
                    + nx + " x " + ny);
        singleton = new int[1];
        ibuf = null;
        ibuf_data_len = 0;
        ipos = 0;
        waitingForHeader = false;
        eos = false;
    }

    /**
     * Decodes the stream into ibuf, undoes the digitization and the
     * H-transform, and returns the decoder's result divided by 32.
     */
    private int decompress() throws IOException
    {
        HCompressDecoder decoder = new HCompressDecoder();
        // The steps run in the reverse order of HCompressOutputStream.compress: decode, then
        // undigitize, then the inverse transform.
        int status = decoder.decode(datastream, ibuf, nx, ny);
        HCompressProcessor.undigitize(ibuf, nx, ny, scale);
        HCompressProcessor.hinv(ibuf, nx, ny, smooth, scale);
        return status / 32;
    }

}
