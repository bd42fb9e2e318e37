package jipa;

import ca.selmetor.cadc.streams.BadMagicNumberException;
import ca.selmetor.cadc.streams.NoisyBufferedInputStream;
import ca.selmetor.cadc.streams.NoisyStream;
import ca.selmetor.cadc.streams.NoisyStreamListener;
import ca.selmetor.cadc.streams.hcompress.HCompressInputStream;

import java.awt.Image;
import java.awt.Point;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * This class manages a FITS image object.
 */

public class FITSImage implements Serializable, Runnable,
				   NoisyStreamListener {

  /**
   * Loads one FITS image on a background thread (start/run), from a JAR resource or a URL, as raw,
   * gzip or H-compressed data. run() calls notifyAll on this object when loading ends, so callers
   * may wait on it or poll isLoaded().
   */
  public static final String CLASSNAME = "FITSImage";

  /**
   * if true print some debugging info to stdout.
   */
  public static boolean DEBUG = false;

  // others
  private static int H_JUNK_SIZE=1024;
  
  /**
   * Color index given to NaN pixels.
   */
  private static byte NaN_BYTE = (byte)0;
  
  private int histo[];   // image histogram

  /** Array used to map from FITS pixels to bytes. */
  private byte pix2byte[];

  /**
   * Input stream to read the FITS data (compressed H-compressed and/or
   * GZIP deflated).
   */
  private HCompressInputStream his=null;

  /**
   * Input stream to read the FITS data (compressed GZIP deflated).
   */
  private GZIPInputStream gis=null;

  /**
   * stream to read the FITS header.
   */
  private NoisyBufferedInputStream nis=null;

  /**
   * stream to read the raw FITS data (only compressed with GZIP deflate).
   */
  private DataInputStream dis=null;

  /**
   * corresponds to nis at the beginning 
   * (it is always the raw and perhaps compressed stream from JAR or Net).
   */
  private InputStream is=null;

  // keep track of FITS file loading status
  private static final String EVEN_SIGN = "/";
  private static final String ODD_SIGN = "\\";
  private static final String TBD = "[TBD]"; // status string when 
  // file size is not known

  // number of bytes between two status updates (application)
  private static final int BASE_THRES = 20000; 
  /**
   * Static and so shared by all instances; each constructor sets it again.
   */
  private static int byteThres = BASE_THRES;

  private boolean even;

  /**
   * bytes read from the FITS file or network.
   */
  private int bytesRead; 

  /**
   * bytes read from the FITS file or network at the last status update.
   */
  private int byteCnt;

  /**
   * the total number of bytes to read (if known, otherwise -1).
   */
  private int totalBytes;

  /**
   * the index corresponding to a handled FITS format.
   */
  private int fileFormatIdx;
  /**
   * " Read " for raw and H-compressed data, " Read and uncompressed " for gzip; used in the status
   * line.
   */
  private String fileFormatText;
  private String sign; 
  private String tbStr;

  /**
   * 80-char lines of the FITS header in use (main or extension).
   */
  private Vector hdrlines; 

  /**
   * field names of the FITS header in use (main or extension).
   */
  private Hashtable hdrnames;

  /**
   * 80-char lines for Main FITS header.
   */
  private Vector hdulines=new Vector(); 

  /**
   * field names for Main FITS header.
   */
  private Hashtable hdunames=new Hashtable();

  /**
   * BSCALE column from FITS header.
   */
  private double bscale;

  /**
   * BZERO column from FITS header.
   */
  private double bzero;

  /**
   * for BITPIX=8; used to hold the data.
   */
  private byte bpix[];

  /**
   * for BITPIX=16; used to hold the data.
   */
  private short spix[];

  /**
   * for BITPIX=32; used to hold the data.
   */
  private int ipix[];

  /**
   * for BITPIX=-32; used to hold the data.
   */
  private float fpix[];

  /**
   * for BITPIX=-64; used to hold the data.
   */
  private double dpix[];

  /**
   * byte array for hcompression.
   */
  private byte [] hbuf;
  
  /**
   * Java Image object.
   */
  public Image img;

  /**
   * w image width
   */
  public int w;
  /**
   * h image height
   */
  public int h;
  private byte imgMap[]; // 8-bit image to paint
  private int bitPerPix; // number of bits per pixel 
  private int bytePerPix; // number of bytes per pixel 
  private float eqScaleFactor; // for histogram equalization

  /**
   * scale to map floating point pixel values to histogram indices.
   */
  private double histoScale; 

  /**
   * offset to map floating point (and shifted BITPIX 32) pixel values to histogram indices.
   */
  private int histoOffs; 

  /**
   * offset of the pixel value to the pix2byte index (non-histogram-equalized cuts).
   */
  private int mapOffs; 

  /**
   * offset to map signed pixel values to unsigned histogram indices.
   */
  private long sign2unsign; 
  private long signOrMask;
  private long signAndMask;
  // bit shift to save memory for histogram array for BITPIX=32
  private int histoShift; 
  private int histoMask; // bit mask to meet bit shift
  private int pixType; // type of pixel read
  private String contentType; // HTTP content type defining compression

  // Image Statistics
  // BITPIX=8
  private byte bPixValMin=Byte.MAX_VALUE;
  private byte bPixValMax=Byte.MIN_VALUE;
  private int bDynRange=0;
  // BITPIX=16
  private short sPixValMin=Short.MAX_VALUE;
  private short sPixValMax=Short.MIN_VALUE;
  private int sDynRange=0;
  // BITPIX=32
  private int iPixValMin=Integer.MAX_VALUE;
  private int iPixValMax=Integer.MIN_VALUE;
  private long iDynRange=0;
  // BITPIX=-32
  private float fPixValMin=Float.MAX_VALUE;
  private float fPixValMax=-Float.MAX_VALUE;
  private float fDynRange=0;
  // BITPIX=-64
  private double dPixValMin=Double.MAX_VALUE;
  private double dPixValMax=-Double.MAX_VALUE;
  private double dDynRange=0;

  // colors
  private SerIndexColorModel cm;

  // objects
  private Status status;

  // parameters
  private URL url;
  private String filename;
  private boolean isInJar;
  private boolean flipX;
  private boolean flipY;

  // WCS (world coordinate translations)
  private boolean wcsok=false; 

  private double xref; 
  private double yref;
  private double xrefpix;
  private double yrefpix;
  private double xinc;
  private double yinc;
  private double rot;

  private double cd1_1;
  private double cd1_2;
  private double cd2_1;
  private double cd2_2;

  private boolean coorflip;
  private boolean rotmat;
  private boolean plate_fit;

  // if(plate_fit)
  private double x_p_size, y_p_size, x_p_oset, y_p_oset;
  private double p_dec, p_ra;
  private double ppo[], amd_x[], amd_y[];
  
  // NICMOS files-------------------------------
  private boolean nicMode;
  private boolean extMode;
  private String instrume; // instrument

  private boolean extend;
  private int nextend; // number of extensions
 
  private String xtension; // XTENSION
  private String extname; // EXTNAME

  private Vector extlines; 
  // 80-char lines for Extension last found FITS header
  private Hashtable extnames; 
  // field names for Extension last  found FITS header

  // INTERNALS
  // background thread
  protected Thread loadThread = null;
  private boolean loaded = false;
  private boolean aborted = false;
  private boolean stopped = false;

  /**
   * Loading begins only with start(). The constructor clears any earlier state and sets the status
   * threshold.
   */
  public FITSImage(Status status, SerIndexColorModel cm,
		   URL url, String filename, boolean isInJar, 
		   boolean flipX, boolean flipY) {
    this.status = status;
    setColorModel(cm);
    this.url = url;
    this.filename = filename;
    this.isInJar = isInJar;
    this.flipX = flipX;
    this.flipY = flipY;
    byteThres = computeByteThres();
    resetImage();
  }
  
  /**
   * Resets various fields regarding the data of a previously read image.
   */
  private void resetImage() {

    // make sure any input stream from a previous run is closed
    closeStreams();

    even = true;
    setBytesRead(0);
    byteCnt = 0;
    // -1 while the total size is unknown; setCntAndStatus then refreshes only on byteThres steps.
    totalBytes = -1;
    sign = EVEN_SIGN;
    tbStr = TBD;
    // Format 2 (gzip) holds until a probe decides otherwise.
    setFileFormat(2);

    // header:
    if (hdrlines != null) {
      hdrlines.removeAllElements();
    } else {
      hdrlines = new Vector(30);
    }
    if (hdrnames != null) {
      hdrnames.clear();
    } else {
      hdrnames = new Hashtable();
    }
    // -1 marks values not yet read; loadImage sets 1 and 0 when the keywords are absent.
    bscale = -1;
    bzero = -1;

    // image
    img = null;
    w = -1;
    h = -1;
     
    // content type
    contentType = null;

    // ext
    if (extlines != null) {
      extlines.removeAllElements(); 
    } else {
      extlines = new Vector(30);
    }
    if (extnames != null) {
      extnames.clear(); 
    } else {
      extnames = new Hashtable();
    }

    nicMode=false;
    extMode=false;
    instrume=null;

    extend = false;
    nextend = 0;

    xtension=null; 
    extname=null; 

    bpix = null;
    spix = null;
    ipix = null;
    fpix = null;
    dpix = null;
    hbuf = null;

    // image statistics
    // BITPIX=8
    bPixValMin=Byte.MAX_VALUE;
    bPixValMax=Byte.MIN_VALUE;
    bDynRange=0;
    // BITPIX=16
    sPixValMin=Short.MAX_VALUE;
    sPixValMax=Short.MIN_VALUE;
    sDynRange=0;
    // BITPIX=32
    iPixValMin=Integer.MAX_VALUE;
    iPixValMax=Integer.MIN_VALUE;
    iDynRange=0;
    // BITPIX=-32
    fPixValMin=Float.MAX_VALUE;
    fPixValMax=-Float.MAX_VALUE;
    fDynRange=0;
    // BITPIX=-64
    dPixValMin=Double.MAX_VALUE;
    dPixValMax=-Double.MAX_VALUE;
    dDynRange=0;

    setAborted(false);
    setLoaded(false);
    stopped = false;
  }
    
  /**
   * A Thread can be started only once; stop() clears loadThread, so the next start() creates a new
   * one. The loader runs one priority step below the priority it inherits from its creator.
   */
  public void start() {
    if (DEBUG) { System.out.println("FITSImage.start:"); }
    resetImage();
    if(loadThread == null) {
      if (DEBUG) { System.out.println("FITSImage.start: creating new thread"); 
      }
      loadThread = new Thread(this);
      loadThread.setPriority(loadThread.getPriority() - 1);
    }
    loadThread.start();
  }
    
  public void run() { 
    try {
      if (DEBUG) { System.out.println("FITSImage.run:"); }
      loadImage(); 
      // loaded is set before waiters are woken, so a thread woken by notifyAll sees isLoaded()
      // true.
      setLoaded(true);
      if (DEBUG) { System.out.println("FITSImage.run: calling notifyAll"); }
      synchronized(this){ notifyAll(); } 
      stop();
    } catch (FITSException e) {
      if (DEBUG) { System.out.println("FITSImage.run: FITSException"); }
      if (!stopped) {
	e.printStackTrace();
	status.setText(e.getMessage(), Status.ERROR, true);
	stop();
      }
    } catch (ThreadDeath td) {
      if (DEBUG) { System.out.println("FITSImage.run: ThreadDeath"); }
      // A ThreadDeath raised by stop() has to propagate to end the thread. One raised otherwise
      // leads to stop() so the streams are closed.
      if (stopped || (loadThread == null)) {
        if (DEBUG) {
            System.out.println("FITSImage.run: ThreadDeath is re-thrown.");
        }
        throw td;
      } else {
        stop();
      }
    }
  }

  /**
   * Stops the current FITS file loading.
   */
  public void stop() {
    // make sure it isn't stopped multiple times
    if ((stopped) || (loadThread == null)) return;

    stopped = true;

    if (DEBUG) { 
      System.out.println("FITSImage.stop: " + 
                         "aborted=" + isAborted()); }

    // interrupt() ends blocking waits that respond to it. notifyAll wakes threads waiting on this
    // object for the load to finish.
    loadThread.interrupt();
    synchronized(this){ notifyAll(); } 

    // A loader that stops itself from run() is not killed: it goes on to close the streams.
    if (loadThread.isAlive() && loadThread != Thread.currentThread()) {
      if (DEBUG) { System.out.println("FITSImage.stop: Stopping thread.");}
      loadThread.stop();
    }

    // close input streams, without a last byte count that would replace the final status message
    if (nis != null) nis.removeListeners();
    closeStreams();

    loadThread = null;

    if (DEBUG) { System.out.println("FITSImage.stop: EOF."); }
  }

  private void closeStreams() {
    if (DEBUG) { System.out.println("FITSImage.closeStreams:"); }
    // close input streams
    try { if(is!=null) is.close(); } catch (IOException e) {}
    try { if(nis!=null) nis.close(); } catch (IOException e) {}
    try { if(gis!=null) gis.close(); } catch (IOException e) {}
    try { if(his!=null) his.close(); } catch (IOException e) {}

    is=null;
    dis=null;
    nis=null;
    gis=null;
    his=null;
  }

  /**
   * whether the image is loaded.
   */
  public synchronized boolean isLoaded() {
    return loaded;
  }
  private synchronized void setLoaded(boolean b) {
    loaded = b;
  }
  public boolean isAborted() {
    return aborted;
  }
  public void setAborted(boolean b) {
    aborted = b;
  }

  public SerIndexColorModel getColorModel() {
    return cm;
  }
  public byte[]   getImageMap() {
    return imgMap;
  }

  /**
   * The order matters: open the stream, read the header, probe for H-compression, skip the
   * padding, choose the header, allocate the arrays, read the pixels, close the streams, map
   * colors, compute statistics, set up the WCS. Every failure surfaces as a FITSException handled
   * by run().
   */
  private void loadImage() throws FITSException {

    Object fitsStream = null;
    long memNeeded=0;

    status.setText("Opening " + url.getFile() + " ...", Status.INFO);

    if (isInJar) fitsStream = filename; else fitsStream = url;

    // get the 1st input stream (as parameter the file path in the JAR)
    Properties prop = null;
    if ((prop = openFitsStream2(fitsStream)) == null) {
      throw new FITSException("Cannot access "+filename);
    }
    status.setText("Reading FITS header ...", Status.INFO);

    // read the header and set the bytesRead counter
    int cards = readHeader(nis);
    if (DEBUG) {
      System.out.println("FITSImage.loadImage: " +
			 "header cards read: "+cards); }
    if (DEBUG) {
      System.out.println("FITSImage.loadImage: " +
			 "bytesRead="+getBytesRead()); }

    // check whether this is an HCompressed FITS file
    if (isHCompressed(fitsStream)) {
      if (DEBUG) { System.out.println("FITSImage.loadImage: " +
				      "is HCompressed"); }
      setFileFormat(3);
      prop.put("Content-type", Integer.toString(3) );
    } else {
      if (DEBUG) { System.out.println("FITSImage.loadImage: " +
				      "not HCompressed"); }
      // skip to the next 2880-byte (36 cards) boundary
      int cardsToSkip = (36 - (cards%36)) % 36;
      // The header is padded to a multiple of 2880 bytes (36 cards of 80). Example: 40 cards read
      // leaves (36-4)%36=32 cards to skip; exactly 36 cards leaves 0. H-compressed data is read
      // through his instead, so that branch skips no padding.
      if(cardsToSkip > 0) { skipHeaderCards(nis, cardsToSkip); }
      if (DEBUG) { System.out.println("FITSImage.loadImage: " +
			 "cardsToSkip="+cardsToSkip); }
    }
    
    if (DEBUG) { System.out.print(dumpAllFields(hdulines)); }

    // A missing SIMPLE keyword also throws, which ends loading like a false value does.
    if(!getLogicalField(hdulines, hdunames, "SIMPLE")) {
      throw new FITSException("Not a SIMPLE FITS file");
    }

    // Treatment of Extension Image (in particular for NICMOS)
    // when there is no 2-dimensional Primary Image
    if(getIntField(hdulines, hdunames, "NAXIS")!=2) {

      // A primary array that is not 2-D is accepted only when EXTEND and NEXTEND are present and
      // an IMAGE extension with NAXIS=2 follows. For INSTRUME starting with NICMOS that extension
      // must also have EXTNAME SCI.
      boolean getExtNeeded=true;
      
      // Check it is NICMOS or about Ext Image
      try {
       // Both keywords must be present; missing either one ends in the NAXIS error below.
       extend = getLogicalField(hdulines, hdunames, "EXTEND");
       nextend = getIntField(hdulines, hdunames, "NEXTEND");
      } catch(FITSException e) {
	getExtNeeded=false;
      }

      if(getExtNeeded) {
	try {
	  instrume = getStringField(hdulines, hdunames, "INSTRUME");
	  if(instrume.startsWith("NICMOS") && extend) {
	    nicMode=true;
	  }
	} catch(FITSException e) { }
	
	// if NICMOS or possibly an Ext Image. Find out.
	if(!nicMode && extend) {
	  extMode=true;
	}
	if(!nicMode && !extMode) {
	  getExtNeeded=false;
	}
      }

      // Set criteria to find a suitable image in an extension
      if(getExtNeeded) {
	Properties theProp = new Properties();
	theProp.put("XTENSION", new String("IMAGE") );
	// Properties is a Hashtable, so Integer values can be stored; getNextHeader compares each
	// value by its class.
	theProp.put("NAXIS", new Integer(2) ); 

	if(nicMode) { theProp.put("EXTNAME", new String("SCI") ); }

	// in case where the header relies on an extension (e.g. NICMOS)
	getExtNeeded = getNextHeader(theProp, extlines, extnames);
	// the extension's data starts at the next 2880-byte boundary too
	if(getExtNeeded) { skipHeaderCards(nis, (36 - (extlines.size()%36)) % 36); }

      }

      if(!getExtNeeded) {
	throw new FITSException("Currently only FITS where keyword NAXIS=2 "+
				"supported");
      }
            
      if (DEBUG) { 
	System.out.println("FITSImage.loadImage: " + 
			   "Headers indicate a suitable image extension.");
      }

    }

    // The getXxxField(name) accessors read hdrlines and hdrnames. This choice therefore decides
    // which header BITPIX, NAXIS, BSCALE, BZERO and the WCS keywords come from.
    if (!nicMode && !extMode) {
      hdrlines=hdulines;
      hdrnames=hdunames;
    } else {
      hdrlines=extlines;
      hdrnames=extnames;
    }

    bitPerPix = getIntField("BITPIX");
    w = getIntField("NAXIS1");
    h = getIntField("NAXIS2");
      
    // BSCALE and BZERO default to 1 and 0 when absent; physPix shows bzero+bscale*value.
    try {
      bscale = getRealField("BSCALE");
    } catch(FITSException e) {
      bscale=1.0;
    }
    try {
      bzero = getRealField("BZERO");
    } catch(FITSException e) {
      bzero=0.0;
    }
    
    switch (bitPerPix) {
    case 8:   bytePerPix=1; pixType=1; break;
    case 16:  bytePerPix=2; pixType=2; break;
    case 32:  bytePerPix=4; pixType=3; break;
    case -32: bytePerPix=4; pixType=4; break; // single precis.
    case -64: bytePerPix=8; pixType=5; break; // double precis.
    default: 
      bytePerPix=0; 
      pixType=-1; 
      throw new FITSException("Cannot BITPIX=" + bitPerPix + 
			      " is NOT a supported format.");
    }

    // Pixel arrays are indexed by int, so w*h must fit an int, and w*bytePerPix sizes the row
    // buffer in readRaw. Both products are computed in long, so the check itself cannot overflow.
    if (w <= 0 || h <= 0 || (long) w * h > Integer.MAX_VALUE
        || (long) w * bytePerPix > Integer.MAX_VALUE) {
      throw new FITSException("Unsupported image size NAXIS1=" + w +
			      ", NAXIS2=" + h + ".");
    }
    
    // The sign of BITPIX only marks floating point. From here on, the width in bits drives the
    // shifts and the histogram size.
    bitPerPix = Math.abs(bitPerPix);
    // sign2unsign moves signed values to unsigned histogram indices: 128 for BITPIX 8 and 32768
    // for BITPIX 16.
    sign2unsign = 1L << (bitPerPix - 1);
    signOrMask  = 1L << (bitPerPix-1);
    signAndMask = ~signOrMask;
    try {
      // The histogram has 256 bins for BITPIX 8 and 65536 for every wider type. BITPIX 32 is
      // folded in by histoShift, and floating point by histoScale. memNeeded is used only for the
      // out-of-memory message.
      memNeeded = (1L << bitPerPix)>>8;
      histo = new int[1 << Math.min(bitPerPix, 16)]; 
    } catch (OutOfMemoryError e) {
      printNotEnoughMemoryMessage(memNeeded);
      throw new FITSException("Not enough memory.");
    }
    if (DEBUG) { System.out.println("FITSImage.loadImage: " + 
				    "pixType  ="+ pixType); }
    if (DEBUG) { System.out.println("FITSImage.loadImage: " + 
				    "bitPerPix =" + bitPerPix); }
    if (DEBUG) { System.out.println("FITSImage.loadImage: " + 
				    "bytePerPix=" + bytePerPix); }
    if (DEBUG) { System.out.println("FITSImage.loadImage: " + 
				    "sign2unsign=" + sign2unsign); }
    if (DEBUG) { System.out.println("FITSImage.loadImage: " + 
				    "histo.length=" + histo.length); }

    
    // define image array for each pixel type
    try {
      switch (pixType) {
      case 1: // BITPIX=8
	memNeeded = (long) ((w*h)>>4);
	bpix = new byte[w*h];
	// a buffer will be used with HC.
	if(fileFormatIdx==3) { // hcompressed
	  memNeeded = (long) ((w*h*4)>>4);
	  ipix = new int[w*h];

	  // hbuf
	  int contentLen = 
	    new Integer(prop.get("Content-length").toString()).intValue();
	  // hbuf takes the rest of the response after the header bytes. Without a Content-length
	  // larger than the bytes already read, no buffer is made; a JAR resource always keeps the -1
	  // default.
	  if(contentLen>getBytesRead()) {
	    // no need the num. of bytes FITS header as it is already read
	    hbuf = new byte[contentLen-getBytesRead()]; 
	    memNeeded = (long) ((hbuf.length)>>4);
	  }
	}
	break;
      case 2: // BITPIX=16
	memNeeded = (long) ((w*h*2)>>4);
	spix = new short[w*h];
	// a buffer will be used with HC.
	if(fileFormatIdx==3) { // hcompressed
	  memNeeded = (long) ((w*h*4)>>4);
	  ipix = new int[w*h];

	  // hbuf
	  int contentLen = 
	    new Integer(prop.get("Content-length").toString()).intValue();
	  if(contentLen>getBytesRead()) {
	    // no need the num. of bytes FITS header as it is already read
	    hbuf = new byte[contentLen-getBytesRead()]; 
	    memNeeded = (long) ((hbuf.length)>>4);
	  }
	}
	break;
      case 3: // BITPIX=32
	memNeeded = (long) ((w*h*4)>>4);
	ipix = new int[w*h];
	// a buffer will be used with HC.
	if(fileFormatIdx==3) { // hcompressed
	  // hbuf
	  int contentLen = 
	    new Integer(prop.get("Content-length").toString()).intValue();
	  if(contentLen>getBytesRead()) {
	    // no need the num. of bytes FITS header as it is already read
	    hbuf = new byte[contentLen-getBytesRead()]; 
	    memNeeded = (long) ((hbuf.length)>>4);
	  }
	}
	break;
      case 4: // BITPIX=-32
	memNeeded = (long) ((w*h*4)>>4);
	fpix = new float[w*h]; 
	break;
      case 5: // BITPIX=-64
	memNeeded = (long) ((w*h*8)>>4);
	dpix = new double[w*h]; 
	break;
      }
    } catch (OutOfMemoryError e) {
      printNotEnoughMemoryMessage(memNeeded);
      throw new FITSException("Not enough memory.");
    }
    
    if (DEBUG) { System.out.println("FITSImage.loadImage: " + 
				    "w="+ w); }
    if (DEBUG) { System.out.println("FITSImage.loadImage: " + 
				    "h="+ h); }

    // Format 1 (raw) and format 2 (gzip, inflated below nis) both read through nis; format 3
    // decodes through his.
    switch(fileFormatIdx) {
    case 1:
    case 2:
      // read the raw data
      readRaw();
      break;
    case 3:
      hdecompress(ipix, pixType, flipX, flipY);
      break;
    }

    if (DEBUG) { System.out.println("FITSImage.hdecompress: " + 
				    "total of bytesRead="+ 
				    getBytesRead()); }

    // Close the input stream 
    closeStreams();

    // Compute Color Mapping and Image Statistics
    status.setText("Finding initial contrast setting ...", Status.INFO);
    // The mapping needs the min and max gathered while reading, so it must come after readRaw or
    // hdecompress. computeImageStats then turns histo from counts into color indices.
    if ( (pix2byte = computeColorMapping(pixType)) == null) {
      throw new FITSException("Cannot compute mapping table for conversion "+
			      "between pixel values and colors.");
    }
    computeImageStats(pixType);
    
    // setup a few WCS parameters
    setWcsOk(setupWCS());
    
    status.setText("FITS Image loaded.", Status.INFO);
  }
  
    /**
     * Probes an URLConnection and returns it, 
     * or an InputStream
     * @return the URLConnection object, or the InputStream object 
     * depending 
     * where to find (in a JAR or at an URL) it,
     * otherwise returns null 
     */
  private Object probeFitsStream(Object streamWhere) {

    URLConnection theConn = null;
    InputStream theInput = null;

    // Any stream still open is closed and dropped first, so each probe starts from a fresh stream
    // at byte 0.
    closeStreams();

    if (streamWhere instanceof String) {
      String file = (String) streamWhere;
      // input stream 
      theInput = getClass().getResourceAsStream(file);
      // getResourceAsStream gives null when the resource is not in the class path.
      if (theInput ==null) {
	if (DEBUG) { 
	  System.err.println("FITSImage.probeFitsStream: " +
			     "ERROR - cannot find " + file + 
			     " in program's JAR."); }
	return null;
      }
      is = theInput;
      return is;
    } else if (streamWhere instanceof URL) {
      URL theURL = (URL) streamWhere;
      try {
	// openConnection does not connect yet; the first getInputStream call does.
	theConn = theURL.openConnection();
      } catch (IOException e) {
	System.err.println("FITSImage.probeFitsStream: " +
			   "ERROR accessing FITS file " + 
			   url.getFile());
	if (DEBUG) { e.printStackTrace(); }
        return null;
      }
      return theConn;
    } 
    return null;
  }
    
  /**
   * Opens an input stream from a jar file or via an URL, 
   * and probe the MIME type.
   */
  private Properties openFitsStream(Object streamWhere) {

    // Same as openFitsStream2, except that the data is wrapped in dis and no progress listener is
    // registered.
    Object locObj;
    Properties prop = new Properties();
    URLConnection theConn = null;

    // default value (set here because can be useful 
    // even after catch of IOException!)
    prop.put("Content-length", "-1");
    prop.put("Decompressed-length", "-1");
    prop.put("Content-type", Integer.toString(2) );

    if ( (locObj=probeFitsStream(streamWhere)) == null) { return null; }
    if (locObj instanceof InputStream) {

      // can be [gzip+raw | fits/gzip]+raw
      try {
	// GZIPInputStream reads and checks the gzip header in its constructor. For other data it
	// throws an IOException after consuming bytes, so the raw case needs a fresh stream from a
	// second probe.
	gis = new GZIPInputStream((InputStream) locObj);
	setFileFormat(2);
      } catch (IOException e) { // maybe a raw one
	if ((locObj=probeFitsStream(streamWhere)) == null ) { 
	  return null; 
	}
	setFileFormat(1);
      } 
      if(fileFormatIdx==2) { 
	dis = new DataInputStream(gis); 
      } else { 
	dis = new DataInputStream((InputStream) locObj); 
        }
    } else if (locObj instanceof URLConnection) {
      theConn = (URLConnection)locObj;
      // can be [gzip+raw | fits/gzip]+raw
      try {
	gis = new GZIPInputStream(theConn.getInputStream());
	setFileFormat(2); 
      } catch (IOException e) {    // maybe a raw one
	if ((locObj=probeFitsStream(streamWhere)) == null ) {
	  return null;
	}
	theConn = (URLConnection)locObj;
	setFileFormat(1);
      } 

      if(fileFormatIdx==2) { 
	dis = new DataInputStream(gis); 
      } else { 
	try {
	  dis = new DataInputStream(theConn.getInputStream()); 
	} catch (IOException e) { 
	  System.err.println("FITSImage.openFitsStream: ERROR opening gzip inflater stream to " + url.getFile()); 
	  return null;
        }
      }
            
      // getContentLength gives -1 when the response has no length.
      prop.put("Content-length", Integer.toString(theConn.getContentLength()) );
      if (DEBUG) { System.out.println("FITSImage.openFitsStream: " + 
				      "Content-length=" + 
				      prop.get("Content-length").toString()); }

      // look for decompressed data-length
      totalBytes = theConn.getHeaderFieldInt("Decompressed-length", -1);
      if (DEBUG && (totalBytes<0) ) {
	System.out.println("FITSImage.openFitsStream: Cannot read parameter "
			   + "Decompressed-length.");
      }
      // A Decompressed-length response header gives the total in K for the status line. Example:
      // 3,000,000 bytes gives "2929". Without that header totalBytes stays -1 and the status shows
      // no total.
      if(totalBytes>0) { tbStr= String.valueOf(totalBytes>>10); }
      prop.put("Decompressed-length",
	     Integer.toString(totalBytes));

    } else {
      // not expected!
      System.err.println("FITSImage.openFitsStream: INTERNAL ERROR - "+
			 "parameter location is neither a String nor a URL.");
      return null;
    }

    return prop;
  }

    /**
     * Opens an input stream to a FITS file from a jar file or via an URL, 
     * and probe the MIME type. The returned Properties object contains 
     * the length (uncompressed if possible) of the stream if contained 
     * in the HTTP header; otherwise the associated value default to -1.
     * Return null if error found.
     */
  private Properties openFitsStream2(Object streamWhere) {

    // Used by loadImage and isHCompressed. The returned properties always hold Content-length,
    // Decompressed-length and Content-type, as -1, -1 and 2 unless a URL connection supplies
    // lengths. The method registers this object as listener of nis, so update() gets the stream's
    // byte count.
    Object locObj;
    Properties prop = new Properties();
    URLConnection theConn = null;

    // default value (set here because can be useful 
    // even after catch of IOException!)
    prop.put("Content-length", "-1");
    prop.put("Decompressed-length", "-1");
    prop.put("Content-type", Integer.toString(2) );

    if ( (locObj=probeFitsStream(streamWhere)) == null) { return null; }
    if (locObj instanceof InputStream) {

      // can be [gzip+raw | fits/gzip]+raw
      try {
	// GZIPInputStream reads and checks the gzip header in its constructor. A failure has already
	// consumed bytes, so the raw case probes again for a fresh stream.
	gis = new GZIPInputStream((InputStream) locObj);
	setFileFormat(2);
      } catch (IOException e) { // maybe a raw one
	if ((locObj=probeFitsStream(streamWhere)) == null ) { 
	  return null; 
	}
	setFileFormat(1);
      } 
      if(fileFormatIdx==2) { 
	nis = new NoisyBufferedInputStream(gis); 
      } else { 
	nis = new NoisyBufferedInputStream((InputStream) locObj); 
      }

    } else if (locObj instanceof URLConnection) {
      theConn = (URLConnection)locObj;
      // can be [gzip+raw | fits/gzip]+raw
      try {
	// A failed gzip probe has already read from this connection, so the raw case probes again and
	// opens a new connection.
	gis = new GZIPInputStream(theConn.getInputStream());
	setFileFormat(2); 
      } catch (IOException e) {    // maybe a raw one
	try { theConn.getInputStream().close(); } catch (IOException e2) {}
	if ((locObj=probeFitsStream(streamWhere)) == null ) {
	  return null;
	}
	theConn = (URLConnection)locObj;
	setFileFormat(1);
      } 

      if(fileFormatIdx==2) { 
	nis = new NoisyBufferedInputStream(gis); 
      } else { 
	try {
	  nis = new NoisyBufferedInputStream(theConn.getInputStream()); 
	} catch (IOException e) { 
	  System.err.println("FITSImage.openFitsStream2: ERROR opening " + 
	       "gzip inflater stream to " + 
	       url.getFile()); 
	  return null;
        }
      }

      prop.put("Content-length", Integer.toString(theConn.getContentLength()) );
      if (DEBUG) { System.out.println("FITSImage.openFitsStream2: " + 
				      "Content-length=" + 
				      prop.get("Content-length").toString()); }

      // look for length uncompressed
      totalBytes = theConn.getHeaderFieldInt("Decompressed-length", -1);
      // Without a Decompressed-length header totalBytes stays -1, and the status line shows no
      // total.
      if (DEBUG && (totalBytes<0) ) {
	System.out.println("FITSImage.openFitsStream2: Cannot read parameter "
			   + "Decompressed-length.");
      }
      if(totalBytes>0) { tbStr= String.valueOf(totalBytes>>10); }
      prop.put("Decompressed-length",
	     Integer.toString(totalBytes));

    } else {
      // not expected!
      System.err.println("FITSImage.openFitsStream2: INTERNAL ERROR - "+
			 "parameter location is neither a String nor a URL.");
      return null;
    }

    // status listener of the input stream
    nis.addListener(this);

    return prop;
  }

    /**
     * Skips 'skipCards' 80-character header lines in the stream.
     * @return the number of 80-character lines skipped.
     */
  private int skipHeaderCards(NoisyBufferedInputStream dis, int skipCards) {

    // A short stream only prints a warning; the return value tells how many cards were actually
    // skipped.
    int i = 0;
    byte record[] = new byte[80];

    if(dis !=null && skipCards>0) {
      try {
	while (i < skipCards) {
	  dis.readFully(record);
	  i++;
	} 
      } catch (EOFException e) {
	System.out.println("FITSImage.skipHeaderCards: WARNING - found " +
			   "EOF before 2880-byte FITS header boundary.");
      } catch (IOException e) {
	System.out.println("FITSImage.skipHeaderCards: WARNING - cannot " +
			   "skip to 2880-byte FITS header boundary.");
      }
    }
    return i;
  }

  /**
   * Reads the header and stores it.
   * @param stream the stream to be read.
   * @return the number of 80 byte cards read.
   */
  private int readHeader(NoisyBufferedInputStream stream) throws 
                                                     FITSException {

    int i = 0;
    boolean end = false;
    byte record[] = new byte[80];

    while(!end) {
      try {
	stream.readFully(record);
      } 
      catch (EOFException e) {
	throw new FITSException("unexpected EOF when reading FITS header from "+
				filename);
      }
      catch (IOException e) {
	throw new FITSException("reading FITS header from "+filename);
      }

      // The hibyte constructor with hibyte 0 maps each byte to the char of the same value 0..255,
      // without a charset.
      String rec = new String(record, 0,0,record.length);
      if(DEBUG) {
        System.out.println("FITSImage.readHeader: "+i+": "+rec);
      }
      // addField returns true on the END card, so the loop stops there, having read whole 80-byte
      // cards only.
      end = addField(hdulines, hdunames, rec);
      i++;
    }
    return i;
  }

  /**
   * Peeks in a InputStream to determine whether
   * it is an HCompressed input stream or not.
   * @return true if it is HCompressed; false otherwise.
   */
  private boolean isHCompressed(Object streamWhere) throws 
                                                    FITSException {
    Properties prop;
    boolean isIt=false;
    
    if(nis==null) return isIt;

    boolean isMarkSupported = nis.markSupported();
    if (DEBUG) { 
      System.out.println("FITSImage.isHCompressed: markSupported="+ isMarkSupported); }
    if(isMarkSupported) {
      // The mark lets reset() return to the end of the header if the probe reads bytes and then
      // fails. By the InputStream mark contract, reset may fail once more than 4100 bytes have
      // been read.
      nis.mark(4100);
    }
    
    // Constructing HCompressInputStream reads from nis. Either exception is taken to mean the data
    // is not H-compressed.
    try { his = new HCompressInputStream(nis); isIt=true;  }
    catch (BadMagicNumberException bm) {  
    }
    catch(IOException ioe) { 
    }

    if(!isIt) {
      if(isMarkSupported) { 
	try{ nis.reset(); } catch(IOException r) { 
	  System.err.println("FITSImage.isHCompressed: nis.reset() failed");
	  r.printStackTrace(); 
	}
      } else {
	// no mark possible: reopen the stream and read the header again
	if ( (prop = openFitsStream2(streamWhere)) == null) {
	  throw new FITSException("Cannot reopen FITS input data stream.");
	} else {
	  // The reopened stream starts at byte 0, so the count restarts and the header is read again
	  // to reach the same position.
	  setBytesRead(0);
	  readHeader(nis);
	}
      }
      try { if(his!=null) his.close(); } catch (IOException e) {} 
    }

    return isIt;
    
  } // end of isHCompressed

    /**
     * Reads the next header usefull for the handled types.
     * @param theProp  Properties containing the criteria as keyword-value pairs.
     * @return true if a next header was found against those criteria;
     * false otherwise.
     */
  protected boolean getNextHeader(Properties theProp, Vector lines, 
				  Hashtable names) throws FITSException {

    byte record[] = new byte[80];
    int nexte=1;
    String rec;
    String theField;
    int theIntVal;
    boolean theBoolVal;
    double theDoubleVal;
    String theStringVal;
    // theMoreBlock is never set false, so only a match or a read failure (FITSException) ends the
    // search.
    boolean theMoreBlock=true;
    boolean matches=false;


    // try to find a record matching theProp criteria
    while(theMoreBlock && !matches) {
      boolean xtension=false;
      int j=0;
      // Cards are scanned 80 bytes at a time until one begins with XTENSION. FITS units are
      // multiples of 2880 = 36×80 bytes, so each extension header starts on such a boundary, and
      // data units in between are passed over card by card.
      while(theMoreBlock && !xtension) {
	try {
	  nis.readFully(record);
	}
	catch (EOFException e) {
	  throw new FITSException("Cannot read 80-char block from FITS "+
				  filename);
	}
	catch (IOException e) {
	  throw new FITSException("Cannot read 80-char block from FITS "+
				  filename);
	}
	addCntAndSetStatus(record.length);
	if(!xtension) {
	  rec = new String(record, 0,0,80);
	  if( (rec.substring(0,8)).compareTo("XTENSION")==0 ) {
	    xtension=true;
	    // each extension is tested on its own cards only
	    lines.removeAllElements();
	    names.clear();
	    addField(lines, names, rec);
	  }
	}
	j++;
      }
      
      // read all header
      boolean end=false;
      int i=0;
      while(theMoreBlock && !end) { 
	try {
	  nis.readFully(record);
	} 
	catch (EOFException e) {
	  throw new FITSException("Cannot read FITS header from " +
				  filename);
	}
	catch (IOException e) {
	  throw new FITSException("Cannot read FITS header from " +
				  filename);
	}
	addCntAndSetStatus(record.length);
	if(!end) {
	  rec = new String(record, 0,0,80);
	  addField(lines, names, rec);
	  // Unlike addField, this END test needs the full 8-character keyword field.
	  end = (rec.substring(0,8)).compareTo("END     ")==0;
	}
	i++;
      }
      
      if(DEBUG) {
	System.out.println("FITSImage.getNextHeader: *** Extension Header "+
			   nexte+" ***");
	System.out.print(dumpAllFields(lines));
      }
      
      // test the header
      matches=true;
      // Every criterion must match, and each is compared by the class of its value. A missing
      // keyword counts as no match.
      Enumeration keys = theProp.keys();
      while(matches && keys.hasMoreElements()) {
	theField=new String((String)keys.nextElement());
	Object theObj=theProp.get(theField);
	if(theObj instanceof Boolean) {
	  theBoolVal = ((Boolean)theObj).booleanValue();
	  try{
	    matches = (getLogicalField(lines, names, theField)==theBoolVal);
	  } catch(FITSException fe) {
	    matches=false;
	  }
	} else if(theObj instanceof Integer) {
	  theIntVal = ((Integer)theObj).intValue();
	  try{
	    matches = getIntField(lines, names, theField)==theIntVal;
	  } catch(FITSException fe) {
	    matches=false;
	  }
	} else if(theObj instanceof Double) {
	  theDoubleVal = ((Double)theObj).doubleValue();
	  try{
	    matches = getRealField(lines, names, theField)==theDoubleVal;
	  } catch(FITSException fe) {
	    matches=false;
	  }
	} else {
	  theStringVal = (String)theObj;
	  try{
	    matches = (getStringField(lines, names, theField)).compareTo(theStringVal)==0;
	  } catch(FITSException fe) {
	    matches=false;
	  }
	}
      } 
      nexte++;
    }

    if( matches ) {
      if(DEBUG) { System.out.println("FITSImage.getNextHeader: "+
				     "Header of extension "+nexte+
				     " matches criteria."); }
    } else {
      // Without a match the cards collected are cleared, so callers get empty tables.
      lines.removeAllElements();
      names.clear();
      if(DEBUG) { System.out.println("FITSImage.getNextHeader: "+
				     "No header found matching criteria."); }
    }

    return matches;

  } /* end of getNextHeader */

  //------------------------------------------------
  // WCS Calculations (and translations)
  //------------------------------------------------
    
  /**
   * Translates a (x,y) coordinate in the image into R.A. and 
   * Dec in radians (gnomonic TAN projection).
   * @param x the x-coordinate in the image (run. number of pixels [0..w-1]).
   * @param y the y-coordinate in the image (run. number of pixels [0..h-1]).
   * @exception FITSException in case of calculation problem.
   * @return corresponding RA, Dec in radians.
   */
  public final FITSRADec xy2RADec(double x, double y) throws FITSException {

    double dtr=Math.PI/180.;
    double twopi=Math.PI*2.;

    double xx, yy, dx, dy;
    double xi, eta, xyr;
    double ra0, dec0, ra, dec;
    double coso, sino, cosdec0, sindec0;
    double denom;

    if(!isWcsOk()) {
      throw new FITSException("No WCS");
    }

    // pixel centre, taking the image flips into account
    xx= flipX ? (w - x + .5) : (x + .5);
    // With x=0 the line above gives 0.5, or 100.5 under flipX with w=100; y follows the same rule
    // with h.
    yy= flipY ? (h - y + .5) : (y + .5);
   
    // case of a plate solution
    if(plate_fit) {
      return plate_xy2RADec(xx, yy);
    }

    // offset by the reference pixels
    dx= xx - xrefpix;
    dy= yy - yrefpix;
    
    // scale using the CD matrix (rotmat=true) or 
    // the CDELT values (rotmat=false)
    if(rotmat) {
      // CD terms, CDELT and CROTA2 are taken in degrees and converted to radians with dtr.
      xi = dx*cd1_1+dy*cd1_2;
      eta = dx*cd2_1+dy*cd2_2;
    } else {
      xi = dx*xinc;
      eta = dy*yinc;

      // rotate about the reference points
      coso = Math.cos(rot*dtr);
      sino = Math.sin(rot*dtr);
      if(rot!=0.) {
        xyr = xi*coso-eta*sino;
        eta = eta*coso+xi*sino;
        xi = xyr;
      }
    }

    // reference point in radians; swap axes if CTYPE1 is DEC
    if (coorflip) {
      dec0 = xref * dtr;
      ra0 = yref * dtr;
      xyr = xi;
      xi = eta;
      eta = xyr;
    } else  {
      ra0 = xref * dtr;
      dec0 = yref * dtr;
    }

    // convert to radians
    xi = xi*dtr;
    eta = eta*dtr;

    cosdec0 = Math.cos(dec0);
    sindec0 = Math.sin(dec0);

    // Inverse gnomonic projection. Plane coordinates beyond the unit circle are rejected, and a
    // zero denominator would make the projection diverge.
    if(xi*xi+eta*eta > 1.) {
      throw new FITSException("sins out of range");
    }
    denom = cosdec0-eta*sindec0;
    if(denom == 0.) {
      throw new FITSException("dect out of range");
    }
    ra = ra0+Math.atan2(xi,denom);
    dec = Math.atan(Math.cos(ra-ra0)*(eta*cosdec0+sindec0)/denom);

    /* align ra to crval+-180 i.e. nearer to the reference */
    if( ra-ra0 > twopi/2. ) { ra=ra-twopi; }
    if( ra-ra0 < -twopi/2. ) { ra=ra+twopi; }
    // A negative result is moved up by 2π so RA is reported non-negative.
    if (ra<0.) ra=ra+twopi;
    
    return new FITSRADec(ra, dec);

  } // end of xy2RADec
    
  /**
   * Private method for converting from plate coordinates 
   * to RA and Dec.
   * @param xx x-coordinate in the image.
   * @param yy y-coordinate in the image.
   * @return RA, Dec (in radians).
   */
  private final FITSRADec plate_xy2RADec(double xx, double yy) {
      
    // 180·3600/π, the number of arcseconds in a radian.
    double radsec=206264.8062470964; // arcseconds per radian
    double twopi=6.28318530717959;

    double xc, yc, xm, ym, xm2, xm3, ym2, ym3, r2;
    double xi, eta;
    double ra_off, sinc, ra, dec;
    double xr, yr;

    // Adds the CNPIX offsets so the polynomial works in whole-plate pixel coordinates.
    xc = xx + x_p_oset - 1. + .5;
    yc = yy + y_p_oset - 1. + .5;

    // Offsets from the PPO3/PPO6 reference, in pixel position times pixel size divided by 1000.
    // The x offset runs opposite to the pixel axis.
    xm = (ppo[2] - xc * x_p_size) / 1000.;
    ym = (yc * y_p_size - ppo[5]) / 1000.;
   
    xm2 = xm * xm;
    ym2 = ym * ym;
    xm3 = xm * xm2;
    ym3 = ym * ym2;
    r2 = xm2 + ym2;
   
    // The 13 coefficients follow the order of AMDX1..AMDX13: x, y, constant, x², xy, y², r², x³,
    // x²y, xy², y³, x·r² and x·r⁴. For eta the roles of x and y swap.
    xi = amd_x[0]*xm + amd_x[1]*ym + amd_x[2] + 
         amd_x[3]*xm2 + amd_x[4]*xm*ym + amd_x[5]*ym2 +
         amd_x[6]*r2 + amd_x[7]*xm3 + amd_x[8]*xm2*ym +
         amd_x[9]*xm*ym2 + amd_x[10]*ym3 + amd_x[11]*xm*r2 +
         amd_x[12]*xm*r2*r2;

    eta = amd_y[0]*ym + amd_y[1]*xm + amd_y[2] + 
         amd_y[3]*ym2 + amd_y[4]*xm*ym + amd_y[5]*xm2 +
         amd_y[6]*r2 + amd_y[7]*ym3 + amd_y[8]*ym2*xm +
         amd_y[9]*ym*xm2 + amd_y[10]*xm3 + amd_y[11]*ym*r2 +
         amd_y[12]*ym*r2*r2;

    /* xi, eta are in arcseconds; convert to radians */
    xr = xi/radsec;
    yr = eta/radsec;

    /* compute new RA */
    sinc = Math.tan(p_dec);
    ra_off = Math.atan2(xr / Math.cos(p_dec), 1.0 - yr * sinc);
    ra = ra_off + p_ra;

    /* check the quadrant */
    if (ra < 0.) ra = ra + twopi;
    if (ra > Math.PI*2.) ra = ra - Math.PI*2.;
       
    /* compute the declination */
    dec = Math.atan(Math.cos(ra_off)/((1.0-yr*sinc)/(yr+sinc)));

    return new FITSRADec(ra, dec);

  } // end of plate_xy2RADec
    

  /* --------------- */
  /* Other Utilities */
  /* --------------- */
    
  /**
   * Returns the physical pixel of the image.
   * @param pos location (x,y) in image
   * @return text showing the flux value at the location pos.
   */
  public final String physPix(Point pos) {
    double val, flux, absFlux;
    String fluxStr, zeroStr;
    DecimalFormat intFormat = new DecimalFormat("#####0");
    DecimalFormat floatFormat = new DecimalFormat("#####0.00");

    val=getPixVal(pos.x, pos.y);
    if(Double.isNaN(val)) { return (" "+"NaN"); }
    flux=bzero+bscale*val;
    if (DEBUG) { System.out.println("FITSImage.physPix: flux=" + flux); }
    absFlux = Math.abs(flux);
    // Magnitudes from 0.01 up to 100000, and zero, use fixed notation, with integral values shown
    // without decimals. Others use scientific notation with 3 decimals, e.g. 123456 gives
    // 1.235e+5. The result is left-padded to at least 4 characters.
    if(((absFlux>=0.01) && (absFlux<100000.)) || (absFlux == 0)) {
      if(((int)absFlux)==absFlux) {
        fluxStr = new String(intFormat.format(flux));
      } else {
        fluxStr = new String(floatFormat.format(flux));
      }
    } else {
      fluxStr = new String(double2SciString(flux,3));
    }
    for(zeroStr=fluxStr; zeroStr.length()<4; zeroStr=" "+zeroStr);
    return zeroStr;
  }

  /**
   * Convert a pixel to an index in the array of colors.
   * @param pos location (x,y) in image
   * @return index corresponding to pos.
   */
  public int getColIdx(Point pos) {
    byte b = imgMap[pos.y*w+pos.x];
    // Bytes are signed, so -1 reads as color 255.
    if(b>=0) return b;
    return ( b+256 );
  }
  
  /**
   * Converts a double number in scientific notation.
   * @param val double value to be converted into scientific notation.
   * @param precis number of digits after the decimal point.
   * @return String showing the scientific notation of val.
   */
  public String double2SciString(double val, int precis) {
    String delim = "";
    double mant = val;
    String toE = "";
    int exp=(int)(Math.log(Math.abs(val))/Math.log(10.));
    // The int cast truncates toward zero, so the exponent of a value below 1 is lowered by one.
    // Example: 0.005 has log10 -2.3, which gives exp -3 and mantissa 5.0.
    if (exp < 0) exp--; // to take care of negativ to zero neighborhood
    if (exp > 0) toE = "+";

    // mantissa
    mant = val/Math.pow(10.,exp);
    // round the significant number of digits after the dot.
    if ((mant = round(mant, precis)) == 0.) exp = 1;

    // build the scientific number (as a String)
    String str = delim + mant + "e" + toE + exp;

    return str;
  }

  /**
   * Round a double number at a specified number of digits after the dot.
   * @param x double value to round.
   * @param fracDigs number of digit to remain after the decimal point.
   * @return the rounded double value parameter x.
   */
  public double round(double x, int fracDigs) {
    BigDecimal xBig;
    // BigDecimal rejects NaN and infinities with NumberFormatException, and those give 0.
    // Otherwise rounding is half-up at fracDigs places, e.g. 2.5 with 0 digits gives 3.
    try {
      xBig = new BigDecimal(x);
    } catch (NumberFormatException e) {
      return 0.;
    }
    
    try { 
      xBig = xBig.setScale(fracDigs, BigDecimal.ROUND_HALF_UP);
    } catch (ArithmeticException e) {
      return 0.;
    } catch (IllegalArgumentException e2) {
      return 0.;
    }
    
    return xBig.doubleValue();
  }
    
  //-----------------------------------------------
  // Access methods to the FITS header
  //-----------------------------------------------

  public int getIntField(String name) throws FITSException {
    return getIntField(hdrlines, hdrnames, name);
  }

  public int getIntField(Vector hdrlines, Hashtable hdrnames, String name) 
                       throws FITSException {
    // The fixed-format value field is card columns 11-30, the first 20 characters from getValue.
    String val = (getValue(hdrlines, hdrnames, name)).substring(0,20).trim();
    return (Integer.valueOf(val)).intValue();
  }

  public long getLongField(String name) throws FITSException {
    return getLongField(hdrlines, hdrnames, name);
  }
  
  public long getLongField(Vector hdrlines, Hashtable hdrnames, String name) 
                       throws FITSException {
    String val = (getValue(hdrlines, hdrnames, name)).substring(0,20).trim();
    return (Long.valueOf(val)).longValue();
  }

  public boolean getLogicalField(String name) throws FITSException {
    return getLogicalField(hdrlines, hdrnames, name);
   }

  public boolean getLogicalField(Vector hdrlines, Hashtable hdrnames, String name) 
                       throws FITSException {
    String val;
    val = getValue(hdrlines, hdrnames, name);
    // Index 19 of the value is card column 30, where a fixed-format logical holds T; any other
    // character counts as false.
    if((val.substring(19,20)).compareTo("T") == 0) {
       return true;
     }
    return false;
   }

  public double getRealField(String name) throws FITSException {
    return getRealField(hdrlines, hdrnames, name);
  }
  
  public double getRealField(Vector hdrlines, Hashtable hdrnames, String name) 
                       throws FITSException {
    String val = (getValue(hdrlines, hdrnames, name)).substring(0,20).trim();
    if (DEBUG) { System.out.println("FITSImage.getRealField: name ="+ name);
		 System.out.println("FITSImage.getRealField: value="+ 
				    (Double.valueOf(val)).doubleValue()); }

    return (Double.valueOf(val)).doubleValue();
  }

  public String getStringField(String name) throws FITSException {
    return getStringField(hdrlines, hdrnames, name);
  }
  
  public String getStringField(Vector hdrlines, Hashtable hdrnames, String name) 
                 throws FITSException {
    String str;
    int tick1,tick2;
    String val = getValue(hdrlines, hdrnames, name);

    // Example: a value starting 'SCI     ' gives tick1=0 and tick2=8, counted from after the first
    // quote, so characters 1..8 are taken and trimmed to SCI.
    tick1 = val.indexOf("\'");
    tick2 = (val.substring(tick1+1)).indexOf("\'");

    if(DEBUG) {
      System.out.println("FITSImage.getStringField: name ="+ name);
      System.out.println("FITSImage.getStringField: ftick="+ tick1);
      System.out.println("FITSImage.getStringField: ltick="+ tick2);
    }

    try {
      str = val.substring(tick1+1, tick2+1);
    } catch(StringIndexOutOfBoundsException sioobe) {
      str = val;
    }
    if (DEBUG) { System.out.println("FITSImage.getStringField: value="+ 
				    str.trim()); }

    return str.trim();
  }

  /**
   * Returns the header in use as a String object.
   * @return the FITS header as a String.
   */
  public final String dumpAllFields() {
    return dumpAllFields(hdrlines);    
  }
    
  /**
   * Returns all header information stored internally
   *  (e.g. main or extension FITS header).
   * @param hdrlines the FITS header fields as a Vector of 80-char strings.
   * @return the FITS header as a String.
   */
  public final String dumpAllFields(Vector hdrlines) {
    
    String card, out="";

    Enumeration cards = hdrlines.elements();
    
    while(cards.hasMoreElements()) {
      card = (String) cards.nextElement();
      out += card + "\n";
    }
    return out;
  }

  /**
   * Add a field to the FITS header in use (straight).
   * @param line header card (80-char String).
   */
  private final void addField(String line) {
    addField(hdrlines, hdrnames, line);
  }

    /**
     * Add a field to the  FITS header hdr.
     * @param line header card (80-char String).
     * @return true if END card found.
     */
  private final boolean addField(Vector hdrlines, Hashtable hdrnames, String line) {
    hdrlines.addElement(line);
    // Any card whose first three characters are END ends the header.
    if(line.startsWith("END")) { return true; }
    // Only cards with '=' in column 9 are indexed, under their first 8 characters trimmed. A
    // repeated keyword points to its last card. Other cards are kept in the line list only.
    if((line.substring(8,9)).compareTo("=") == 0) {
      hdrnames.put(line.substring(0,8).trim(), new Integer(hdrlines.size()-1));
    }
    return false;
  }

  /**
   * Reads a 80-char entry from the header.
   * @param name header keyword.
   * @exception FITSException if keyword not in the header 
   * @return 70 chars of the corresponding entry.
   */
  private final String getValue(String name) throws FITSException {
      return getValue(hdrlines, hdrnames, name);
    }

  /**
   * Reads a 80-char entry from the header.
   * @param hdrlines FITS header as a Vector of Strings. 
   * @param hdrnames hashtable of FITS header keywords and their corresponding index in the hdrlines vector.
   * @param name header keyword.
   * @exception FITSException if keyword not in the header hdrlines.
   * @return 70 chars of the corresponding entry.
   */
  private final String getValue(Vector hdrlines, Hashtable hdrnames, String name) throws FITSException {
    String val = null;
    Integer idx;

    idx = (Integer) hdrnames.get(name);
    if(idx==null) {
      throw new FITSException("No Field named "+name);
    }
    val = (String) hdrlines.elementAt(idx.intValue());

    // Card columns 11-80, after the keyword and the "= " indicator.
    return val.substring(10,80);
  }

  // receive notification from the NoisyStream
  public void update(NoisyStream source) {
    // getNumBytes is a running total, not an increment, so it replaces bytesRead.
    if (source != null) {
      int cnt = source.getNumBytes();
      if(DEBUG) { System.out.println("FITSImage.update: cnt=" + cnt); }
      setCntAndStatus(cnt);
    }
  }

  //  -------------------------------------------
  // All the Compressions and  File reading Stuff
  //  -------------------------------------------

  /**
   * Reads the H-compressed data row by row into the image array,
   * collecting the min. and max. on the fly.
   * @param pix the (int) array receiving the data for BITPIX=32
   * @param type  the type of the image (i.e. BYTE(1)...) 
   * @param flipX if true, the image is flipped in x
   * @param flipY if true, the image is flipped in y
   */

  private void hdecompress (int pix[], int type, boolean flipX, boolean flipY) 
                 throws FITSException {
    int i, j, c, l, a;
    byte junk[]=new byte[H_JUNK_SIZE];
    int pix_row[]=new int[w];

    if (DEBUG) { System.out.println("FITSImage.hdecompress:"); }

    status.setText("H-decompressing data ... ", Status.INFO);
    // his was instantiated after reading the header
    if (his == null) {
          throw new FITSException("HCompressInputStream is NOT initialized.");
    }

    for(i=0; i<h; i++) {

      // start of the row, considering flipY
      if(flipY) {
        l = w*(h-1-i);
      } else {
        l = w*i;
      }

      // Example: w=4 and h=3 with both flips write row 0 from index 11 down to index 8.
      a = 1;
      if(flipX) {
        // reverse indexing of the image array if flipX is true
        a = -1;
        l += w-1;
      }

      // read all pixel of the line
      try {
	c = his.readInt(pix_row);
      } catch (IOException e) {
	e.printStackTrace();
	throw new FITSException("Cannot read more than "+ 
				getBytesRead()+" bytes from FITS image.");
      }

      // the number of pixel should = pix_row length
      if (c != pix_row.length) { 
        // A row length other than w is only reported, and decoding goes on.
        System.out.println("FITSImage.hdecompress: WARNING - num. of "+
			   "integers read ("+c+") differs from "+
			   "image row length "+
			   "("+pix.length+")");
      }

      byte bval;
      short sval;
      int ival;

      // transfer the integers to the image, reversing as necessary
      switch(type) {
      // Each decoded int is narrowed to the image type; only types 1 to 3 are handled for
      // H-compressed data.
      case 1: 
        for(j=0; j<pix_row.length; j++) {
	  bval = (byte)pix_row[j];

	  // update min/max
	  if (bval < bPixValMin) {
	    bPixValMin = bval;
	  }
	  if(bval > bPixValMax) {
	    bPixValMax = bval;
	  } 

          bpix[l] = bval;
          l += a;
        }
        break;
      case 2:
        for(j=0; j<pix_row.length; j++) {
	  sval = (short)pix_row[j];

	  // update min/max
	  if (sval < sPixValMin) {
	    sPixValMin = sval;
	  }
	  if(sval > sPixValMax) {
	    sPixValMax = sval;
	  } 

          spix[l] = sval;
          l += a;
        }
        break;
      case 3:
        for(j=0; j<pix_row.length; j++) {
	  ival = pix_row[j];

	  // update min/max
	  if (ival < iPixValMin) {
	    iPixValMin = ival;
	  } else if(ival > iPixValMax) {
	    iPixValMax = ival;
	  } 

          pix[l] = ival;
          l += a;
        }
        break;
      default:
        System.err.println("FITSImage.hdecompress: ERROR - " + 
			   "BITPIX=("+ bitPerPix + ") is NOT supported "+
			   "for hcompressed data.");
	status.setText("BITPIX=("+ bitPerPix + ") is NOT "+
			   "supported for hcompressed data.", 
		       Status.ERROR, true);
	throw new FITSException("H-decompression failed.");
      }
    }

  } /* end of hdecompress */

    /**
     * Reads the raw data from the stream row by row into the image array,
     * collecting the min. and max. on the fly.
     */
  private final void readRaw() throws FITSException {

    int i, j, l;
    int a=1;
    boolean truncated = false;

    // Holds one row of w*bytePerPix bytes. The size check in loadImage keeps this product within
    // int range.
    byte [] readBuf = new byte[w*bytePerPix];

    byte bval;
    short sval;
    int ival;
    float fval;
    double dval;
    
    if (DEBUG) { System.out.println("FITSImage.readRaw:"); }

    // An EOF ends the loop after the current row. Pixels of later rows keep the zero they were
    // allocated with.
    for(i=0; i<h && !truncated; i++) {

      // in invert y, l counts down
      if(flipY) {
        l = w*(h-1-i);
      } else {
        l = w*i;
      }

      // also if flipX is true (reverse indexing of the image array)
      a = 1;
      // Row placement follows flipY and direction follows flipX, the same as in hdecompress.
      if(flipX) {
        a = -1;
        l += w-1;
      }

      try{
	nis.readFully(readBuf);
      } catch (EOFException e) {
	System.out.println("FITSImage.readRaw: got EOFException after "+
			   getBytesRead()+" bytes");
	System.out.println("FITSImage.readRaw: Image truncated.");
	truncated = true;

      } catch (IOException e) {
	throw new FITSException("Cannot read more than "+ getBytesRead()+
				" bytes from FITS image.");
      }

      addCntAndSetStatus(readBuf.length);

      // fill the pixel array and compute min./max. on the fly
      switch(pixType) {
      case 1:
        for (j=0; j<readBuf.length; ) {

	  // FITS 8-bit data is unsigned. Each byte u is stored as u-128 so it fits a signed byte: 0
	  // becomes -128, 1 becomes -127 and 255 becomes 127. getPixVal and the histogram add
	  // sign2unsign=128 back.
	  if(readBuf[j]>0) {
	    bval=(byte) (readBuf[j++]-128);
	  } else {
	    bval=(byte) (readBuf[j++]+128);
	  }

	  if (bval < bPixValMin)
	    bPixValMin = bval;
	  if(bval > bPixValMax)
	    bPixValMax = bval;

	  bpix[l]=bval;
	  l += a;
        }
        break;

      case 2:
        for (j=0; j<readBuf.length; ) {

	  // FITS values are big-endian, most significant byte first. The & 0xff stops each byte from
	  // being sign-extended before the shift.
	  sval = (short) ((((int)readBuf[j++]&0xff)<<8)| 
			  ((int)readBuf[j++]&0xff));

	  if (sval < sPixValMin) {
	    sPixValMin = sval;
	  }
	  if(sval > sPixValMax) {
	    sPixValMax = sval;
	  } 

	  spix[l]=sval;
	  l += a;
        }
        break;

      case 3:
        for (j=0; j<readBuf.length; ) {

          ival = (((int) readBuf[j++]&0xff) << 24)| 
	         (((int) readBuf[j++]&0xff) << 16)|
                 (((int) readBuf[j++]&0xff) << 8)| 
                  ((int) readBuf[j++]&0xff);

	  if (ival < iPixValMin)
	    iPixValMin = ival;
	  if(ival > iPixValMax)
	    iPixValMax = ival;
	  ipix[l]=ival;
	  l += a;
        }
        break;

      case 4:
        for (j=0; j<readBuf.length; ) {
          
	  // The four bytes form the IEEE single-precision bit pattern, most significant byte first.
	  fval = Float.intBitsToFloat(
                   (((int) readBuf[j++]&0xff) << 24)| 
                   (((int) readBuf[j++]&0xff) << 16)|
                   (((int) readBuf[j++]&0xff) << 8)| 
	         ((int) readBuf[j++]&0xff) );
	  if (fval < fPixValMin)
	    fPixValMin = fval;
	  if(fval > fPixValMax)
	    fPixValMax = fval;
	  fpix[l]=fval;
	  l += a;
        }
        break;

      case 5:
        for (j=0; j<readBuf.length; ) {
          
  	  dval = Double.longBitsToDouble
             (
              (((long) readBuf[j++]&0xff) << 56)|
              (((long) readBuf[j++]&0xff) << 48)|
              (((long) readBuf[j++]&0xff) << 40)|
              (((long) readBuf[j++]&0xff) << 32)|
              (((long) readBuf[j++]&0xff) << 24)|
              (((long) readBuf[j++]&0xff) << 16)|
              (((long) readBuf[j++]&0xff) << 8)|
              ((long) readBuf[j++]&0xff) );

	  if (dval < dPixValMin)
	    dPixValMin = dval;
	  if(dval > dPixValMax)
	    dPixValMax = dval;
	  dpix[l]=dval;
	  l += a;
        }
        break;
      }
    } // i<h
  }

    /**
     * Computes the color mapping and image dynamic range.
     * Used to convert the FITS pixel value into a pixel color.
     * @param type  the type of the image (i.e. BYTE(1)...) 
     * @return the array pix2byte containing the conversion or null.
     */
  private final byte[] computeColorMapping(int type) {

    switch (type) {
    case 1:

      // image stats:
      bDynRange = (bPixValMax-bPixValMin);
      // For 8 and 16 bits every value has its own histogram bin, so there is no shift and the mask
      // keeps all bits.
      histoShift=0;
      histoMask=-1;
      if(DEBUG) {
        System.out.println("FITSImage.computeColorMapping: "+"bPixValMin="+
			    bPixValMin);
        System.out.println("FITSImage.computeColorMapping: "+"bPixValMax="+
			    bPixValMax);
        System.out.println("FITSImage.computeColorMapping: "+"bDynRange ="+ 
			   bDynRange);
      }
        pix2byte=computePix2Byte(bPixValMin, bPixValMax, 0, 255);
      break;

    case 2:

      // image stats:
      sDynRange = (sPixValMax-sPixValMin);
      histoShift=0;
      histoMask=-1;
      if(DEBUG) {
        System.out.println("FITSImage.computeColorMapping: "+"sPixValMin="+
			    sPixValMin);
        System.out.println("FITSImage.computeColorMapping: "+"sPixValMax="+
			    sPixValMax);
        System.out.println("FITSImage.computeColorMapping: "+"sDynRange ="+ 
			   sDynRange);
      }
        pix2byte=computePix2Byte(sPixValMin, sPixValMax, 0, 255);
      break;

    case 3:

      // image stats:
      iDynRange = ((long)iPixValMax-(long)iPixValMin);
      // BITPIX 32 values are only shifted, by the shift chosen below, and then offset by the
      // shifted minimum; the mask keeps all bits.
      histoMask=-1;
      
      // A constant image gets shift bitPerPix-16, which is 16 for BITPIX=32, so only the top 16
      // bits are kept.
      if(iDynRange == 0) {
        histoShift=bitPerPix-16;
      } else {
        // histoShift is the bit count of the whole range per bin (65535 bins wide, as rounding the
        // minimum down can add one), so the shifted values fit in the 65536 bins. Example: a range
        // of 1,000,000 gives eqScaleFactor≈15.26, bloop=15 (4 bits) and histoShift=4; 1,000,000>>4
        // is 62500.
        eqScaleFactor = (float)(iDynRange)/(histo.length-1);
        
        if (eqScaleFactor <= 1.0) { 
          histoShift=0;
        } else {
          int bitCnt=0, bloop;
	  
          bloop=(int)(eqScaleFactor);
          while(bloop>0) {
            bloop>>=1;
            bitCnt++;
          }
          if (DEBUG) {
            System.out.println("FITSImage.computeColorMapping: "+
			       "bitCnt    ="+bitCnt);
          }
          histoShift=bitCnt;
        }
      }
      if(DEBUG) {
        System.out.println("FITSImage.computeColorMapping: "+"iPixValMin="+
 			    iPixValMin);
        System.out.println("FITSImage.computeColorMapping: "+"iPixValMax="+
			    iPixValMax);
        System.out.println("FITSImage.computeColorMapping: "+"iDynRange ="+ 
			   iDynRange);
      }
      // the histogram bins start at the shifted minimum
      histoOffs=-(iPixValMin>>histoShift);
      pix2byte=computePix2Byte(iPixValMin, iPixValMax, 0, 255);
      break;

    case 4:
      
      // image stats:
      fDynRange = (fPixValMax-fPixValMin);

      // Spreads [min, max] over bins 0..length-1. Example: min=-1, max=1 and 65536 bins give
      // histoScale=32767.5 and histoOffs=32767, so -1 falls in bin 0 and 1 in bin 65534, because
      // the int cast truncates toward zero.
      histoScale= (double)(histo.length-1)/fDynRange;
      histoOffs=-(int)(fPixValMin*histoScale);
      if(DEBUG) {
        System.out.println("FITSImage.computeColorMapping: "+"fPixValMin="+
		      fPixValMin);
        System.out.println("FITSImage.computeColorMapping: "+"fPixValMax="+
			    fPixValMax);
        System.out.println("FITSImage.computeColorMapping: "+"fDynRange ="+ 
			   fDynRange);
        System.out.println("FITSImage.computeColorMapping: "+"histoScale="+ 
			   histoScale);
        System.out.println("FITSImage.computeColorMapping: "+"histoOffs ="+ 
		      histoOffs);
      }
      pix2byte=computePix2Byte(fPixValMin, fPixValMax, 0, 255);
      break;
      
    case 5:
      
      // image stats:
      dDynRange = (dPixValMax-dPixValMin);
      // Same scaling as for BITPIX=-32, using the double statistics.
      histoScale=( (histo.length-1)/dDynRange );
      histoOffs=-(int)(dPixValMin*histoScale);
      if(DEBUG) {
        System.out.println("FITSImage.computeColorMapping: "+"dPixValMin="+
		      fPixValMin);
        System.out.println("FITSImage.computeColorMapping: "+"dPixValMax="+
			    fPixValMax);
        System.out.println("FITSImage.computeColorMapping: "+"dDynRange ="+ 
			   fDynRange);
        System.out.println("FITSImage.computeColorMapping: "+"histoScale="+ 
			   histoScale);
        System.out.println("FITSImage.computeColorMapping: "+"histoOffs ="+ 
		      histoOffs);
      }
      pix2byte=computePix2Byte(dPixValMin, dPixValMax, 0, 255);
      break;
    default: 
      histoShift=0;
      histoMask=0;
      break;
    }

    if(DEBUG) {
      System.out.println("FITSImage.computeColorMapping: "+"histoShift="+ 
			 histoShift);
      System.out.println("FITSImage.computeColorMapping: "+"histoMask ="+ 
			 histoMask);
    }

    return pix2byte;
  }

    /**
     *  Checks for the presence of the WCS information 
     *  (plate solution, or CRVAL/CRPIX with CDELT/CROTA2 or a CD matrix).
     *
     *  @return if a WCS was found.
     */
  private final boolean setupWCS() {
    boolean wcsok = false; // WCS ?

    if(plateWCS()) {
      plate_fit=true;
      return true;
    }
    
    plate_fit=false;
    try {
      xref = getRealField("CRVAL1");
      yref = getRealField("CRVAL2");
      xrefpix = getRealField("CRPIX1");
      yrefpix = getRealField("CRPIX2");
    } catch(FITSException e) {
      return wcsok;
    }
    
    // CDELT1, CDELT2 and CROTA2 must all be present for the CDELT form. If any is missing the CD
    // matrix is tried instead, and with neither form there is no WCS.
    try {
      xinc = getRealField("CDELT1");
      yinc = getRealField("CDELT2");
      rot = getRealField("CROTA2");
      rotmat = false;
    } catch(FITSException fe) {
      try {
	cd1_1 = getRealField("CD1_1");
	cd1_2 = getRealField("CD1_2");
	cd2_1 = getRealField("CD2_1");
	cd2_2 = getRealField("CD2_2");
	rotmat = true;
      } catch(FITSException fe2) {
	return wcsok;
      }
    }
    try {
      String ctype1 = getStringField("CTYPE1");
      coorflip = false;
      // Only the TAN projection is accepted. DEC--TAN as CTYPE1 means the axes are swapped
      // (coorflip).
      if(ctype1.compareTo("DEC--TAN")==0) {
	coorflip = true;
      } else if(ctype1.compareTo("RA---TAN")!=0) {
	throw new FITSException("Unsupported CTYPE1: "+ctype1);
      }
    } catch(FITSException e) {
      return wcsok;
    }

    // WCS tested
    return true;

  } // end of setupWCS

  /**
   * Gives whether the WCS was found.
   * @return 'true' if a WCS was found, otherwise 'false'.
   */
  public boolean isWcsOk() {
    return wcsok;
  }
  private void setWcsOk(boolean ok) {
    wcsok=ok;
  }

    /**
     * Look for plate solution information (in the header).
     */
  private final boolean plateWCS() {

    double dtr=Math.PI/180.;

    // Every plate keyword must be present. One missing makes this method return false, and
    // setupWCS then falls back to CRVAL/CRPIX.
    try {
      p_ra = getRealField("PLTRAH") + getRealField("PLTRAM")/60. +
	getRealField("PLTRAS")/3600.;
      // π/12 radians per hour of RA; for example, 6h 0m 0s gives π/2.
      p_ra *= 0.2617993877991494; // hours to radians

      p_dec = getRealField("PLTDECD") + getRealField("PLTDECM")/60. +
	getRealField("PLTDECS")/3600.;
      p_dec *= dtr; // degrees to radians

      // Any value other than "+" makes the declination negative.
      double dec_sign = 
	(getStringField("PLTDECSN")).compareTo("+")==0 ? 1. : -1.;
      p_dec = dec_sign*p_dec;
      
      x_p_size = getRealField("XPIXELSZ");
      y_p_size = getRealField("YPIXELSZ");
      x_p_oset = getRealField("CNPIX1");
      y_p_oset = getRealField("CNPIX2");
      ppo = new double[6];
      for(int i=1; i<=6; i++) {
        String name = "PPO"+i;
        ppo[i-1] = getRealField(name);
      }
      amd_x = new double[13];
      for(int i=1; i<=13; i++) {
        String name = "AMDX"+i;
        amd_x[i-1] = getRealField(name);
      }
      amd_y = new double[13];
      for(int i=1; i<=13; i++) {
        String name = "AMDY"+i;
        amd_y[i-1] = getRealField(name);
      }
    } catch(FITSException e) {
      return false;
    }
    return true;

  } // end of plateWCS

  /**
   * Computes the statistics regarding the image pixel values of the HDU
   * and turns the histogram into a histogram-equalized mapping
   * from histogram index to color index [0..255].
   */
  private void computeImageStats(int type) throws FITSException {

    double mean, sd;
    double sum, sum2;
    int posY, posX, steps=1, count;
    int histoCnt, histoIdx=0;
    int maxValTheo, maxVal, ncol, pos;
    float val;
    double valD;
  
    if (DEBUG) { System.out.println("FITSImage.computeImageStats:"); }

    // reset values
    sum=0;
    sum2=0;
    count=0;
    steps=1;

    // reset histogram
    for(pos=0; pos<histo.length; pos++) histo[pos]=0;

    // Loop through the image computing the histogram and the
    // mean and SD of the pixel value distribution
    switch (type) {

    case 1:

      sum=0;
      sum2=0;
      for(posY=0, pos=0; posY<h; posY+=steps) {
        for(posX=0, pos=posY*w; posX<w; posX+=steps, pos++) {
	  valD = bpix[pos];
	  sum += valD;
          sum2 += valD*valD;
	  count++;
	  histoIdx = bpix[pos]+(int)sign2unsign;
	  try {
	    histo[histoIdx]++;
	  } catch(ArrayIndexOutOfBoundsException e) {
	    System.err.println("FITSImage.computeImageStats: "+
			       "INTERNAL ERROR - Overflow in Array for "+
			       "Histogram!");
	    System.out.println("FITSImage.computeImageStats: "+
			       "posX ="+posX);
	    System.out.println("FITSImage.computeImageStats: "+
			       "posY ="+posY);
	    System.out.println("FITSImage.computeImageStats: "+
			       "bpix[pixIdx]="+bpix[pos]);
	    System.out.println("FITSImage.computeImageStats: "+
			       "histoIdx="+histoIdx);
	    throw new FITSException("INTERNAL ERROR - Overflow in Array "+
				      "for Histogram!");
	  }
        }
      }
      break;

    case 2:
      
      sum=0;
      sum2=0;
      for(posY=0, pos=0; posY<h; posY+=steps) {
        for(posX=0, pos=posY*w; posX<w; posX+=steps, pos++) {
	  valD = spix[pos]; // -32768,..,32767
	  sum += valD;
          sum2 += valD*valD;
	  count++;
	  histoIdx = spix[pos]+(int)sign2unsign;
	  try {
	    histo[histoIdx]++;
	  } catch(ArrayIndexOutOfBoundsException e) {
	    System.err.println("FITSImage.computeImageStats: "+
			       "INTERNAL ERROR - Overflow in Array for "+
			       "Histogram!");
	    System.out.println("FITSImage.computeImageStats: "+
			       "posX ="+posX);
	    System.out.println("FITSImage.computeImageStats: "+
			       "posY ="+posY);
	    System.out.println("FITSImage.computeImageStats: "+
			       "spix[pixIdx]="+spix[pos]);
	    System.out.println("FITSImage.computeImageStats: "+
			       "histoIdx="+histoIdx);
	    throw new FITSException("INTERNAL ERROR - Overflow in Array "+
				      "for Histogram!");
	  }
        }
      }
      break;

    case 3:
      
      sum=0;
      sum2=0;
      for(posY=0, pos=0; posY<h; posY+=steps) {
        for(posX=0, pos=posY*w; posX<w; posX+=steps, pos++) {
	  valD = ipix[pos];
	  sum += valD;
          sum2 += valD*valD;
	  count++;
	  
	  // adjust Min and Max
	  if(ipix[pos]<iPixValMin) {
	    iPixValMin=ipix[pos];
	  }
	  if(ipix[pos]>iPixValMax) {
	    iPixValMax=ipix[pos];
	  }
	  
	  // compress the histogram range using histoShift and histoOffs
	  try{
	    // Values are shifted down by histoShift and offset by histoOffs, so the minimum goes to
	    // bin 0 and the maximum to at most 65535. Example with histoShift 1 and minimum -3: -3
	    // goes to bin 0 (-3>>1 is -2) and 100950 to bin 50477.
	    histoIdx = (ipix[pos]>>histoShift)+histoOffs;
	    histo[histoIdx]++;
	  } catch(ArrayIndexOutOfBoundsException e) {
	    System.err.println("FITSImage.computeImageStats: "+
			       "INTERNAL ERROR - Overflow in Array for "+
			       "Histogram!");
	    System.out.println("FITSImage.computeImageStats: "+
			       "posX ="+posX);
	    System.out.println("FITSImage.computeImageStats: "+
			       "posY ="+posY);
	    System.out.println("FITSImage.computeImageStats: "+
			       "ipix[pixIdx]="+ipix[pos]);
	    System.out.println("FITSImage.computeImageStats: "+
			       "histoIdx="+histoIdx);
	    throw new FITSException("INTERNAL ERROR - Overflow in Array "+
				      "for Histogram!");
	  }
        }
      }
      break;

    case 4:

      sum=0;
      sum2=0;
      for(posY=0, pos=0; posY<h; posY+=steps) {
        for(posX=0, pos=posY*w; posX<w; posX+=steps, pos++) {
	  val = fpix[pos];
	  if(Float.isNaN(val)) {
	    continue;
	  }
	  valD = val;
	  sum += valD;
          sum2 += valD*valD;
	  count++;
	  histoIdx = (int)(val*histoScale)+histoOffs;
	  try{
	    histo[histoIdx]++;
	  } catch(ArrayIndexOutOfBoundsException e) {
	    System.err.println("FITSImage.computeImageStats: "+
			       "INTERNAL ERROR - Overflow in Array for "+
			       "Histogram!");
	    System.out.println("FITSImage.computeImageStats: "+
			       "posX ="+posX);
	    System.out.println("FITSImage.computeImageStats: "+
			       "posY ="+posY);
	    System.out.println("FITSImage.computeImageStats: "+
			       "fpix[pixIdx]="+fpix[pos]);
	    System.out.println("FITSImage.computeImageStats: "+
			       "histoIdx="+histoIdx);
	    throw new FITSException("INTERNAL ERROR - Overflow in Array "+
				      "for Histogram!");
	  }
        }
      }
      break;

    case 5:
      
      sum=0;
      sum2=0;
      for(posY=0, pos=0; posY<h; posY+=steps) {
        for(posX=0, pos=posY*w; posX<w; posX+=steps, pos++) {
	  if(Double.isNaN(dpix[pos])) {
	    continue;
	  }
	  sum += dpix[pos];
          sum2 += dpix[pos]*dpix[pos];
	  count++;
	  histoIdx = (int)(dpix[pos]*histoScale)+histoOffs;
	  try{
	    histo[histoIdx]++;
	  } catch(ArrayIndexOutOfBoundsException e) {
	    System.err.println("FITSImage.computeImageStats: "+
			       "INTERNAL ERROR - Overflow in Array for "+
			       "Histogram!");
	    System.out.println("FITSImage.computeImageStats: "+
			       "posX ="+posX);
	    System.out.println("FITSImage.computeImageStats: "+
			       "posY ="+posY);
	    System.out.println("FITSImage.computeImageStats: "+
			       "dpix[pixIdx]="+dpix[pos]);
	    System.out.println("FITSImage.computeImageStats: "+
			       "histoIdx="+histoIdx);
	    throw new FITSException("INTERNAL ERROR - Overflow in Array "+
				      "for Histogram!");
	  }
        }
      }
      break;
    }

    // Sample standard deviation with divisor count-1. NaN pixels of BITPIX -32 and -64 are not
    // counted.
    mean = sum/count;
    sd = Math.sqrt( (sum2-(sum*sum)/count)/(count-1));
    if (DEBUG) {
      System.out.println("FITSImage.computeImageStats: "+"mean="+mean);
      System.out.println("FITSImage.computeImageStats: "+"sd="+sd);
    }

    // Split the histogram into color slots of about count/256 pixels;
    // a bin holding more than two slots gets a color of its own.
    maxValTheo=count/256;
    maxVal=maxValTheo;
    ncol=0;
    // Equalization: each color slot should hold about count/256 pixels (maxVal=100 for 25,600
    // counted pixels). A bin holding more than twice that takes a color of its own; a new color is
    // started unless nothing has been counted yet. It leaves histoCnt full, so the next bin starts
    // another color. Smaller bins accumulate until the slot is full. After this loop histo holds
    // color numbers, not counts.
    for(histoCnt=0, posX=0; posX<histo.length; posX++) {
      if(histo[posX]>2*maxVal) {
        if((histoCnt!=0) || (ncol!=0)) {
	  ncol++;
        }
        histoCnt=maxVal;
      } else {
        histoCnt+=histo[posX];
	if(histoCnt>=maxVal) {
	  histoCnt=0;
	  ncol++;
        }
      }
      histo[posX] = ncol;
    }
    // Rescales the color numbers to 0..255, so the last slot, ncol, maps to 255. Example: with
    // ncol=510, slot 255 maps to 127.
    for(posX=0; posX<histo.length; posX++) {
      histo[posX]=histo[posX]*255/ncol;
     }

    return;
  } // end of computeImageStats

  /**
   *  Computes the pixel value to byte conversion array. 
   *
   *  @param min   minumum of the pixel range to be converted.
   *  @param max   maximum of the pixel range to be converted.
   *  @param min_c minimum of the color index range to be converted.
   *  @param max_c maximum of the color index range to be converted.
   *  @return data conversion 
   */
  private byte[] computePix2Byte(int min, int max, int min_c, int max_c) {
    byte cm[];
    int i, j;
    float scale=1f;
    float scaleC;
    float minRangeC;
    long dataRange;
    int maxIn=0;
    int nColors, nEntries;
    int minIn;
    int pix;

    // number cols. used
    nColors = (max_c - min_c);
    // nColors is max_c-min_c, which is 255 for every caller here.
    if(nColors<0 || nColors>256) {
      System.err.println("FITSImage.computePix2Byte: "+
			 "ERROR - num. of colors out of valid range "+
			 "[0..255], num.="+nColors);
      return null;
    }

    // take care of spurious data
    if ((dataRange = (long)max - (long)min) < 0) {
      System.out.println("FITSImage.computePix2Byte: "+
			 "WARNING - negative pixel range => swapping "+
			 "min. and max.");
      int temp = min;
      min = max;
      max = temp;
      dataRange = -dataRange;
    }
    
    // take care of representation
    if ( (dataRange+1) <= 65536 ) {

      // with one entry for each pixel value (if range is small)
      nEntries = (int)dataRange+1;
      mapOffs=-(min>>histoShift);

    } else {
      // reduce the pixel range with histoShift and histoMask
      if (min >=0) {
	minIn   = min>>histoShift & histoMask;
      } else {
	minIn   = ~(~min>>histoShift & histoMask);
      }
      mapOffs = -minIn;
      if (max >=0) {
	maxIn   = max>>histoShift & histoMask;
      } else {
	maxIn   = ~(~max>>histoShift & histoMask);
      }
      // Wider ranges are reduced with histoShift, like the histogram, and histoMask, and capped at
      // 65536 entries.
      nEntries = Math.min( (maxIn+mapOffs+1), 65536 ); 

      // scaling factor
      scale = dataRange/((float)nEntries);
    }
    
    scaleC = (float)(nColors)/(float)dataRange;
    if(DEBUG) {
      System.out.println("FITSImage.computePix2Byte: scale="+scaleC);
    }
    try {
      cm = new byte[nEntries];
    }catch(OutOfMemoryError e) {
      printNotEnoughMemoryMessage(nEntries>>4);
      return null;
    }

    // Mapping:

    if(scale==1) {
      // When the range needs at most 65536 entries, there is one per value, indexed by value-min
      // in create8BitArray. Example: BITPIX 16 with min -100 and max 155 gives 256 entries,
      // scaleC=1 and entry i holding color i.
      for(i=0; i<cm.length; i++) {
        cm[i] = (byte)(i*scaleC);
      }
      return cm;
    }
    // As in the double version, the ±128 in the loop cancels against the +128 here, so each entry
    // is (pix-min)*scaleC truncated to a byte.
    minRangeC = ( (float)min*scaleC)+ 128f; 
    pix=min;
    if(DEBUG) {
      System.out.println("FITSImage.computePix2Byte: mapOffs="+mapOffs);
      System.out.println("FITSImage.computePix2Byte: colOffs="+minRangeC);
      System.out.println("FITSImage.computePix2Byte: idxMax ="+maxIn);
      System.out.println("FITSImage.computePix2Byte: mapSize="+nEntries);
    }
    for(j=0; (j<cm.length) && (pix<=max); 
        j++, pix=min+(int)(j*scale) ) {
      if(pix>=0) {
        cm[j] = (byte)(pix*scaleC-minRangeC-128f);
      } else { // negative 
        cm[j] = (byte)(pix*scaleC-minRangeC+128);
      }
    }

    return cm;
  }

  /**
   *  Computes the pixel value to byte conversion array. 
   *
   *  @param min   minumum of the pixel range to be converted.
   *  @param max   maximum of the pixel range to be converted.
   *  @param min_c minimum of the color index range to be converted.
   *  @param max_c maximum of the color index range to be converted.
   *  @return data conversion 
   */
  private byte[] computePix2Byte(double min,double max,int min_c,int max_c) {
    byte cm[];
    int i;
    double scaled;
    double step;
    double dataRange;
    int nColors, nEntries;
    int maxIn;
    double pixD;

    // number cols. used
    nColors = (max_c - min_c);
    if(nColors<0 || nColors>256) {
      System.err.println("FITSImage.computePix2Byte: "+
			 "ERROR - num. of colors out of valid range "+
			 "[0..255], num.="+nColors);
      return null;
    }

    // take care of spurious data
    if ((dataRange = max - min) < 0) {
      System.out.println("FITSImage.computePix2Byte: "+
			 "WARNING - negative pixel range => swapping "+
			 "min. and max.");
      double temp = min;
      min = max;
      max = temp;
      dataRange = -dataRange;
    }
    
    // color scale
    scaled = nColors/dataRange;
    if(DEBUG) {
      System.out.println("FITSImage.computePix2Byte: scale="+scaled);
    }

    // map indices follow the histogram scaling
    mapOffs   = -(int)(min*histoScale);
    maxIn    = (int)(max*histoScale);
    nEntries = maxIn+mapOffs+1;

    // pixel value step between two map entries
    step = dataRange/nEntries;

    // The ±128 in the loop cancels against the +128 here. Both branches store (pixD-min)*scaled
    // cast to a byte, and the nonnegative branch is 256 lower, which the byte cast removes.
    // Example: min=-1, max=1 and 255 colors give scaled=127.5; pixD=-1 stores 0 and pixD=1 stores
    // 255-256=-1, which getColIdx reads back as 255.
    double minRangeCD = min*scaled+128.; 
    try {
      cm = new byte[nEntries];
    }catch(OutOfMemoryError e) {
      printNotEnoughMemoryMessage(nEntries>>4);
      return null;
    }

    if(DEBUG) {
      System.out.println("FITSImage.computePix2Byte: mapOffs="+mapOffs);
      System.out.println("FITSImage.computePix2Byte: colOffs="+minRangeCD);
      System.out.println("FITSImage.computePix2Byte: idxMax ="+maxIn);
      System.out.println("FITSImage.computePix2Byte: mapSize="+nEntries);
    }
      
    // Mapping:
    for(i=0, pixD=min; (i<cm.length) && (pixD<=max); 
        i++, pixD=min+i*step ) {
      if(pixD>=0) {
        cm[i] = (byte)(pixD*scaled-minRangeCD-128.);
      } else { // negative 
        cm[i] = (byte)(pixD*scaled-minRangeCD+128);
      }
    }

    return cm;

  }

  /**
   * Fetches an image pixel for a 2D coordinate.
   *
   * @param x coordinate in X axis of the 2D array
   * @param y coordinate in Y axis of the 2D array
   * @return the pixel value
   */
  private double getPixVal(int x, int y) {
    return getPixVal(y*w+x);
  }
    /**
     * Fetches an image pixel for an index.
     * @param pos the natural index of a pixel, where pixel (0,0) starts at index 0.
     */
  private double getPixVal(int pos) {
    switch (pixType) {
    case 1:
      return ((double)(bpix[pos]+sign2unsign));
    case 2:
      return ((double)(spix[pos]));
    case 3:
      return ((double)(ipix[pos]));
    case 4: 
      if (Float.isNaN(fpix[pos])) { return Double.NaN; }
      return ((double)(fpix[pos]));
    case 5: 
      return (dpix[pos]);
    default:
      return 0;
    }
  }

    /**
     * Creates a array of 8-bit values
     * converting each pixel value in a color value (index)
     * @param useHisto if true 8-bit values from the value->histogram transformation
     */
  public void create8BitArray(boolean useHisto) throws FITSException {

    int byteIdx=0, pixCnt=w*h;
    int pixVal=-1; // pixel value
    int col=-1;  // color (index) value

    // Without a histogram, as before loadImage has set one up, no map is built.
    if(histo== null) {
      return;
    }
    
    try {
      imgMap = new byte[pixCnt];
    } catch (OutOfMemoryError e) {
      printNotEnoughMemoryMessage(pixCnt>>10);
      throw new FITSException("Not enough memory.");
    }

    if(!useHisto) {
      switch (pixType) {
      case 1:
	try{
	  for(byteIdx=0; byteIdx<pixCnt; byteIdx++) {
	    // pix2byte is indexed by the value minus the minimum found while reading.
	    imgMap[byteIdx]=pix2byte[(bpix[byteIdx]-bPixValMin)];
	  }
	} catch(ArrayIndexOutOfBoundsException aibe) { 
	  System.out.println("FITSImage.create8BitArray: "+
	  		   "byteIdx="+byteIdx);
	  System.out.println("FITSImage.create8BitArray: "+
	  		     "pixCnt="+pixCnt);
	  System.out.println("FITSImage.create8BitArray: "+
            		     "bPixValMin="+bPixValMin);
	  System.out.println("FITSImage.create8BitArray: "+
            		     "pix2byte.length="+pix2byte.length);
	  System.out.println("FITSImage.create8BitArray: "+
            		     "imgMap.length="+imgMap.length);
	  System.out.println("FITSImage.create8BitArray: "+
            		     "bpix[byteIdx]="+bpix[byteIdx]);
	  System.out.println("FITSImage.create8BitArray: "+
            		     "bpix[byteIdx] - bPixValMin="+(bpix[byteIdx]-bPixValMin));
	} break;
      case 2:
        for(byteIdx=0; byteIdx<pixCnt; byteIdx++) {
	  imgMap[byteIdx]=pix2byte[((int)spix[byteIdx]-sPixValMin)];
	}
	break;
      case 3:
        for(byteIdx=0; byteIdx<pixCnt; byteIdx++) {
	  if(ipix[byteIdx]>=0) {
	    pixVal = (ipix[byteIdx]>>histoShift & histoMask) + mapOffs;
          } else {
	    pixVal = ~(~(ipix[byteIdx])>>histoShift & histoMask) + mapOffs;
          }
          imgMap[byteIdx] = pix2byte[pixVal];
        }
	break;
      case 4: 
        for(byteIdx=0; byteIdx<pixCnt; byteIdx++) {
	  if( Float.isNaN(fpix[byteIdx]) ) {
	    // NaN pixels get NaN_BYTE, color index 0.
	    imgMap[byteIdx] = NaN_BYTE;
	  } else {
	    pixVal = (int)((fpix[byteIdx]*histoScale))+mapOffs;
	    imgMap[byteIdx] = pix2byte[pixVal];
          }
	}
	break;
      case 5: 
        for(byteIdx=0; byteIdx<pixCnt; byteIdx++) {
	  if( Double.isNaN(dpix[byteIdx]) ) {
	    imgMap[byteIdx] = NaN_BYTE;
	  } else {
	    pixVal = (int)((dpix[byteIdx]*histoScale))+mapOffs;
	    imgMap[byteIdx] = pix2byte[pixVal];
          }
	}
        break;
      }
    } else { // the histogram of the whole image array
      switch (pixType) {
      case 1:
        for(byteIdx=0; byteIdx<pixCnt; byteIdx++) {
	  // Uses the same bin index as computeImageStats, whose histo now holds color indices.
	  pixVal = ((int)bpix[byteIdx]+(int)sign2unsign);
          col = (byte)(histo[pixVal]);
          imgMap[byteIdx] = (byte) col;
        }
	break;
      case 2:
        for(byteIdx=0; byteIdx<pixCnt; byteIdx++) {
	  pixVal = ((int)spix[byteIdx]+(int)sign2unsign);
          col = (byte)(histo[pixVal]);
          imgMap[byteIdx] = (byte) col;
        }
	break;
      case 3:
        for(byteIdx=0; byteIdx<pixCnt; byteIdx++) {
	  pixVal = (ipix[byteIdx]>>histoShift)+histoOffs;
          col = (byte)(histo[pixVal]);
          imgMap[byteIdx] = (byte) col;
        }
	break;
      case 4: 
        for(byteIdx=0; byteIdx<pixCnt; byteIdx++) {
	if( Float.isNaN(fpix[byteIdx]) ) {
	  imgMap[byteIdx] = NaN_BYTE;
	} else {
	  // Uses the same binning as computeImageStats, (int)(v*histoScale)+histoOffs.
	  pixVal = (int)((fpix[byteIdx]*histoScale))+histoOffs;
	  imgMap[byteIdx] = (byte) histo[pixVal];
	}
	}
	break;
      case 5: 
        for(byteIdx=0; byteIdx<pixCnt; byteIdx++) {
	if( Double.isNaN(dpix[byteIdx]) ) {
	  imgMap[byteIdx] = NaN_BYTE;
	} else {
	  pixVal = (int)((dpix[byteIdx]*histoScale))+histoOffs;
	  imgMap[byteIdx] = (byte) histo[pixVal];
	}
	}
	break;
      }
    }
  } // end of create8BitArray

    /**
     * Sets the color model used for the image.
     * @param cm the color model.
     */
  public void setColorModel(SerIndexColorModel cm) {
    this.cm = cm;
  }
    
  protected int getBytesRead() { return bytesRead; }

  private void setBytesRead(int cnt) {
    bytesRead = cnt;
  }

    /**
     * Refreshes come every 20000 bytes in the application and every 2000 otherwise.
     */
    private int computeByteThres() { return ( JIPA.isApplication ? BASE_THRES:2000); }

    /**
    * Updates the byte counter and the status line
    * if the byte counter jumped over the threshold since the last update,
    * or if the end of the data (when known) is reached.
    * @param cnt number of bytes read so far.
    */
  public void setCntAndStatus(int cnt) {
    String pStr="";

    setBytesRead(cnt);
    int diffCnt=cnt-byteCnt;

    // Refreshes when at least byteThres bytes have arrived since the last refresh. With a known
    // total it also refreshes when fewer bytes remain than that step. Example: byteCnt 0, cnt
    // 20480 and total 3,000,000 on a gzip stream show "/ Read and uncompressed 20 of 2929 K".
    if((diffCnt>=byteThres) ||
       (totalBytes>-1 && (totalBytes-cnt)<diffCnt)) {
      byteCnt = cnt;
      // The sign alternates between / and \ on each refresh, so progress shows even when the
      // number of K stays the same.
      if (even) {
        sign = EVEN_SIGN;
      } else {
        sign = ODD_SIGN;
      }
      even = !even;
      pStr = sign + fileFormatText + (byteCnt>>10);
      if(tbStr.compareTo(TBD)!=0) {
        pStr += " of " + tbStr;
      }
      pStr += " K";
      if (DEBUG) { System.out.println("FITSImage.setCntAndStatus: "+pStr); }

      status.setText(pStr, Status.INFO);
    }
  }

  /**
   * For bytes read without a listener callback, such as extension cards and raw rows. The count is
   * added to the current total.
   */
  public void addCntAndSetStatus(int cnt) {
    setCntAndStatus(bytesRead+cnt);
  }
  
  public void setFileFormat(int idx) {
    fileFormatIdx = idx;
    setFileFormatText(idx);
  }

  private void setFileFormatText(int format) {
    switch(format) {
    case 1: // raw
    case 3: // hcompressed
      fileFormatText = new String(" Read ");
      break;
    case 2: // gzip
      fileFormatText = new String(" Read and uncompressed ");
      break;
    }
  }

  // flip x or y
  public void setFlipXY(boolean x, boolean y) {
    byte d1[], d2[];
    short ds1[], ds2[];
    int di1[], di2[];
    float df1[], df2[];
    double dd1[], dd2[];
    byte cm1[]=new byte[w], cm2[]=new byte[w];
    int idx1, idx2;
    int startX, stepX, halfH;
    boolean changeX=false, changeY=false, changeH=false;
    
    d1=null; d2=null; ds1=null; ds2=null; di1=null; di2=null;
    df1=null; df2=null; dd1=null; dd2=null;

    if(x != flipX) {
      changeX=true;
      // flipX and flipY record the new orientation; only the difference from the old one is
      // applied to the data.
      flipX = x;
    }

    if(y != flipY) {
      changeY=true;
      flipY = y;
    }
    
    // With an odd height the middle row has no partner, so it is handled after the pair loop and
    // only reversed in x.
    changeH=(h&1)!=0; // test if h is odd/even
    if (DEBUG) { 
      System.out.println("FITSImage.setFlipXY: "+"changeX="+changeX);
      System.out.println("FITSImage.setFlipXY: "+"changeY="+changeY);
      System.out.println("FITSImage.setFlipXY: "+"changeC="+changeH);
    }

    // nothing needs to be done
    if(!changeX && !changeY) { return; }

    // ltr, ttb
    idx1 = 0; idx2 = w*(h-1);

    status.setText("Flipping image ...", Status.INFO);
    // case flipX: reverse indexing of the image array starting 
    // at the last pixel of the line
    if(changeX) {
      startX=w-1;
      stepX=-1;
    } else {
      startX=0;
      stepX=1;
    }
    
    // do for all row pairs along the height
    while(idx2 > idx1) {
      // Rows are swapped in pairs from the outside in, through copies in cm1 and cm2, so both rows
      // are read before either is written; with changeX each row is also written right to left.
      // Example: h=5 gives pairs (0,4) and (1,3), then middle row 2.
      try{
        System.arraycopy(imgMap, idx1, cm1, 0, cm1.length);
        System.arraycopy(imgMap, idx2, cm2, 0, cm2.length);
      } catch(ArrayIndexOutOfBoundsException aioobe) {
        System.err.println("FITSImage.setFlipXY: ERROR - "+
	                   "Cannot copy image row pair ("+idx1+","+idx2+")");
      } catch(ArrayStoreException ause) {
        System.err.println("FITSImage.setFlipXY: ERROR - "+
	                   "Cannot copy image row pair ("+idx1+","+idx2+")");
      }
      
      // Flip Vertically ?
      if(changeY) {
        for(int j=0, idX=idx1+startX, in=idx2+startX;
	    j<w; j++, idX+=stepX, in+=stepX) {
	  imgMap[idX]=cm2[j];
	  imgMap[in]=cm1[j];
        }
      } else {
        for(int j=0, idX=idx1+startX, in=idx2+startX;
	    j<w; j++,  idX+=stepX, in+=stepX) {
	  imgMap[idX]=cm1[j];
	  imgMap[in]=cm2[j];
        }
      }

      // case flipX: reverse indexing of the data array starting at 
      // the last pixel of the line
      switch (pixType) {
      // The pixel data is flipped the same way as imgMap, so getPixVal, physPix and xy2RADec
      // (which reads flipX/flipY) stay aligned with the map.
      case 1:
	try{
	  if(d1==null) { d1=new byte[w]; }
	  if(d2==null) { d2=new byte[w]; }
	  System.arraycopy(bpix, idx1, d1, 0, d1.length);
	  System.arraycopy(bpix, idx2, d2, 0, d2.length);
	} catch(ArrayIndexOutOfBoundsException aioobe) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy data row pair ("+idx1+","+idx2+")");
	} catch(ArrayStoreException ause) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy data row pair ("+idx1+","+idx2+")");
	}
	// Flip Vertically ?
	if (changeY) {
	  for(int j=0, idX=idx1+startX, in=idx2+startX;
	      j<w; j++, idX+=stepX, in+=stepX) {
	    bpix[idX]=d2[j];
	    bpix[in]=d1[j];
	  }
	} else {
	  for(int j=0, idX=idx1+startX, in=idx2+startX;
	      j<w; j++,  idX+=stepX, in+=stepX) {
	    bpix[idX]=d1[j];
	    bpix[in]=d2[j];
	  }
	}
	break;
      case 2:
	try{
	  if(ds1==null) { ds1=new short[w]; }
	  if(ds2==null) { ds2=new short[w]; }
	  System.arraycopy(spix, idx1, ds1, 0, ds1.length);
	  System.arraycopy(spix, idx2, ds2, 0, ds2.length);
	} catch(ArrayIndexOutOfBoundsException aioobe) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy data row pair ("+idx1+","+idx2+")");
	} catch(ArrayStoreException ause) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy data row pair ("+idx1+","+idx2+")");
	}
	// Flip Vertically ?
	if (changeY) {
	  for(int j=0, idX=idx1+startX, in=idx2+startX;
	      j<w; j++, idX+=stepX, in+=stepX) {
	    spix[idX]=ds2[j];
	    spix[in]=ds1[j];
	  }
	} else {
	  for(int j=0, idX=idx1+startX, in=idx2+startX;
	      j<w; j++,  idX+=stepX, in+=stepX) {
	    spix[idX]=ds1[j];
	    spix[in]=ds2[j];
	  }
	}
	break;
      case 3:
	try{
	  if(di1==null) { di1=new int[w]; }
	  if(di2==null) { di2=new int[w]; }
	  System.arraycopy(ipix, idx1, di1, 0, di1.length);
	  System.arraycopy(ipix, idx2, di2, 0, di2.length);
	} catch(ArrayIndexOutOfBoundsException aioobe) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy data row pair ("+idx1+","+idx2+")");
	} catch(ArrayStoreException ause) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy data row pair ("+idx1+","+idx2+")");
	}
	// Flip Vertically ?
	if (changeY) {
	  for(int j=0, idX=idx1+startX, in=idx2+startX;
	      j<w; j++, idX+=stepX, in+=stepX) {
	    ipix[idX]=di2[j];
	    ipix[in]=di1[j];
	  }
	} else {
	  for(int j=0, idX=idx1+startX, in=idx2+startX;
	      j<w; j++,  idX+=stepX, in+=stepX) {
	    ipix[idX]=di1[j];
	    ipix[in]=di2[j];
	  }
	}
	break;
      case 4:
	try{
	  if(df1==null) { df1=new float[w]; }
	  if(df2==null) { df2=new float[w]; }
	  System.arraycopy(fpix, idx1, df1, 0, df1.length);
	  System.arraycopy(fpix, idx2, df2, 0, df2.length);
	} catch(ArrayIndexOutOfBoundsException aioobe) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy data row pair ("+idx1+","+idx2+")");
	} catch(ArrayStoreException ause) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy data row pair ("+idx1+","+idx2+")");
	}
	// Flip Vertically ?
	if (changeY) {
	  for(int j=0, idX=idx1+startX, in=idx2+startX;
	      j<w; j++, idX+=stepX, in+=stepX) {
	    fpix[idX]=df2[j];
	    fpix[in]=df1[j];
	  }
	} else {
	  for(int j=0, idX=idx1+startX, in=idx2+startX;
	      j<w; j++,  idX+=stepX, in+=stepX) {
	    fpix[idX]=df1[j];
	    fpix[in]=df2[j];
	  }
	}
	break;
      case 5:
	try{
	  if(dd1==null) { dd1=new double[w]; }
	  if(dd2==null) { dd2=new double[w]; }
	  System.arraycopy(dpix, idx1, dd1, 0, dd1.length);
	  System.arraycopy(dpix, idx2, dd2, 0, dd2.length);
	} catch(ArrayIndexOutOfBoundsException aioobe) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy data row pair ("+idx1+","+idx2+")");
	} catch(ArrayStoreException ause) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy data row pair ("+idx1+","+idx2+")");
	}
	// Flip Vertically ?
	if (changeY) {
	  for(int j=0, idX=idx1+startX, in=idx2+startX;
	      j<w; j++, idX+=stepX, in+=stepX) {
	    dpix[idX]=dd2[j];
	    dpix[in]=dd1[j];
	  }
	} else {
	  for(int j=0, idX=idx1+startX, in=idx2+startX;
	      j<w; j++,  idX+=stepX, in+=stepX) {
	    dpix[idX]=dd1[j];
	    dpix[in]=dd2[j];
	  }
	}
	break;
      }
      
      idx1+=w;
      idx2-=w;
    } // end of while rows along the height

    if(changeH) {
      // start of the central row
      halfH = w*(h>>1);
      try{
        System.arraycopy(imgMap, halfH, cm1, 0, cm1.length);
      } catch(ArrayIndexOutOfBoundsException aioobe) {
        System.err.println("FITSImage.setFlipXY: ERROR - "+
	                   "Cannot copy central image row");
      } catch(ArrayStoreException ause) {
        System.err.println("FITSImage.setFlipXY: ERROR - "+
	                   "Cannot copy central image row");
      }
      for(int j=0, idX=halfH+startX; j<w; j++, idX+=stepX) {
        imgMap[idX]=cm1[j];
      }
      
      // case flipX: reverse indexing of the data array starting at the 
      // last pixel of the line
      switch (pixType) {
      case 1:
	try{
	  if(d1==null) { d1=new byte[w]; }
	  System.arraycopy(bpix, halfH, d1, 0, d1.length);
	} catch(ArrayIndexOutOfBoundsException aioobe) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy central data row");
	} catch(ArrayStoreException ause) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy central data row");
	}
        for(int j=0, idX=halfH+startX; j<w; j++, idX+=stepX) {
	  bpix[idX]=d1[j];
        }
	break;
      case 2:
	try{
	  if(ds1==null) { ds1=new short[w]; }
	  System.arraycopy(spix, halfH, ds1, 0, ds1.length);
	} catch(ArrayIndexOutOfBoundsException aioobe) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy central data row");
	} catch(ArrayStoreException ause) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy central data row");
	}
        for(int j=0, idX=halfH+startX; j<w; j++, idX+=stepX) {
	  spix[idX]=ds1[j];
        }
	break;
      case 3:
	try{
	  if(di1==null) { di1=new int[w]; }
	  System.arraycopy(ipix, halfH, di1, 0, di1.length);
	} catch(ArrayIndexOutOfBoundsException aioobe) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy central data row");
	} catch(ArrayStoreException ause) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy central data row");
	}
        for(int j=0, idX=halfH+startX; j<w; j++, idX+=stepX) {
	  ipix[idX]=di1[j];
        }
	break;
      case 4:
	try{
	  if(df1==null) { df1=new float[w]; }
	  System.arraycopy(fpix, halfH, df1, 0, df1.length);
	} catch(ArrayIndexOutOfBoundsException aioobe) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy central data row");
	} catch(ArrayStoreException ause) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy central data row");
	}
        for(int j=0, idX=halfH+startX; j<w; j++, idX+=stepX) {
	  fpix[idX]=df1[j];
        }
	break;
      case 5:
	try{
	  if(dd1==null) { dd1=new double[w]; }
	  System.arraycopy(dpix, halfH, dd1, 0, dd1.length);
	} catch(ArrayIndexOutOfBoundsException aioobe) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy central data row");
	} catch(ArrayStoreException ause) {
	  System.err.println("FITSImage.setFlipXY: ERROR - "+
	                     "Cannot copy central data row");
	}
        for(int j=0, idX=halfH+startX; j<w; j++, idX+=stepX) {
	  dpix[idX]=dd1[j];
        }
	break;
      }
    }

    status.setPrevStatus();
    
  } // end of setFlipXY

    /**
     * Prints a message about a memory shortage
     * and the needed size in K of RAM.
     * @param memNeeded the number of K of RAM needed to work.
     * @return the needed memory minus the memory currently in use, in K of RAM.
     */
  protected long printNotEnoughMemoryMessage(long memNeeded) {

    Runtime r = Runtime.getRuntime();
    // Holds total minus free heap, i.e. the memory in use, in K.
    long freeMemory = (r.totalMemory() - r.freeMemory()) >> 10;

    System.err.println("FITSImage.printNotEnoughMemoryMessage: "+
                       "ERROR - Not enough memory.");
    if(DEBUG) {
      System.err.println("FITSImage.printNotEnoughMemoryMessage: "+
			 "free Memory = "+freeMemory+
			 " K; data array requires "+
			 memNeeded+" K of RAM");
    }

    return (memNeeded-freeMemory);
  }

} // end of class FITSImage
