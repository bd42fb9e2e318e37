package jipa;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 *  Defines properties of JIPA image display Bean:
 *      argv, formInterface, userObject
 *
 */
public class JIPABeanInfo extends SimpleBeanInfo {
    
    public static final String CLASSNAME = "JIPABeanInfo";
    public static boolean DEBUG = false;
    
    private static final Class beanClass=JIPA.class;
    
    /**
	 * Defines bean properties:
	 *
	 * @return Array of PropertyDescriptors describing the properties
	 * supported by this bean: <code>argv</code>, <code>formInterface</code>
	 * and <code>userObject</code>.
	 * @see SimpleBeanInfo#getPropertyDescriptors
	 */
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor rv = new PropertyDescriptor("argv", beanClass);
            PropertyDescriptor cgi = new PropertyDescriptor("formInterface", beanClass);
            PropertyDescriptor obj = new PropertyDescriptor("userObject", beanClass);
            
            rv.setBound(false); // No property change events guaranteed
            cgi.setBound(false); // No property change events guaranteed
            // Only userObject is declared bound; no change events are promised for argv or
            // formInterface.
            obj.setBound(true); // Bound property
            
            return(new PropertyDescriptor[] {rv, cgi, obj});
        } catch(IntrospectionException ex) {
            // The checked IntrospectionException is turned into an Error.
            throw new Error(ex.toString());
        }
    }
    
    /**
	 * Returns index of property argv.
	 * @see #getPropertyDescriptors
	 */
    public int getDefaultPropertyIndex() {
        // Index 0 is argv, matching the array order in getPropertyDescriptors.
        return 0;
    }

    /**
	 * Loads 16x16 and 32x32 JIPA icons.
	 *
	 * @see SimpleBeanInfo#getIcon
	 */
    public java.awt.Image getIcon(int iconType) {
        // Mono requests get the same GIF as color; any other icon type gets null.
        if(iconType == BeanInfo.ICON_COLOR_16x16 || iconType == BeanInfo.ICON_MONO_16x16) {
            return loadImage("JIPAIcon16.gif");
        }
        if(iconType == BeanInfo.ICON_COLOR_32x32 || iconType == BeanInfo.ICON_MONO_32x32) {
            return loadImage("JIPAIcon32.gif");
        }
        return null;
    }
}
