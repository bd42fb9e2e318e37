/*
 * Displays a FITS image in a scrolling canvas at a chosen zoom, building the AWT image from the
 * FITS data's 8-bit pixel map and colour model. setImage and the colour-observer update create the
 * image through MemoryImageSource. redoImage and setZoomDo size the scrollable virtual area from
 * the image dimensions, which may arrive later through imageUpdate. imgw and imgh hold -1 until
 * those dimensions are known, and sizeSet keeps setVirtualSize from resizing again until a zoom or
 * a new image clears it. Painting draws the image offset by the scroll position, then the optional
 * overlay.
 */
package jipa;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.util.Observable;
import java.util.Observer;

public class ImageCanvas extends ScrollCanvas implements Observer, ImageObserver  {
    
    public static final String CLASSNAME = "ImageCanvas";
    public static boolean DEBUG = false;
    
    private Status status;
    private JIPACore parent = null;
    private FITSImage fimg = null;
    private SerIndexColorModel cm = null;
    // Scaling:
    private double scale;
    /**
     * Image width and height in pixels, -1 until reported by the image.
     */
    private int imgw = -1;
    private int imgh = -1;
    private int xshift, yshift;     
    /**
     * True once the virtual size for the current zoom has been applied; setVirtualSize ignores
     * calls while it is set.
     */
    private boolean sizeSet;
    /**
     * Set when the image reports a complete frame or all bits.
     */
    private boolean loaded;
    private boolean newEqFlag; 
    /**
     * The generator flag the current 8-bit array was built with; update rebuilds the array only
     * when newEqFlag differs from it.
     */
    private boolean eqFlag;
    // GIF Overlay:
    private boolean showOvl = false;
    private Overlay fov = null;
    // Colors:
    private ColorGenerator cg = null;
    /**
     * Guards addColorObserver so the canvas registers as an observer only once.
     */
    private boolean observeColors = false;
    
    /**
     * getWidth/getHeight return -1 while the image is still loading and register this canvas to
     * hear the size later. With this constructor scale stays 0.0, which setZoomDo treats as having
     * no earlier zoom.
     */
    public ImageCanvas(JIPACore parent, ColorGenerator cg) {
        this.parent = parent;
        this.status = parent.status;
        this.cg = cg;
        if(parent.fimg != null) {
            this.fimg = parent.fimg;
            if(parent.fimg.img != null) {
                imgw = fimg.img.getWidth(this);
                imgh = fimg.img.getHeight(this);
            }
        }
    }
    
    public ImageCanvas(JIPACore parent, ColorGenerator cg, double scale) {
        this(parent, cg);
        this.scale = scale;
    }
    
    /**
     * Builds the 8-bit array with the generator's current flag, creates a fresh AWT image from it,
     * and restarts loading and sizing at the given zoom. Returns false, with a status message,
     * when fimg is null or the array cannot be built.
     */
    public boolean setImage(FITSImage fimg, double scale) {
        this.scale = scale;
        
        if(DEBUG) System.out.println("ImageCanvas.setImage:");
        
        if(fimg == null) {
            System.err.println("ImageCanvas.setImage: INTERNAL ERROR - Image undefined.");
            status.setText("Image undefined.", Status.INTERNAL_ERROR);
            return(false);
        }
        
        status.setText("Building display array ...", Status.INFO);
        this.fimg = fimg;
        eqFlag = cg.getEqFlag();
        try {
            fimg.create8BitArray(eqFlag);
        } catch(FITSException fe) {
            fe.printStackTrace();
            status.setText(fe.getMessage(), Status.ERROR, true); // beep
            return(false);
        }
        // Create the image:
        fimg.img = createImage(new MemoryImageSource(fimg.w, fimg.h, fimg.getColorModel(), fimg.getImageMap(), 0, fimg.w));
        
        // Trigger image loading:
        imgw = fimg.img.getWidth(this);
        imgh = fimg.img.getHeight(this);
        // redoImage resets both sizes to -1, so the values just read only serve to start image
        // production.
        redoImage(fimg.img); 
        
        return(true);
    }
    
    /**
     * Installs newImg and clears size and load state, so the next size report, here or in
     * imageUpdate, sets the virtual area afresh for the current scale.
     */
    public void redoImage(Image newImg) {
        if(DEBUG) System.out.println("ImageCanvas.redoImage:");
        fimg.img = newImg;
        sizeSet = false;
        loaded = false; 
        imgw = imgh = -1;
        fimg.img.getWidth(this); // loading ...
        setZoomDo(scale);
    }
    
    public double getZoom() {
        return(scale);
    }
    
    public void setZoom(double zoom) {
        if(DEBUG) System.out.println("ImageCanvas.setZoom: zoom=" + zoom);
        // An unchanged zoom does nothing, which also ends setVirtualSize's setZoom(1.0) fallback
        // once scale is already 1.
        if(zoom != scale && fimg.img != null) setZoomDo(zoom);
    }
    
    /**
     * Rescales the virtual area to zoom. When an earlier scale exists, it first shifts the scroll
     * position so the image point at the viewport centre stays centred.
     */
    private void setZoomDo(double zoom) {  
    /*  math for iterative zooming  */
        Dimension actual = size();
        Dimension newSize = new Dimension(0,0);
        Point oldVisCenter = new Point(0,0);
        Point newVisCenter = new Point(0,0);
        Point relPos = getRelPos();
        double zoomRatio;
        if(DEBUG) System.out.println("ImageCanvas.setZoomDo: zoom=" + zoom);
        if(fimg.img == null) return;
        // A near-zero zoom is ignored and leaves scale unchanged.
        if(Math.abs(zoom) < 0.0001) return;
        // A near-zero scale means there is no earlier zoom to compare against, so only the size
        // wait runs and the scroll position is left alone.
        if(Math.abs(scale) < 0.0001) {
            // Catch divide by zero:
            // Image size not initialized ==> blocking wait:
            while(imgw < 0 || imgh < 0)  {
                    imgw = fimg.img.getWidth(this);
                    imgh = fimg.img.getHeight(this);
            }
        } else {
            // Example: a 400x300 viewport scrolled to (100, 50), zooming from scale 1 to 2. The
            // ratio is 2, the old centre (300, 200) becomes (600, 400), so the scroll position
            // moves by (300, 200) to (400, 250).
            zoomRatio = zoom / scale;
            oldVisCenter.x = actual.width/2 + relPos.x; 
            oldVisCenter.y = actual.height/2 + relPos.y; 
            newVisCenter.x = (int)((double)oldVisCenter.x*zoomRatio); 
            newVisCenter.y = (int)((double)oldVisCenter.y*zoomRatio); 
            relPos.x += newVisCenter.x - oldVisCenter.x;
            relPos.y += newVisCenter.y - oldVisCenter.y;
        // Image size not initialized ==> blocking wait:
            while(imgw < 0 || imgh < 0)  {
                imgw = fimg.img.getWidth(this);
                imgh = fimg.img.getHeight(this);
            }
            if(DEBUG) {
                System.out.println("ImageCanvas.setZoomDo: zoomRatio=" + zoomRatio);
                System.out.println("ImageCanvas.setZoomDo: oldVisCenter=" + oldVisCenter.toString());
                System.out.println("ImageCanvas.setZoomDo: newVisCenter=" + newVisCenter.toString());
                System.out.println("ImageCanvas.setZoomDo: actual=" + actual.toString());
                System.out.println("ImageCanvas.setZoomDo: relPos=" + relPos.toString());
                System.out.println("ImageCanvas.setZoomDo: imgw=" + imgw);
                System.out.println("ImageCanvas.setZoomDo: imgh=" + imgh);
            }
            setRelPos(relPos);
        }
        // Virtual size is image size times zoom, truncated; 512x512 at 0.75 gives 384x384.
        newSize.width = (int)(imgw*zoom);
        newSize.height = (int)(imgh*zoom);
        scale = zoom;
        // Cleared so setVirtualSize applies the new size instead of ignoring it.
        sizeSet = false;
        setVirtualSize(newSize.width, newSize.height);
    }
    /* ---------------------------------- setVirtualSize ---------------------------------*/
    protected void setVirtualSize(int width, int height) {
        if(DEBUG) System.out.println("ImageCanvas.setVirtualSize:");
        if(sizeSet)  return;   
        status.setText("Updating image ...", Status.INFO);
        if(width == 0 || height == 0) {
            // Trigger image loading and setting virtual size to true image size:
            setZoom(1.0); 
            status.setPrevStatus(); 
            return;
        }
        virtual = new Dimension(width,height);
        invalidate();
        scrollParent.validate();
        sizeSet = true;
        status.setPrevStatus(); 
    }
    
    /**
     * Returns null until both image dimensions are known.
     */
    public Dimension getImageSize() {
        if(fimg != null && imgw >= 0 && imgh >= 0) {
            return(new Dimension(imgw, imgh));
        } else 
            return(null);
    }
    
    /**
     * Acts only on generator notifications with addressee 2 or -1. It installs the new colour
     * model, rebuilds the 8-bit array only when the generator's flag changed, then recreates the
     * AWT image so the new colours show.
     */
    public void update(Observable o, Object arg) {
        int addressee = cg.getAddressee();
        if(addressee != 2 && addressee != -1)  return;
        if(DEBUG) System.out.println("ImageCanvas.update(II):");
        if(fimg == null) {
            System.err.println("ImageCanvas.update(II): ERROR - FITS image undefined.");
            return;
        }
        status.setText("Updating image ...", Status.INFO);
        // arg must be the ColorGenerator itself, or the cast throws ClassCastException.
        cg = (ColorGenerator)arg;
        cm = cg.getImgColorModel();
        fimg.setColorModel(cm);
        newEqFlag = cg.getEqFlag(); 
        if(eqFlag != newEqFlag) {
            if(DEBUG) System.out.println("ImageCanvas.update(II): eqFlag changed to " + newEqFlag);
            eqFlag = newEqFlag;
            try {
                fimg.create8BitArray(eqFlag);
            } catch(Exception e) {
                e.printStackTrace();
                status.setText(e.getMessage(), Status.ERROR, true); // beep
                return;
            }
        }
        // The image is recreated without redoImage, so the known sizes, zoom and scroll position
        // are kept.
        fimg.img = createImage(new MemoryImageSource(fimg.w, fimg.h, fimg.getColorModel(), fimg.getImageMap(), 0, fimg.w));        
        repaint(); 
        status.setPrevStatus(); 
    }
    
    /**
     * Overrides the default clear-then-paint and paints straight through doPaint.
     */
    public void update(Graphics g) {
        if(DEBUG) System.out.println("ImageCanvas.update(I): ");
        if(fimg != null)  doPaint(g, fimg.w, fimg.h);
    }
    
    public void setHorizontalScroll(int x) {
    /*  Compute Scrollbar Line Increment on-the-fly.
    */
        super.setHorizontalScroll(x);
        Dimension actual = virtualSize();
        // Line increment is the zoom truncated to an int, at least 1: scale 3.5 gives 3 and scale
        // 0.5 gives 1, so when zoomed in one arrow click moves by about one image pixel.
        int incr = Math.max((int)scale, 1);
        if(actual.width > x)  {
            hScroll.setLineIncrement(incr);
        }
    }
    
    /**
     * Same rule as the horizontal bar, applied to the virtual height.
     */
    public void setVerticalScroll(int y) {
        super.setVerticalScroll(y);
        Dimension actual = virtualSize();
        int incr = Math.max((int)scale, 1); 
        if(actual.height > y)  {
            vScroll.setLineIncrement(incr);
        }
    }
    
    /**
     * Image producer callback for the current image only. It returns true while more updates are
     * wanted. It returns false when the image is complete, has failed, or is no longer fimg.img,
     * which stops further callbacks for it.
     */
    public boolean imageUpdate(Image img, int flags,
            int x, int y, int w, int h) {
        boolean repaint = true;
        boolean dopaint = false;
        if(DEBUG) System.out.println("ImageCanvas.imageUpdate:");
        if(img != fimg.img) return(false);
        // Once both sizes arrive they are recorded and the virtual area becomes size times scale;
        // 512x400 at scale 1.5 gives 768x600.
        if((flags & ImageObserver.WIDTH) != 0 && (flags & (ImageObserver.HEIGHT)) != 0) {
            if(DEBUG) {
                System.out.println("ImageCanvas.imageUpdate: got WIDTH and HEIGHT -> repaint");
                System.out.println("ImageCanvas.imageUpdate: scale=" + scale);
            }
            
            // Without a scroll parent the sizes are not recorded here.
            if(scrollParent != null) { 
            //  Tell ScrollCanvas the image size so it can set up the scrollbars properly:
                imgw = w;
                imgh = h;
                if(imgw > 0 && imgh > 0)  {
                    setVirtualSize((int)(imgw*scale), (int)(imgh*scale));
                }
            }
            dopaint = true;
        }
        if(DEBUG) {
            System.out.println("ImageCanvas.imageUpdate: loaded=" + loaded);
            System.out.println("ImageCanvas.imageUpdate: dopaint=" + dopaint);
        }
        // A complete frame or image marks it loaded and asks for no further updates.
        if(((flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0 )) {
            if(DEBUG) System.out.println("ImageCanvas.imageUpdate: got FRAMEBITS | ALLBITS -> repaint");
            dopaint = true;
            loaded = true;
            repaint = false;
        }
        // On error, no repaint is triggered and no more updates are requested.
        if(((flags & (ImageObserver.ERROR)) != 0) ) {
            dopaint = repaint = false;
        }
        // Last step ...
        if(DEBUG && dopaint) System.out.println("ImageCanvas.imageUpdate: forcing call to update()"); 
        if(dopaint) repaint();
        return(repaint);
    }
    
    /**
     * Clears the margins, then draws the image at the negative scroll offset, scaled to the
     * virtual size unless the zoom is 1, and paints the overlay on top. If the sizes are not yet
     * known, it only queries them so imageUpdate reports them later. An OutOfMemoryError from
     * scaling is reported in the status line; otherwise the previous status is restored.
     */
    public void doPaint( Graphics g, int width, int height ) {
        int memError = 0;
        
        status.setText("Updating image ...", Status.INFO);
        if(DEBUG) System.out.println("ImageCanvas.doPaint:");
        Color bgrd = getBackground();
        g.setColor(bgrd);
        clearCanvasMargins(g);
        if(fimg != null && fimg.img != null) {
            if(imgw >= 0 && imgh >= 0) {
            // Image has been loaded:
                if(Math.abs(scale-1.0) < 0.001) { // == 1.0 (imprecise computation)
                    g.drawImage(fimg.img, -relX, -relY, bgrd, this);
                    drawOverlay(g);
                } else {
                    Dimension actual = virtualSize();
                    try {
                        g.drawImage(fimg.img, -relX, -relY, actual.width, actual.height, bgrd, this);
                        drawOverlay(g); 
                    } catch(OutOfMemoryError e) {
			            System.err.println("ImageCanvas.doPaint: ERROR - Not enough memory to zoom.");
			            memError = 1;
                    }
                }
            } else {
                // These queries keep the producer reporting sizes to imageUpdate, which then
                // repaints.
                fimg.img.getWidth(this); 
                fimg.img.getHeight(this); 
                if(DEBUG) System.out.println("ImageCanvas.doPaint: fillRect(0, 0, " + width + ", " + height + ")");
            }
        } else {
            if(DEBUG) System.out.println("ImageCanvas.doPaint: fillRect(0, 0, " + width + ", " + height + ")");
            // With no image the overlay is still drawn if one is set.
            drawOverlay(g); 
        }
        if(memError != 0) 
        	status.setText("ERROR - Not enough memory to zoom.", Status.ERROR, true); // beep
        else 
        	status.setPrevStatus(); 
    }
    
    /**
     * Registers with the first generator passed; later calls, even with another generator, are
     * ignored.
     */
    public synchronized void addColorObserver(ColorGenerator cg) {
        if(!observeColors)  {
            cg.addObserver(this);
            observeColors = true;
        }
    }
    
    public void setOverlay(Overlay fov) {
        this.fov = fov;
    }
    
    /**
     * Passes the parent's flip state, the zoom (used again as scale factor) and a reference point
     * at the virtual area's centre minus the scroll offset. Example: virtual 800x600 scrolled to
     * (100, 50) gives (300, 250).
     */
    private void drawOverlay(Graphics g) {
        boolean flipX = parent.getFlipX();
        boolean flipY = parent.getFlipY();
        double zoom = getZoom();
        double scaleFactor = zoom;
        if(fov == null) {
            if(DEBUG) System.out.println("ImageCanvas.drawOverlay: WARNING - No overlay defined.");
            return;
        } else {
            Dimension actualSize = virtualSize();
            int refPosX = actualSize.width/2-relX; 
            int refPosY = actualSize.height/2-relY;
            fov.paintComponent(g, flipX, flipY, zoom, scaleFactor, refPosX, refPosY);
        }
    }
}
