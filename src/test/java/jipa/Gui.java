package jipa;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Drives the viewer as its user does: started with argv, menu items and buttons through the
 * AWT 1.0 events that the program handles.
 */
final class Gui {

    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // Gives up after 20 s and polls every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** JIPA given argv, then init(); waits until the start image (if any) is loaded. */
    static JIPA start(String... argv) throws InterruptedException {
        JIPA jipa = new JIPA();
        jipa.setArgv(argv);
        // init() may start the first load on another thread, so the method waits for it before
        // returning.
        jipa.init();
        waitUntilIdle();
        return jipa;
    }

    /** Waits until no Invoker (loading) thread runs. */
    static void waitUntilIdle() throws InterruptedException {
        // Looks at every live thread of the JVM.
        waitFor("load", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof Invoker));
    }

    static MenuItem item(JIPACore core, int menu, int index) {
        return core.frame.getMenuBar().getMenu(menu).getItem(index);
    }

    /** Chooses a menu item as AWT delivers it to the frame. */
    static void choose(JIPACore core, MenuItem item) {
        // Calls the AWT 1.0 action handler directly on the caller's thread, with the label as its
        // argument.
        core.frame.action(new Event(item, Event.ACTION_EVENT, item.getLabel()), item.getLabel());
    }

    /** Runs on the event dispatch thread, as the user's actions do, and waits for it. */
    static void onEdt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    /** Presses a button (or ticks a checkbox) of a window. */
    static void click(final Component target) throws Exception {
        onEdt(() -> {
            // The window's handleEvent handles the button events, so the walk goes up to it; the
            // target must lie inside a Window.
            Component c = target;
            while (!(c instanceof Window)) c = c.getParent();
            c.handleEvent(new Event(target, Event.ACTION_EVENT, null));
        });
    }

    static <T> T find(Container in, Class<T> type, String label) {
        for (Component c : in.getComponents()) {
            // The label is matched only on Buttons, so with another type a non-null label never
            // matches. The search is depth-first and takes the first hit.
            if (type.isInstance(c) && (label == null || label.equals(c instanceof java.awt.Button ? ((java.awt.Button) c).getLabel() : null))) return type.cast(c);
            if (c instanceof Container) {
                T t = find((Container) c, type, label);
                if (t != null) return t;
            }
        }
        return null;
    }

    static <T extends Window> T window(final Class<T> type) throws InterruptedException {
        waitFor(type.getSimpleName(), () -> shown(type) != null);
        return shown(type);
    }

    static <T extends Window> T shown(Class<T> type) {
        // The first showing window of the type, or null.
        for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) return type.cast(w);
        return null;
    }

    /** Dismisses the modal error dialog that Status opens, which holds the loading thread. */
    static void dismissErrorDialog() throws InterruptedException {
        waitFor("error dialog", () -> errorDialog() != null);
        errorDialog().dispose();
    }

    private static Dialog errorDialog() {
        for (Window w : Window.getWindows())
            if (w instanceof Dialog && w.isShowing() && "ERROR".equals(((Dialog) w).getTitle())) return (Dialog) w;
        return null;
    }

    static String path(byte[] fits) throws Exception {
        // The file is a temporary one, deleted on exit.
        File f = FitsFiles.write(fits, ".fits");
        return f.getPath();
    }
}
