/*
 * Loads polygon outlines from a text resource reached by URL and draws them over an image, each
 * one rotated, flipped, scaled and translated before drawing. setFOV reads each line, and
 * parseLine and seperateAndPoly share the coordList, x, y and polygon fields to turn each "
 * POLYGON" line into one Polygon, which is appended to polygons. setRotation derives the drawing
 * angle from the image position angle returned by TrueNorthCalculation and an optional offset,
 * which parseArgVector can set together with the source and color. Drawing uses the stored
 * transform fields, and nothing is drawn until setVisible(true) is called.
 */
package jipa;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Overlay  {

// ... Class/instance constants.
    public static final String CLASSNAME = "Overlay";
    public static boolean DEBUG = true;

// ... Object variables and structures.
    private FITSImage fimg=null;  

    /**
     * Default source read by the FITSImage constructor; parseArgVector replaces it before the
     * Vector constructor loads.
     */
    private String urlString = "http://archive.example/java/jipa/overlays/v3region.sm-2";
    private boolean visible = false;
    private double translateX = 0.0;
    private double translateY = 0.0;
    private double raDegrees = 0.0;
    private double decDegrees = 0.0;
    private double scaleX = 1;
    private double scaleY = 1;
    /**
     * Rotation offset in degrees, set by the ROTATION argument and combined with the image
     * position angle in setRotation.
     */
    private double overlayRotOffs = 0.0;  // overlay rotation offset
    /**
     * Angle actually applied when drawing; rotateThetaRadians must be recomputed from it whenever
     * it changes.
     */
    private double rotateThetaDegrees = 0.0;
    private double rotateThetaRadians = 0.0;
    private boolean flipX=false;
    private boolean flipY=false;
    private Color color = Color.yellow; 
    
    /**
     * Scratch list filled by parseLine and consumed by seperateAndPoly, so each line's coordinates
     * replace the previous line's.
     */
    private Vector coordList = new Vector();
    /**
     * Polygons in file order, in untransformed file coordinates; setFOV only appends to this list,
     * so each call adds to polygons already loaded.
     */
    private Vector polygons = new Vector();
    private Vector x;
    private Vector y;
    private int[]xPoints;
    private int[] yPoints;
    /**
     * Result of the latest seperateAndPoly call, read by setFOV right after parsing a line; null
     * when the x and y counts differ.
     */
    private Polygon polygon;


// ... CONSTRUCTORS
	public Overlay(FITSImage fimg) {
		if (DEBUG) System.out.println("Overlay.Constructor: (FITSImage)");
		this.fimg = fimg;
		// With the image already stored, setRotation computes the angle before the polygons are
		// loaded from the default source.
		setRotation(fimg);
		setFOV(urlString);
	}

	public Overlay(Vector vArgIn) {
		if (DEBUG) System.out.println("Overlay.Constructor: (Vector)");
		// If parsing fails, setFOV is not called and polygons stays empty. fimg is still null
		// here, so the rotation stays zero until setImage supplies an image.
		if (parseArgVector(vArgIn)) {
			setFOV(urlString);
		} else {
			System.out.println("Overlay.Constructor(I): WARNING - Overlay "+urlString+"couldn't be initialiazed");
		}
	}


// ... PUBLIC METHODS
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visibility) {
        visible = visibility;

    }

	/**
	 * Load the overlay polygons from the given URL.
	 */
	public void setFOV (String urlString) {
		URL url; 
		
		String line = null;
		
		// check args
		if (urlString == null) {
			System.err.println("Overlay.setFOV: Missing overlay.");
			return;
		}
			
					try {
						url = new URL(urlString);
						// A malformed URL or a failure while opening the stream is caught below
						// and returns with no polygons added; the content type is only logged.
						URLConnection uc =url.openConnection();
						InputStream ins = uc.getInputStream();
						String type = uc.getContentType();
					    if (DEBUG) System.out.println("Overlay.setFOV: Content type = "+type);	
					    
					    // create a buffered reader to read the file from the url
						 BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
						
					    //from the stream, go through the String line by line
				    
				    try {
				    	while ((line=reader.readLine()) != null) {
				    	// get PolygonFrom the not-null line
					    	if (line.startsWith(" POLYGON")) { 
					    		// Only lines starting with " POLYGON", leading space included, are
					    		// parsed; every other line is skipped.
					    		parseLine(line);
					    		seperateAndPoly(coordList);
					    	if (polygon != null) {
					    		polygons.addElement(polygon);
					    	} else { System.out.println("Null polygon");
					    	}
					   
					    	}
				    }

				        
				    } catch (IOException ex) { 
					      // A read error stops reading, but polygons added from earlier lines are
					      // kept.
					      System.out.println ("Trouble with IO");
					      ex.printStackTrace();
				    } finally {
				    	// The reader is closed whether the loop ends normally or on an IO error.
				    	try { reader.close(); } catch (IOException ex) {}
				    }
					} 
					catch (MalformedURLException mfu) {
						System.err.println("Overlay.setFOV: "+ "WARNING - Cannot load overlay from " + urlString);
						return;
					}	
					catch(IOException ioe) {
System.err.println("Overlay.setFOV: "+ "WARNING - Cannot load overlay from " + urlString);
						return;
					}
		
	}
	   
	   	/**
	   	 * Draws with the transform fields as they stand; the seven-argument overload sets them
	   	 * first.
	   	 */
	   	public void paintComponent( Graphics g) {
		
		if (DEBUG) System.out.println("Overlay.paintComponent(I):");
		
		if (!isVisible()){
			return;
		}
		// The caller's color is saved and restored at the end, so only the polygons use the
		// overlay color.
		Color old = g.getColor();
		
		g.setColor(color);
		
		if (g!= null) {	
			// gets each polygon from the Vector containing all polygons
			// applies appropriate transform to the polygon
			//draws the polygon
			for (Enumeration enumer = polygons.elements(); enumer.hasMoreElements();) {
				Polygon poly = (Polygon)enumer.nextElement(); 
				
				// Each step builds a new Polygon, so the stored list keeps its file coordinates.
				// The order is rotate about the origin, flip, scale, then translate, with
				// truncation to int after each step. Example: point (10,0) at 90 degrees becomes
				// (0,10); scale 2 gives (0,20); translation (100,50) gives (100,70).
				poly = rotatePolygon(poly, rotateThetaRadians);
				poly= flipXYPolygon(poly, flipX, flipY);
				poly= scalePolygon(poly, scaleX, scaleY);
				poly = translatePolygon(poly, translateX, translateY);
				
				g.drawPolygon(poly);
				
			}
				
		}
		else {
			if (DEBUG) System.out.println("Overlay.paintComponent(I): INFO - The graphic component is null.");
		}
		g.setColor(old);
	}
	
	public void paintComponent( Graphics g, boolean flipX, boolean flipY, double scaleX,
			double scaleY, double translateX, double translateY) {
		
		if (DEBUG) System.out.println("Overlay.paintComponent(VII):");

		this.flipX = flipX;
		this.flipY = flipY;
		
		// Only the radians are refreshed from the stored degrees; the angle itself comes from
		// setRotation and is not a parameter here.
		this.rotateThetaRadians = rotateThetaDegrees * Math.PI / 180.0;

		this.scaleX = scaleX;
		this.scaleY = scaleY;

		this.translateX = translateX;
		this.translateY = translateY;
		
		paintComponent(g);
		
	}
	
	private Vector parseLine(String line) {
		// coordList is cleared and refilled on every call, and the same Vector is returned.
		coordList.removeAllElements();
		StringTokenizer commas = new StringTokenizer(line, ",");
		String next;
		// go through each token 
		
		while(commas.hasMoreTokens()) {
			next = commas.nextToken();
			
			if (next.startsWith(" POLYGON")) {
				// Drops the first nine characters of the first comma-separated field: the "
				// POLYGON" tag and the character after it.
				next = next.substring(9);
				coordList.addElement(next);
			} else if (next.endsWith(")"))	{
				// The closing parenthesis becomes a space; this still parses later because
				// Float.valueOf ignores surrounding whitespace.
				next = next.replace(')',' ');
				next.trim();
				coordList.addElement(next);
				
			}
			else {
			coordList.addElement(next);
		}
		}
		return coordList;
	}
	
		/**
	 * Create a polygon from a vector of coordinates
	 * @param v:  vector of coordinate strings, alternating x and y
	 * @return a polygon with the given coordinates 
	 * NOTE: the x and y numbers must be given in pixels
	 */
	private Polygon seperateAndPoly(Vector v) {
			
	 // Values alternate x, y, x, y, so "1,2,3,4" gives the points (1,2) and (3,4).
	 if (v != null) {
	 //seperate the x and y coordinates from each other 
		Enumeration enumer = v.elements();
		x = new Vector();
		y = new Vector();
	 while (enumer.hasMoreElements()) {
			x.addElement(enumer.nextElement());
			y.addElement (enumer.nextElement());
		}
	 int len = x.size();
	 int ylen = y.size();
	 
	 if (len == ylen) {
		 xPoints = new int[len]; 
		 yPoints = new int[ylen];
		 for (int i=0; i<len; i++) {
			 String xtemp = (String)x.elementAt(i);	
			 
			 // Values are parsed as float and truncated toward zero, so "12.7" becomes 12 and
			 // "-3.9" becomes -3.
			 int xi = (Float.valueOf(xtemp).intValue());
			 xPoints[i] = xi;
		 }
		 for (int j=0; j<ylen;j++) {
			 String ytemp = (String)y.elementAt(j);	
			 try {
			 // A y value that fails to parse is logged and left as 0 in yPoints.
			 int yi = (Float.valueOf(ytemp)).intValue();
			 yPoints[j] = yi; 
			 }catch (NumberFormatException nfe) {
				 System.err.println("Overlay.seperateAndPoly: "+"ERROR - ytemp="+ytemp);
				 nfe.printStackTrace();
			 }
		 }
		 polygon = new Polygon(xPoints, yPoints, x.size());
		 return polygon;
	 } else {
		 if (DEBUG) System.out.println("Overlay.seperateAndPoly: INFO - Number of x coordinates does not equal number of y coordinates.");
		 polygon = null;
		 return polygon;
	 }
	 } else {
		 if (DEBUG) System.out.println("Overlay.seperateAndPoly: INFO - No polygon coordinates were found at therequested url."); 
		 polygon = null;
		 return polygon;
	 }
	
	}

	protected Polygon rotatePolygon(Polygon region, double theta) {
		int length = Math.max(region.xpoints.length, region.ypoints.length);
		int newX[]= new int[length];
		int newY[]= new int[length];

		for (int i = 0; i < length; i++){
			// Standard rotation about the origin with the angle in radians. Example: at 90
			// degrees, (10,0) gives (0,10) once the tiny cosine term is truncated.
			newX[i] = (int)(region.xpoints[i] * Math.cos(theta) - region.ypoints[i] * Math.sin(theta));
			newY[i] = (int)(region.xpoints[i] * Math.sin(theta) + region.ypoints[i] * Math.cos(theta));
		}
		
		Polygon newPolygon = new Polygon(newX, newY, length);
		return newPolygon;

	}
	
	protected Polygon flipXYPolygon(Polygon region, boolean X, boolean Y) {
		int length = Math.max(region.xpoints.length, region.ypoints.length);
		
		int newX[]= new int[length];
		int newY[]= new int[length];
		
		// With neither flag set, the same Polygon instance is returned without copying.
		if (X==false && Y==false ) {
			return region;
		}
		else if (X==true && Y==true) {
			// Flipping both axes negates every coordinate, which is the same as a 180 degree turn
			// about the origin.
			for (int i = 0; i < length; i++){
				newX[i]= - region.xpoints[i];
				newY[i]= - region.ypoints[i];
			}
			Polygon newPolygon = new Polygon(newX,newY,length);
			return newPolygon;	
		}
		else {
			// Only one of these two loops runs, because the case with both flags set was handled
			// above.
			if (X==true){
				for (int i = 0; i < length; i++){
					newX[i]= - region.xpoints[i];
					newY[i]= region.ypoints[i];
				}
			}
			if (Y==true){
				for (int i = 0; i < length; i++){
					newX[i]=  region.xpoints[i];
					newY[i]= - region.ypoints[i];
				}
			}
			Polygon newPolygon = new Polygon(newX, newY, length);
			return newPolygon;		
		}
		
	}
	
	protected Polygon scalePolygon(Polygon region, double sx, double sy) {
		int length = Math.max(region.xpoints.length, region.ypoints.length);
		int newX[]= new int[length];
		int newY[]= new int[length];

		for (int i = 0; i < length; i++){
			// Each product is truncated to int, so with sx=0.5, x=3 becomes 1.
			newX[i] = (int)(region.xpoints[i] * sx);
			newY[i] = (int)(region.ypoints[i] * sy);
		}
		Polygon tempPolygon = new Polygon(newX, newY, length);
		return tempPolygon;

	}
	
	protected Polygon translatePolygon(Polygon region, double tx, double ty) {
		int length = Math.max(region.xpoints.length, region.ypoints.length);
		int newX[]= new int[length];
		int newY[]= new int[length];

		for (int i = 0; i < length; i++){
			// The translation is added after scaling, so tx and ty are in output pixels and are
			// not multiplied by the scale.
			newX[i] = (int)(region.xpoints[i] + tx);
			newY[i] = (int)(region.ypoints[i] + ty);
		}
		Polygon tempPolygon = new Polygon(newX, newY, length);
		return tempPolygon;

	}
	
	/**
	 * Does nothing to the angle when fimg is null, apart from recomputing the radians from the
	 * current degrees.
	 */
	private void setRotation(FITSImage fimg) {

		TrueNorthCalculation trueNorth = null;
		double imagePA = Double.NaN;
		if (fimg != null) {
			trueNorth = new TrueNorthCalculation(fimg);
			imagePA = trueNorth.getPositionAngle();
			if (Double.isNaN(imagePA)) {
				if (DEBUG) System.out.println("Overlay.setRotation: TrueNorthCalculation didn't return a position angle.");
				
				// Without a position angle, the offset alone becomes the rotation.
				this.rotateThetaDegrees = this.overlayRotOffs;
				this.rotateThetaRadians = rotateThetaDegrees * Math.PI / 180.0;
			}
			else {
				if (DEBUG) System.out.println("Overlay.setRotation: imagePA="+imagePA+" [deg].");
				if (Double.isNaN(this.overlayRotOffs)) {
					this.overlayRotOffs=0;
				}
				// Keeps the result positive. Example: offset 40 and angle 10 give 30 degrees;
				// offset 0 and angle 30 give 360 - 30 + 0 = 330 degrees.
				if (this.overlayRotOffs >imagePA) {					
					this.rotateThetaDegrees = this.overlayRotOffs - imagePA;
			    	
				}
				else {
				
					// When the offset equals the position angle, this gives 360 degrees, a full
					// turn.
					this.rotateThetaDegrees = 360 -imagePA +this.overlayRotOffs ;
				

				}
			}
		}
		this.rotateThetaRadians = this.rotateThetaDegrees * Math.PI / 180.0;
		
		if (DEBUG) System.out.println("Overlay.setRotation: overlay rotation="+this.rotateThetaDegrees+" [deg]");

	}
	
	/**
	 * Get the overlay URL, action and optional parameters from a vector.
	 */
private boolean parseArgVector(Vector vArgIn) {
			
		// URL of the overlay file.
		String strUrl = null;
		
		// String containing the action, e.g., ADD, REMOVE, etc.
		String strAction = null;
		
		// Integer indicating that overlay should be (0) removed or (1) added.
		int indxAction = 0;
		
		// NaN marks an argument that was not supplied, so the fields below keep their current
		// values.
		double rax = Double.NaN;
		double decx = Double.NaN;
		double rotx =Double.NaN;
		Color cx = Color.yellow; //default
		
		// Declare local variables necessary for parsing the vector element.
		final String METHOD_NAME = "Overlay.parseArgVector: ";

		// Check if the vector argument is null.
		if (vArgIn == null) {
			if (DEBUG) System.out.println(METHOD_NAME+"WARNING - Vector "+
					"argument is empty.");
			return false;
		}

		// Check whether the vector has content.
		if (vArgIn.size() < 2) {
			// At least the URL and the action are required, at indexes 0 and 1.
			if (DEBUG) System.out.println(METHOD_NAME+" contains NO data");	
			return false;
		}

		// Extract the overlay URL.
		if (vArgIn.elementAt(0) instanceof String) {
			// create a new string from the the URL
			strUrl = new String((String) vArgIn.elementAt(0));
		
		} else {
			if (DEBUG) System.out.println(METHOD_NAME+"WARNING - 1st Element "+
					"of Vector is NOT a string");
			return false;
		}
		
		// Extract the overlay action.
		if (vArgIn.elementAt(1) instanceof String) {
			// create a new string from the action
			strAction = new String((String) vArgIn.elementAt(1));
			
			// convert string action to uppercase
			strAction = strAction.toUpperCase();
			
			// The comparison is made after upper-casing, so "add" and "Add" are accepted too; any
			// other action rejects the whole vector.
			if (strAction.compareTo("ADD") == 0) {
				indxAction = 1;
			} else if (strAction.compareTo("REMOVE") == 0) {
				indxAction = 0;
			} else{
							
				if (DEBUG) System.out.println(METHOD_NAME+"WARNING - " +
						"overlay action ("+strAction+") is unkown.");
				
				return false;
			}
			
		} else {
			if (DEBUG) System.out.println(METHOD_NAME+"WARNING - " +
					"2nd Element of Vector is NOT a string");
			return false;
		}
		
		// Remaining elements are tag/value pairs.
		for (int idx=2; idx<vArgIn.size()-1; idx+=2) {
			
			// Tags sit at even indexes from 2, each followed by its value. A final tag with no
			// value after it is never read, and a value of the wrong type is logged and skipped.
			String strParam = null;
			
			if (vArgIn.elementAt(idx) instanceof String) {
				// create a new string from the parameter tag
				strParam = new String((String) vArgIn.elementAt(idx));
				
				// convert parameter tag to uppercase
				strParam = strParam.toUpperCase();
			
				if (strParam.compareTo("RA") == 0) {
					if (vArgIn.elementAt(idx+1) instanceof Double) {
						rax = ((Double) vArgIn.elementAt(idx+1)).doubleValue();
						} else {
													
							if (DEBUG) System.out.println(METHOD_NAME+"WARNING - " +
									"Parameter RA is NOT of type Double as required.");
						}
					} else if (strParam.compareTo("DEC") == 0) {
									if (vArgIn.elementAt(idx+1) instanceof Double) {
									decx = ((Double) vArgIn.elementAt(idx+1)).doubleValue();
																			
					} else {
												
					if (DEBUG) System.out.println(METHOD_NAME+"WARNING - " +
					"Parameter Dec is NOT of type Double as required.");
					}						
				} else if (strParam.compareTo("ROTATION") ==0) {
				if (vArgIn.elementAt(idx+1) instanceof Double) {
				rotx = ((Double)vArgIn.elementAt(idx+1)).doubleValue();
				
				} else {
				if (DEBUG) System.out.println(METHOD_NAME+"WARNING - "+ 
				"Parameter Rotation is NOT of type Double as required.");
				}
			} else if (strParam.compareTo("COLOR")==0) {
				if (vArgIn.elementAt(idx+1) instanceof Color) {
					cx = (Color)vArgIn.elementAt(idx+1);
					
					
					} else {
					if (DEBUG) System.out.println(METHOD_NAME+"WARNING - "+
							"Parameter Color is NOT of type Color as required.");
					
					}
					
			}

			} else {
				
				if (DEBUG) System.out.println(METHOD_NAME+"WARNING - " +
						"Didn't find expected String tag at vector index "+
						idx+".");
			}
		}
		
		
			// Set the overlay parameters.
			
			this.urlString = new String(strUrl);
			
			// The stored value changes only for arguments that were given and had the right type.
			if (Double.isNaN(rax) == false) {
			this.raDegrees = rax;
			}
			if (Double.isNaN(decx)==false){
			this.decDegrees = decx;
			}
			if (Double.isNaN(rotx)==false){
			this.overlayRotOffs = rotx;
			}
			// Compared by reference, so a Color passed as exactly Color.yellow leaves the stored
			// color alone.
			if (cx!=Color.yellow){
			this.color = cx;
			}
			
				
			if (DEBUG) {
			System.out.println(METHOD_NAME+"urlString="+strUrl);
			System.out.println(METHOD_NAME+"raDegrees="+rax+" [deg]");
			System.out.println(METHOD_NAME+"decDegrees="+decx+" [deg]");
			System.out.println(METHOD_NAME+"HST Position Angle="+rotx+" [deg]");
			System.out.println(METHOD_NAME+"color=" +cx);
			
			}
			// Called with the current fimg, which is still null when reached through the Vector
			// constructor, so the new offset takes effect only once setImage supplies an image.
			setRotation(this.fimg); 
			
		return true;
	}

		/**
		 * Replaces the image and recomputes the rotation from its position angle and the stored
		 * offset; the loaded polygons are kept.
		 */
		public void setImage(FITSImage image) {
			this.fimg = image; 
			setRotation(fimg);
		}
}
