package ca.selmetor.cadc.streams.hcompress;

import ca.selmetor.cadc.streams.bulk.IntegerOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A writer for files compressed using the HCompress algorithm.  This
 * implementation requires that the uncompressed integer data is
 * organized as a 2-D grid (i.e. a 2-d array, an image, or (presumably)
 * some test data that mimics those cases).  The total number of elements
 * in the write operation must correspond to the number of elements
 * in the 2-D grid; the HCompressOutputStream cannot write a partial grid
 * of ints (i.e. one with dimensions less than the "true" dimensions
 * of the original grid).
 *
 * Since the 2-D grid is handled by the HCompressOutputStream
 * as a 1-D array of ints, the dimensionality of the 2-D grid is
 * only important to the compression algorithm.  (When the
 * integers are between 0 and 255, i.e. byte data when written as ints,
 * the compression process is dependent on the dimensionality of the
 * array.)  If the application writing the compressed file does not have
 * an easy way to supply the data as a 2-d array but is comfortable
 * dealing with the data as a 1-d array, then specifying the dimensionality
 * is inconvenient for the application and should be avoided.
 *
 * Sometimes storing byte data in an array of integers is an inefficient
 * use of memory.  In this situation, the number of <em>bytes</em> written
 * should correspond to the product of the number of rows and the
 * number of columns.  (There are many other ways to store and organize
 * byte data; storage as 2-D an array of integers or as a flat buffer
 * of bytes seems to be the classic C implementation of writing such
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
public class HCompressOutputStream implements IntegerOutputStream
{
    /**
     * Must match the value the reader checks. writeShort keeps only the low 16 bits.
     */
    private static final int HCOMPRESS_MAGIC = 0xDD99;

    private boolean waitingForHeader;
    private int nx;
    private int ny;
    private int scale;
    private int ipos;

    private int[] singleton;
    private int[] ibuf;
    private int ibuf_data_len;
    private DataOutputStream datastream;

    public HCompressOutputStream(DataOutputStream datastream)
    {
        this.datastream = datastream;
        // Nothing can be written until setDimensions has written the header.
        waitingForHeader = true;
    }

    /**
     * The header is written at once. Call this exactly once, before any writeInt, with the true
     * grid size and scale.
     */
    public void setDimensions(int nx, int ny, int scale) throws IOException
    {
        this.nx = nx;
        this.ny = ny;
        this.scale = scale;
        writeHeader();
    }

    /**
     * Writes a single integer.  Calls writeInt(int[], int, int).
     */
    public void writeInt(int i) throws IOException
    {
        // singleton exists only after setDimensions has run.
        singleton[0] = i;
        writeInt(singleton, 0, 1);
    }


    /**
     * Writes an integer array.  Calls writeInt(int[], int, int);
     */
    public void writeInt(int[] ibuf) throws IOException
    {
        writeInt(ibuf, 0, ibuf.length);
    }

    /**
     * Writes an integer array of length len starting at offset off.
     * Will call compress() when it has been filled.
     */
    public void writeInt(int[] ibuf, int off, int len) throws IOException
    {
        if (waitingForHeader)
            throw new IOException("no image dimensions");

        // fix the internal counters
        ipos = ibuf_data_len;
        // A call carrying exactly nx * ny ints uses the caller's array without copying. The
        // transform then runs in place, so that array is left holding the encoded coefficients.
        if (len == (nx * ny))
        {
            this.ibuf = ibuf;
            ibuf_data_len = len;
        }
        else
        {
            // start a new buffer only at the beginning of the image
            if (ipos == 0)
                this.ibuf = new int[nx * ny];
            // Partial writes are appended in order. The buffer is allocated only when nothing has
            // been buffered yet.
            System.arraycopy(ibuf, off, this.ibuf, ipos, len);
            ibuf_data_len += len;
        }

        // Compression runs only when exactly nx * ny ints have arrived.
        if (ibuf_data_len == this.ibuf.length)
            compress();
    }

    public void flush() throws IOException
    {
        datastream.flush();
    }

    public void close() throws IOException
    {
        flush();
        datastream.close();
    }

    public boolean markSupported()
    {
        return false;
    }

    private void writeHeader() throws IOException
    {
        datastream.writeShort(HCOMPRESS_MAGIC);
        datastream.writeInt(nx);
        datastream.writeInt(ny);
        datastream.writeInt(scale);
        singleton = new int[1];
        ibuf = null;
        ibuf_data_len = 0;
        ipos = 0;
        waitingForHeader = false;
    }

    private void writeTrailer() throws IOException
    {
    }

    /**
     * Transforms, digitizes and encodes the buffered image; returns
     * the encoder's result.
     */
    private int compress() throws IOException
    {
        // transform and digitize
        HCompressProcessor.htrans(ibuf, nx, ny);
        // Digitizing comes after the transform. The reader undoes these steps in reverse order.
        HCompressProcessor.digitize(ibuf, nx, ny, scale);

        HCompressEncoder encoder = new HCompressEncoder();
        return encoder.encode(datastream, ibuf, nx, ny);
    }
}
