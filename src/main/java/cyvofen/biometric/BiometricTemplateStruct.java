/*
 * Turns a biometric template into plain lists of minutiae. The native layer renders the template
 * as JSON, and fromJSON builds one struct per entry of the "templates" array, each holding its
 * points with x, y, angle and type. Any exception while parsing yields an empty array instead.
 */
package cyvofen.biometric;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.stringtree.json.JSONReader;

class BiometricTemplateStruct {
    public static class Minutia {
        int x;
        int y;
        /**
         * Filled from the JSON key "theta", not "angle".
         */
        int angle;
        /**
         * Holds 0 when the JSON minutia has no "type" key.
         */
        int type;

        public Minutia(int x, int y, int angle, int type) {
            this.x = x;
            this.y = y;
            this.angle = angle;
            this.type = type;
        }
    }

    public List<Minutia> minutiae = new ArrayList<Minutia>();

    public static BiometricTemplateStruct[] create(final BiometricTemplate template) {
        return AccessController.doPrivileged(new PrivilegedAction<BiometricTemplateStruct[]>() {

            @Override
            public BiometricTemplateStruct[] run() {
                String[] pszJSON = new String[1];
                String format = template.getFormat();
                // A null format goes to native code as an empty string, as match in
                // BiometricTemplate also does.
                if (format == null) {
                    format = "";
                }
                BiometricException.checkError(Native.tpt2json(template.getData(), format, pszJSON));
                return fromJSON(pszJSON[0]);
            }

        });
    }

    public static BiometricTemplateStruct[] fromJSON(String json) {
        // The dot does not match line breaks, so each removal runs from the first comment opener
        // to the last closer on the same line.
        json = json.replaceAll("\\/\\*.*\\*\\/", "");

        try {
            @SuppressWarnings("unchecked")
            Collection<Map<String, Object>> templates = (Collection<Map<String, Object>>) ((Map<?, ?>) new JSONReader().read(json)).get("templates");

            List<BiometricTemplateStruct> result = new ArrayList<BiometricTemplateStruct>();
            for (Map<String, Object> template : templates) {
                BiometricTemplateStruct t = new BiometricTemplateStruct();
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> minutiae = (List<Map<String, Object>>) template.get("minutiae");
                for (Map<String, Object> minutia : minutiae) {
                    Minutia m = new Minutia(
                            ((Number) minutia.get("x")).intValue(),
                            ((Number) minutia.get("y")).intValue(),
                            ((Number) minutia.get("theta")).intValue(),
                            (minutia.containsKey("type")) ? ((Number) minutia.get("type")).intValue() : 0);

                    t.minutiae.add(m);
                }

                result.add(t);
            }

            return result.toArray(new BiometricTemplateStruct[result.size()]);
        } catch (Exception e) {
            // Malformed JSON, a missing "templates", "minutiae" or coordinate key, or a
            // non-numeric value all end here with no structs.
            return new BiometricTemplateStruct[0];
        }

    }

}
