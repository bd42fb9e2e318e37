/*
 * Loads one named image on its own thread by calling the parent core's loadImage2 from run, so the
 * work runs outside the thread that starts it.
 */
package jipa;

public class Invoker extends Thread {
    
    public static final String CLASSNAME = "Invoker";
    public static boolean DEBUG = false;
    
    private JIPACore parent = null;
    private String filename = null;
    
    public Invoker(JIPACore parent, String filename) {
        this.parent = parent;
        this.filename = filename;
    }
    
    public void run() {
        if(DEBUG)  System.out.println("Invoker.run: filename=<" + filename + ">");
        parent.loadImage2(filename); 
        if(DEBUG) System.out.println("Invoker.run: Done.");
    }
}
