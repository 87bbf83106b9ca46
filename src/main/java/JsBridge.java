/*
 * Evaluates JavaScript in the applet's browser window through JSObject, optionally only when a
 * named window member is non-null; cast errors are ignored, other errors go to standard error.
 */
import java.applet.Applet;

import netscape.javascript.JSObject;

class JsBridge {
    static void evalScript(Applet applet, String code,
                            String optVar) {
        try {
            JSObject js =
                JSObject.getWindow(applet);

            if ((optVar == null) ||
                    ((JSObject) js.getMember(optVar) != null)) {
                js.eval(code);
            }
        } catch (ClassCastException ex) {
            // Ignore.
        } catch (Exception ex) {
            System.err.println(
                "DRAGRI err: JavaScript: " + code + " " + ex);
        }
    }
}
