/*
 * Checks that BiometricTemplateStruct.fromJSON turns the templates/minutiae JSON into one struct
 * per template. Theta becomes the minutia's angle, a missing type reads as 0, an empty minutiae
 * list gives an empty struct and the leading comment is accepted. Input that does not parse gives
 * an empty array rather than an exception.
 */
package cyvofen.biometric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BiometricTemplateStructTest {

    @Test
    void fromJsonReadsEachTemplatesMinutiae() {
        BiometricTemplateStruct[] structs = BiometricTemplateStruct.fromJSON("/* two templates */ {\"templates\":["
                + "{\"minutiae\":[{\"x\":10,\"y\":20,\"theta\":90,\"type\":2},{\"x\":5,\"y\":6,\"theta\":359}]},"
                + "{\"minutiae\":[]}]}");

        assertEquals(2, structs.length);
        assertEquals(2, structs[0].minutiae.size());
        BiometricTemplateStruct.Minutia first = structs[0].minutiae.get(0);
        assertEquals("10 20 90 2", first.x + " " + first.y + " " + first.angle + " " + first.type);
        assertEquals(0, structs[0].minutiae.get(1).type);
        assertEquals(0, structs[1].minutiae.size());
    }

    @Test
    void fromJsonGivesNoTemplateForBrokenJson() {
        assertEquals(0, BiometricTemplateStruct.fromJSON("{\"templates\":[{\"minutiae\":[{\"x\":").length);
    }
}
