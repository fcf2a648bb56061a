package org.stringtree.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the stringtree JSON reader, which no registry here serves: only
 * read(String), with the parsing handed to jackson-databind.
 */
public class JSONReader {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Parses a JSON text.
     *
     * @param json the text
     * @return objects as Map, arrays as List, numbers as Number, strings, booleans or null
     */
    public Object read(String json) {
        try {
            return MAPPER.readValue(json, Object.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
