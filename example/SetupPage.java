/*
 * Example: plays the part of the browser and its Java plug-in, which cannot be had here.
 * It loads the real dsSetupApplet into a page, gives it the page's parameters, calls init() and
 * start(), then makes the page's JavaScript calls, and prints the page as the applet left it.
 *
 *   java --limit-modules java.se -Djava.awt.headless=false -cp target/classes:target/test-classes \
 *       SetupPage <page address> [name=value | document.cookie=name=value]... [-- "method arg..."...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSObject;

/**
 * Serves as both the applet's stub and its context, so every parameter lookup, base address and
 * showDocument call the applet makes lands in this object's fields.
 */
public class SetupPage implements AppletStub, AppletContext {
    final dsSetupApplet applet = new dsSetupApplet();
    /**
     * Field initializers run in textual order, so this lookup gets the finished applet; because
     * windows are found by applet instance, the page and the applet share one window.
     */
    final JSObject window = JSObject.getWindow(applet);
    final Map<String, String> parameters = new HashMap<String, String>();
    /** each address the applet showed, with its target */
    final List<String> shown = new ArrayList<String>();
    private final URL address;

    /** A page at this address with applet parameters "name=value" and page cookies "document.cookie=name=value". */
    SetupPage(String address, String... arguments) throws Exception {
        this.address = new URL(address);
        for (String argument : arguments) {
            int eq = argument.indexOf('=');
            if (argument.startsWith("document.cookie=")) {
                // The first '=' ends the prefix, so 'document.cookie=a=1' runs document.cookie =
                // 'a=1'; before init(), and the applet sees the cookie from the start.
                window.eval("document.cookie = '" + argument.substring(eq + 1) + "';");
            } else {
                // Splits at the first '=', so 'a=b=c' sets a to b=c; a later argument with the
                // same name replaces an earlier one.
                parameters.put(argument.substring(0, eq), argument.substring(eq + 1));
            }
        }
        // The stub is set only after the parameters are filled; init() is left to the caller.
        applet.setStub(this);
    }

    /** One call of the page's JavaScript: the applet's public method of that name, as the plug-in's bridge finds it. */
    Object call(String name, String... arguments) throws Exception {
        // Takes the first public method, inherited ones included, whose name and parameter count
        // match; the arguments are always Strings, so a match with other parameter types makes
        // invoke throw IllegalArgumentException.
        for (Method method : applet.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == arguments.length) {
                return method.invoke(applet, (Object[]) arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static void main(String[] args) throws Exception {
        // With args address, a=1, --, 'isReady': calls is 2 and end is 2, so the page gets only
        // a=1 and the call loop starts at index 3; without -- every argument after the address is
        // a parameter.
        int calls = Arrays.asList(args).indexOf("--");
        int end = calls < 0 ? args.length : calls;
        SetupPage page = new SetupPage(args[0], Arrays.copyOfRange(args, 1, end));
        page.applet.init();
        page.applet.start();
        for (int ix = end + 1; ix < args.length; ix++) {
            // Each call is one argument split on single spaces: 'waitPreauthCookie 10' calls
            // waitPreauthCookie with "10".
            String[] words = args[ix].split(" ");
            String[] arguments = Arrays.copyOfRange(words, 1, words.length);
            Object result = page.call(words[0], arguments);
            System.out.println(words[0] + "(" + String.join(", ", arguments) + ") = " + result);
        }
        // stop() and destroy() run before printing, so the output shows what the applet left
        // behind after shutting down.
        page.applet.stop();
        page.applet.destroy();
        System.out.println("page:");
        System.out.print(page.window);
        System.exit(0);
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return address; }
    public URL getCodeBase() { return address; }
    public String getParameter(String name) { return parameters.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    /**
     * No target means _self, which gives the same entry the two-argument form records.
     */
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) {
        shown.add(url + " " + target);
        System.out.println("showDocument " + url + " " + target);
    }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.<Applet>singletonList(applet)); }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
