/*
 * Computes the position angle of an image's vertical axis relative to true north, using
 * plate-solution keywords read from a FITSImage header. The constructor does all the work in
 * order: getKeywordValues fills the fields, calcTrueNorthOffsetDSS maps the bottom-centre and
 * top-centre pixels to RA/Dec, and positAng turns those two points into an angle. Each pixel is
 * mapped by calcStandardCoords, a polynomial in plate offsets, and then by calcEquatorialCoords,
 * an inverse gnomonic projection about the plate centre. The result is only read back through
 * getPositionAngle.
 */
package jipa;

public class TrueNorthCalculation {

  // class variables
  public final static String CLASSNAME = "TrueNorthCalculation";
  public static boolean DEBUG = true;
  protected final static double DEG2RAD = Math.PI / 180.0; 
  protected final static double RAD2DEG = 180.0 / Math.PI; 

  // constants
  private final static double twoPI = 2.0 * Math.PI;
  /**
   * Arcseconds of angle per radian, about 206264.8. It is used to convert declination and the
   * standard coordinates.
   */
  private final static double arcSecPerRadian = 180.0 * 3600.0 / Math.PI;
  /**
   * Seconds of time per radian: 24 hours span 2π, so 12*3600/π is about 13751. It is used to
   * convert right ascension.
   */
  private final static double secondsPerRadian = 12.0 * 3600 / Math.PI;

  private long xSize;
  private long ySize;
  private long xCorner;
  private long yCorner;
  private double plateCentreRa;
  private double plateCentreDec;
  private double plateCentreX;
  private double plateCentreY;
  private double xPixelSize; // in mm
  private double yPixelSize; // in mm (hopefully the same)
  // Estimated Distortion coeffs
  private double amdX[] = new double[20];
  private double amdY[] = new double[20];

  private double plateEpoch;
  /**
   * These stay zero because nothing in the class assigns them. The magnitude and colour terms of
   * the polynomials therefore add nothing.
   */
  private double objectMag = 0.0;
  private double objectCol = 0.0;
  /**
   * NaN until positAng runs. It stays NaN if reading the keywords fails.
   */
  private double positionAngle = Double.NaN;

  private FITSImage image;


  public TrueNorthCalculation(FITSImage image_) {

    image = image_;

    if (DEBUG) System.out.println(CLASSNAME+".calcEquatorialCoords: arcSecPerRadian=" +
                arcSecPerRadian);
    if (DEBUG) System.out.println(CLASSNAME+".calcEquatorialCoords: secondsPerRadian=" +
                secondsPerRadian);

    // get FITS header keyword values required to do calculations
    if ( ! getKeywordValues() ) {  
      System.out.println("Keyword Value Error");
    } else {
      // calculate position angle assuming gnomonic projection
      double [] posRa = calcTrueNorthOffsetDSS(xCorner, yCorner, xSize, ySize);
      positAng(posRa);
    }
    return;
    
  }

  /**
   * Reads every required header value into the fields and converts the plate centre to radians.
   * Any exception thrown by a getter makes it return false. Fields assigned before the failing
   * keyword keep their new values.
   */
  private boolean getKeywordValues() {

    // local variables to receive from FITS header
    long plateRaHr = 0;
    long plateRaMin = 0;
    double plateRaSec = 0.0;
    long plateDecDeg = 0;
    long plateDecMin = 0;
    double plateDecSec = 0.0;
    String plateDecSign = null;
    double rarad[];

    // get header keywords primary value
    try {
      xSize = image.getLongField("NAXIS1");
      ySize = image.getLongField("NAXIS2");
      xCorner = image.getLongField("CNPIX1");
      yCorner = image.getLongField("CNPIX2");
      plateEpoch = image.getRealField("EPOCH");
      xPixelSize = image.getRealField("XPIXELSZ");
      yPixelSize = image.getRealField("YPIXELSZ");
      plateRaHr = image.getLongField("PLTRAH");
      plateRaMin = image.getLongField("PLTRAM");
      plateRaSec = image.getRealField("PLTRAS");
      // Trimmed so that the sign compares equal to "-" even when the header value is padded with
      // spaces.
      plateDecSign = image.getStringField("PLTDECSN").trim();
      plateDecDeg = image.getLongField("PLTDECD");
      plateDecMin = image.getLongField("PLTDECM");
      plateDecSec = image.getRealField("PLTDECS");
      // These plate-centre values are combined with pixel position times pixel size in
      // calcStandardCoords.
      plateCentreX = image.getRealField("PPO3");
      plateCentreY = image.getRealField("PPO6");

      amdX[0] = image.getRealField("AMDX1");
      amdX[1] = image.getRealField("AMDX2");
      amdX[2] = image.getRealField("AMDX3");
      amdX[3] = image.getRealField("AMDX4");
      amdX[4] = image.getRealField("AMDX5");
      amdX[5] = image.getRealField("AMDX6");
      amdX[6] = image.getRealField("AMDX7");
      amdX[7] = image.getRealField("AMDX8");
      amdX[8] = image.getRealField("AMDX9");
      amdX[9] = image.getRealField("AMDX10");
      amdX[10] = image.getRealField("AMDX11");
      amdX[11] = image.getRealField("AMDX12");
      amdX[12] = image.getRealField("AMDX13");
      amdX[13] = image.getRealField("AMDX14");
      amdX[14] = image.getRealField("AMDX15");
      amdX[15] = image.getRealField("AMDX16");
      amdX[16] = image.getRealField("AMDX17");
      amdX[17] = image.getRealField("AMDX18");
      amdX[18] = image.getRealField("AMDX19");
      amdX[19] = image.getRealField("AMDX20");

      amdY[0] = image.getRealField("AMDY1");
      amdY[1] = image.getRealField("AMDY2");
      amdY[2] = image.getRealField("AMDY3");
      amdY[3] = image.getRealField("AMDY4");
      amdY[4] = image.getRealField("AMDY5");
      amdY[5] = image.getRealField("AMDY6");
      amdY[6] = image.getRealField("AMDY7");
      amdY[7] = image.getRealField("AMDY8");
      amdY[8] = image.getRealField("AMDY9");
      amdY[9] = image.getRealField("AMDY10");
      amdY[10] = image.getRealField("AMDY11");
      amdY[11] = image.getRealField("AMDY12");
      amdY[12] = image.getRealField("AMDY13");
      amdY[13] = image.getRealField("AMDY14");
      amdY[14] = image.getRealField("AMDY15");
      amdY[15] = image.getRealField("AMDY16");
      amdY[16] = image.getRealField("AMDY17");
      amdY[17] = image.getRealField("AMDY18");
      amdY[18] = image.getRealField("AMDY19");
      amdY[19] = image.getRealField("AMDY20");

    } catch (Exception exception) {
      exception.printStackTrace();
      return false;
    }

    rarad = convertHmsDmsToRadians(plateRaHr, plateRaMin, plateRaSec,
                                   plateDecSign, plateDecDeg, plateDecMin, plateDecSec);

    if( rarad == null || rarad.length < 2 ) return false;

    plateCentreRa = rarad[0];
    plateCentreDec = rarad[1];

    if (DEBUG) System.out.println(CLASSNAME
      + ".getKeywordValues: "
      + "(plateCentreRa,plateCentreDec)=("
      + plateCentreRa + "," + plateCentreDec + ")" + "[rad]");
    return true;
  } 

  /**
   * Maps two points on the image's centre column, on its first and last rows, to equatorial
   * coordinates. The result is returned in degrees as {loRa, loDec, hiRa, hiDec}. For example,
   * with xCorner=100 and xSize=500 the column is 100+250-1=349. With yCorner=200 and ySize=400 the
   * rows are 200 and 599. An odd size gives a half-pixel column, for example xSize=501 gives
   * 349.5.
   */
  private double[] calcTrueNorthOffsetDSS(long xCorner,long yCorner, long xSize, long ySize) {
    // calculate bottom and top centre of image in equatorial coordinates

    double radec[] = new double[4];
    double std[] = null;
    double eqa[] = null;
    double loRaDeg = 0.0;
    double loDecDeg = 0.0;
    double hiRaDeg = 0.0;
    double hiDecDeg = 0.0;

    if (DEBUG) System.out.println(CLASSNAME
      + ".calcTrueNorthOffsetDSS: "
      + "(xCorner,yCorner)=(" + xCorner + "," + yCorner + ")" + "[pixel]");

    if (DEBUG) System.out.println(CLASSNAME
      + ".calcTrueNorthOffsetDSS: "
      + "(xSize,ySize)=(" + xSize + "," + ySize + ")" + "[pixel]");

    std = calcStandardCoords(xCorner + xSize / 2.0 - 1.0, yCorner);
    eqa = calcEquatorialCoords(std);

    loRaDeg = toDegrees( eqa[ 0 ] );
    loDecDeg = toDegrees( eqa[ 1 ] );

    radec[ 0 ] = loRaDeg;
    radec[ 1 ] = loDecDeg;

    std = calcStandardCoords(xCorner + xSize / 2.0 - 1.0, yCorner + ySize - 1.0);
    eqa = calcEquatorialCoords(std);

    hiRaDeg = toDegrees( eqa[ 0 ] ); 
    hiDecDeg = toDegrees( eqa[ 1 ] );

    radec[ 2 ] = hiRaDeg;
    radec[ 3 ] = hiDecDeg;

    if (DEBUG) System.out.println(CLASSNAME
      + ".calcTrueNorthOffsetDSS: (loRa,loDec)=("
      + radec[ 0 ] + "," + radec[ 1 ] + ")[deg]");

    if (DEBUG) System.out.println(CLASSNAME
      + ".calcTrueNorthOffsetDSS: (hiRa,hiDec)=("
      + radec[ 2 ] + "," + radec[ 3 ] + ")[deg]");

    return( radec );

  }  

  /**
   * Computes the position angle of the top point as seen from the bottom point and stores it in
   * positionAngle, in degrees within [0, 360).
   */
  private void positAng( double [] radec ) {
    // requires radec to contain 4 values
    // radec[0], radec[1] contains ra,dec at low (bottom)
    // radec[2], radec[3] contains ra,dec at high (top)

    double raLo = radec[0];
    double decLo = radec[1];
    double raHi = radec[2];
    double decHi = radec[3];

    // The values are converted back to radians because calcTrueNorthOffsetDSS returned degrees.
    raLo = toRadians( raLo );
    decLo = toRadians( decLo );
    raHi = toRadians( raHi );
    decHi = toRadians( decHi );

    if (DEBUG) System.out.println(CLASSNAME
      + ".positAng: (loRa,loDec)=("
      + raLo + "," + decLo + ")[rad]");

    if (DEBUG) System.out.println(CLASSNAME
      + ".positAng: (hiRa,hiDec)=("
      + raHi + "," + decHi + ")[rad]");

    double x = 0.0;
    double y = 0.0;
    double deltaRA = raLo - raHi;
    y = ( ( Math.cos( decLo ) * Math.sin( decHi ) ) -
      ( Math.sin( decLo ) * Math.cos( decHi ) * Math.cos( deltaRA ) ) );
    // When the top point is due north of the bottom one, deltaRA is 0, x is -0.0 and y is
    // positive. atan2 then gives an angle of 0.
    x = -( Math.sin( deltaRA ) * Math.cos( decHi ) );

    // Coincident points leave the angle undefined, so it is set to 0.
    if ( y == 0.0 && x == 0.0) {
      positionAngle = 0;
    } else
      positionAngle = toDegrees( Math.atan2( x, y ) );

    // atan2 returns values in (-180, 180] degrees. Adding 360 to negative results puts the angle
    // in [0, 360), so -10 becomes 350.
    if ( positionAngle < 0 ) positionAngle = positionAngle + 360;

    if ( DEBUG ) System.out.println(CLASSNAME
      + ".positAng: positionAngle=" + positionAngle + "[deg]");

  }

  /**
   * Converts a pixel position into standard coordinates (xi, eta). Pixel times pixel size is
   * subtracted from the plate centre for x, and the plate centre is subtracted for y, which
   * reverses the sense of the x axis. The result is divided by 1000 and fed into the plate's
   * distortion polynomials.
   */
  private double[] calcStandardCoords(double xCentre, double yCentre) {

    double [] stdrad = new double [2];
    // image variables
    double x = 0.0;
    double y = 0.0;

    if (DEBUG) System.out.println(CLASSNAME
      + ".calcStandardCoords: "
      + "(objectX,objectY)=(" + xCentre + "," + yCentre + ")" + "[pixel]");

    // use equations below to calc. standard coords.
    x = (plateCentreX - xCentre * xPixelSize) / 1000;
    y = (yCentre * yPixelSize - plateCentreY) / 1000;

    if (DEBUG) System.out.println(CLASSNAME
      + ".calcStandardCoords: "
      + "(x,y)=(" + x + "," + y + ")" + "[mm]");

    // DSS Calculations
    double updatedXi = 0.0;
    double updatedEta = 0.0;
    // Terms 0 to 12 are polynomial in x and y, terms 13 to 18 involve objectMag, and term 19 is
    // objectCol.
    updatedXi = ( amdX[ 0 ] * x )
      + ( amdX[ 1 ] * y )
      + amdX[ 2 ]
      + ( amdX[ 3 ] * ( Math.pow( x, 2 ) ) )
      + ( amdX[ 4 ] * x * y )
      + ( amdX[ 5 ] * ( Math.pow( y, 2 ) ) )
      + ( amdX[ 6 ] * ( ( Math.pow( x, 2 ) ) +
                        ( Math.pow( y, 2 ) ) ) )
      + ( amdX[ 7 ] * ( Math.pow( x, 3 ) ) )
      + ( amdX[ 8 ] * ( Math.pow( x, 2 ) ) * y )
      + ( amdX[ 9 ] * x * ( Math.pow( y, 2 ) ) )
      + ( amdX[ 10 ] * ( Math.pow( y, 3 ) ) )
      + ( amdX[ 11 ] * x * ( ( Math.pow( x, 2 ) ) +
                            ( Math.pow( y, 2 ) ) ) )
      + ( amdX[ 12 ] * x * ( Math.pow ( ( Math.pow( x, 2 ) + ( Math.pow( y, 2 ) ) ), 2 ) ) )
      + ( amdX[ 13 ] * objectMag )
      + ( amdX[ 14 ] * ( Math.pow( objectMag, 2 ) ) )
      + ( amdX[ 15 ] * ( Math.pow( objectMag, 3 ) ) )
      + ( amdX[ 16 ] * objectMag * x )
      + ( amdX[ 17 ] * objectMag * ( ( Math.pow( x, 2 ) ) +
                                   ( Math.pow( y, 2 ) ) ) )
      + ( amdX[ 18 ] * objectMag * x * ( ( Math.pow( x, 2 ) ) +
                                        ( Math.pow( y, 2 ) ) ) )
      + ( amdX[ 19 ] * objectCol );

      stdrad[ 0 ] = updatedXi;

     // Eta follows the same pattern as xi with the roles of x and y exchanged, using the amdY
     // coefficients.
     updatedEta = ( amdY[ 0 ] * y )
          + ( amdY[ 1 ] * x )
          + amdY[ 2 ]
          + ( amdY[ 3 ] * ( Math.pow( y, 2 ) ) )
          + ( amdY[ 4 ] * x * y )
          + ( amdY[ 5 ] * ( Math.pow( x, 2 ) ) )
          + ( amdY[ 6 ] * ( ( Math.pow( x, 2 ) )
                          + ( Math.pow( y, 2 ) ) ) )
          + ( amdY[ 7 ] * ( Math.pow( y, 3 ) ) )
          + ( amdY[ 8 ] * ( Math.pow( y, 2 ) ) * x )
          + ( amdY[ 9 ] * y * ( Math.pow( x, 2 ) ) )
          + ( amdY[ 10 ] * ( Math.pow( x, 3 ) ) )
          + ( amdY[ 11 ] * y * ( ( Math.pow( x, 2 ) )
                        + ( Math.pow( y, 2 ) ) ) )
          + ( amdY[ 12 ] * y * ( Math.pow ( ( Math.pow( x, 2 ) + ( Math.pow( y, 2 ) ) ), 2 ) ) )
          + ( amdY[ 13 ] * objectMag )
          + ( amdY[ 14 ] * ( Math.pow( objectMag, 2 ) ) )
          + ( amdY[ 15 ] * ( Math.pow( objectMag, 3 ) ) )
          + ( amdY[ 16 ] * objectMag * y )
          + ( amdY[ 17 ] * objectMag * ( ( Math.pow( x, 2 ) )
        + ( Math.pow( y, 2 ) ) ) )
          + ( amdY[ 18 ] * objectMag * y * ( ( Math.pow( x, 2 ) )
        + ( Math.pow( y, 2 ) ) ) )
          + ( amdY[ 19 ] * objectCol );

    stdrad[ 1 ] = updatedEta;

    if (DEBUG) System.out.println(CLASSNAME
      + ".calcStandardCoords: Std. coords. (Xi,Eta)=("
      + updatedXi + "," + updatedEta + ")" + "[arcsec]");

    return( stdrad );
  }

  /**
   * Inverse gnomonic projection about the plate centre, taking standard coordinates in arcseconds
   * to RA and Dec in radians. With xi=eta=0, RA is atan2(0,1)+plateCentreRa, which is the plate
   * centre RA. Dec is then atan2(tan(plateCentreDec), 1), which is plateCentreDec.
   */
  private double[] calcEquatorialCoords(double []xiAndEta) {

    double newRa = 0.0;
    double newDec = 0.0; 
    double xiRad = 0.0; 
    double etaRad = 0.0; 
    double [] eqa = new double [2];

    // convert xi and eta to radians
    xiRad = xiAndEta[0] / arcSecPerRadian;
    etaRad = xiAndEta[1] / arcSecPerRadian;

    if (DEBUG) System.out.println(CLASSNAME
      + ".calcEquatorialCoords: Std. coords. (Xi,Eta)=("
      + xiRad + "," + etaRad + ")" + "[rad?]");

    // use equations to calculate new ra && dec
    newRa = Math.atan2( xiRad / Math.cos( plateCentreDec ) , 1 - etaRad * Math.tan( plateCentreDec ) ) 
       + plateCentreRa;
    // A negative sum is lifted by 2π.
    if ( newRa < 0 ) newRa = newRa + twoPI;

    eqa[0] = newRa;
    eqa[1] = Math.atan2(Math.cos ( newRa - plateCentreRa) * 
                          ( etaRad + Math.tan( plateCentreDec ) ),
                          1 - etaRad * Math.tan( plateCentreDec ) );
 
    if (DEBUG) System.out.println(CLASSNAME
      + ".calcEquatorialCoords: Eqa."
      + " coords. (RA,Dec)=("
      + eqa[0] + "," + eqa[1] + ")" + "[rad]");

    return( eqa );
  }

  /**
   * Converts sexagesimal RA and Dec into radians, returned as {ra, dec}. For example, 6h 0m 0s is
   * 21600 s / 13751, about 1.5708 rad. 30d 0m 0s is 108000" / 206265, about 0.5236 rad. Only a
   * sign of exactly "-" negates Dec; "+", any other string or null leaves it positive.
   */
  private double[] convertHmsDmsToRadians(long raHours, long raMinutes, double raSeconds, String sign,
long dec, long decMin, double decSec) {

    double [] radec = new double [2];
    double decRad, raRad;
    double decRadRounded, raRadRounded;

    if (DEBUG) System.out.println(CLASSNAME + ".convertHmsDmsToRadians: Ra="
      + raHours + "h " + raMinutes + "m " + raSeconds + "s");
    if (DEBUG) System.out.println(CLASSNAME + ".convertHmsDmsToRadians: Dec="
      + sign + dec + "d " + decMin + "m " + decSec + "s");

    raRad = (( raHours * 3600 ) + ( raMinutes * 60 ) + raSeconds) / secondsPerRadian;
    decRad = ( ( dec * 3600 ) + ( decMin * 60 ) + decSec ) / arcSecPerRadian;
    if ("-".equals(sign)) {
      decRad = -decRad;
    }
    // round to 1E-5 arcseconds
    raRadRounded = Math.rint(raRad * arcSecPerRadian * 1E5) / 1E5 / arcSecPerRadian;
    decRadRounded = Math.rint(decRad * arcSecPerRadian * 1E5) / 1E5 / arcSecPerRadian;

    radec[0] = raRadRounded;
    radec[1] = decRadRounded;

    return( radec );
  }

  // stand alone methods
  private double toRadians(double degrees) {
    return ( degrees * Math.PI ) / 180; 
  }

  private double toDegrees( double radians) {
    return radians * RAD2DEG;
  }

  // public methods
  public synchronized double getPositionAngle () {
    return ( positionAngle );
  }

  /**
   * This only replaces the image reference. positionAngle is not recomputed, because the
   * calculation runs only in the constructor.
   */
  public void setImage( FITSImage image ) {  
    this.image = image;
  }

}   // end  class TrueNorthCalculation
