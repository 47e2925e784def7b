/*
 * Stand-in for the browser's LiveConnect class netscape.javascript.JSObject, which came with the
 * browser's Java plug-in and cannot be had here. It is not packed into the applet's jar.
 * It plays one page per applet: a window with page variables and a document with cookies.
 * eval() carries out the plain statements the applet sends ("name = value;" and
 * "document.cookie = '<JavaScript string>';"); call() records a call of a page function.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSObject {
    private static final Map<Applet, JSObject> windows = new IdentityHashMap<Applet, JSObject>();

    private final Map<String, Object> members = new LinkedHashMap<String, Object>();
    /** the document's cookies: name to the whole text assigned, attributes included */
    private final Map<String, String> cookies = new LinkedHashMap<String, String>();
    private final List<String> calls = new ArrayList<String>();

    public static synchronized JSObject getWindow(Applet applet) {
        JSObject window = windows.get(applet);
        if (window == null) {
            window = new JSObject();
            window.members.put("document", new JSObject());
            windows.put(applet, window);
        }
        return window;
    }

    public synchronized Object getMember(String name) {
        if (!name.equals("cookie")) {
            return members.get(name);
        }
        StringBuilder text = new StringBuilder();
        for (String cookie : cookies.values()) {
            int end = cookie.indexOf(';');
            text.append(text.length() > 0 ? "; " : "").append(end < 0 ? cookie : cookie.substring(0, end));
        }
        return text.toString();
    }

    /**
     * Handles only "name = value;" and document.cookie assignments and always returns null,
     * whereas the browser's eval runs any JavaScript and returns the last expression's value.
     */
    public synchronized Object eval(String script) {
        int at = 0;
        while (script.substring(at).trim().length() > 0) {
            int eq = script.indexOf('=', at);
            int end = script.indexOf(';', at);
            if (eq < 0 || end < 0) {
                throw new IllegalArgumentException("not a statement: " + script.substring(at));
            }
            String name = script.substring(at, eq).trim();
            if (name.equals("document.cookie")) {
                StringBuilder value = new StringBuilder();
                int quote = script.indexOf('\'', eq);
                for (at = quote + 1; script.charAt(at) != '\''; at++) {
                    char ch = script.charAt(at);
                    if (ch == '\\' && script.charAt(at + 1) == 'u') {
                        value.append((char) Integer.parseInt(script.substring(at + 2, at + 6), 16));
                        at += 5;
                    } else {
                        value.append(ch == '\\' ? script.charAt(++at) : ch);
                    }
                }
                String cookie = value.toString();
                int nameEnd = cookie.indexOf('=');
                ((JSObject) members.get("document")).cookies.put(cookie.substring(0, nameEnd < 0 ? 0 : nameEnd).trim(), cookie);
                end = script.indexOf(';', at);
            } else {
                String value = script.substring(eq + 1, end).trim();
                members.put(name, value.matches("-?[0-9]+") ? (Object) Integer.valueOf(value) : value);
            }
            at = end + 1;
        }
        return null;
    }

    /**
     * Only records the call as text and returns null, whereas the browser's call runs the named
     * JavaScript function and returns its result.
     */
    public synchronized Object call(String name, Object[] args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int ix = 0; ix < args.length; ix++) {
            call.append(ix > 0 ? ", " : "").append(args[ix]);
        }
        calls.add(call.append(')').toString());
        return null;
    }

    /** The page as the applet left it: page variables, the cookies with their attributes, the functions called. */
    public synchronized String toString() {
        StringBuilder page = new StringBuilder();
        for (Map.Entry<String, Object> member : members.entrySet()) {
            if (member.getValue() instanceof JSObject) {
                for (String cookie : ((JSObject) member.getValue()).cookies.values()) {
                    page.append("document.cookie = ").append(cookie).append('\n');
                }
            } else {
                page.append(member.getKey()).append(" = ").append(member.getValue()).append('\n');
            }
        }
        for (String call : calls) {
            page.append("called ").append(call).append('\n');
        }
        return page.toString();
    }
}
