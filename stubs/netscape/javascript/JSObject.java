/*
 * Stand-in for the browser's bridge to the page's JavaScript (the Java plug-in's
 * netscape.javascript.JSObject). The browser is a host and is not rebuilt here: this is
 * the window of a page in which every name is defined, and eval writes the script it is
 * given to standard output as one line, so a run shows what the page was asked to do.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object getMember(String name) {
        // getMember gives this window for any name here, where the real JSObject gives the named
        // member's value.
        return this;
    }

    public Object eval(String script) {
        System.out.println(script);
        return null;
    }
}
