/*
 * Fills a template by replacing each <%= key %> tag with the value stored under that key and
 * copying all other text as it is. render scans one char at a time and passes each tag body to
 * readKey, which reads up to the closing %> and removes a decoded literal from the key before the
 * lookup.
 */
package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

public class TemplateRenderer {

    private String template;

    public TemplateRenderer(String template) {
        this.template = template;
    }

    /**
     * A key missing from data throws IllegalArgumentException, a key mapped to null is written as
     * "null" by Writer.append, and an unclosed tag makes readKey throw IllegalStateException.
     */
    public String render(HashMap<String, String> data) throws IOException {
        StringReader reader = new StringReader(this.template);
        StringWriter writer = new StringWriter();

        for (;;) {
            // Copies the template, replacing each <%= key %> with its value from data.
            int chr = reader.read();
            if (chr == -1) { break; }
            if (chr == '<') {
                // The mark lets reset give back the second char when it is not '%', so in
                // "<<%=a%>" the second '<' is scanned again and starts the tag.
                reader.mark(1);
                int chr2 = reader.read();
                // A template that ends in '<' or "<%" is copied as it is.
                if (chr2 == -1) { writer.write(chr); break; }
                if (chr2 == '%') {
                    int chr3 = reader.read();
                    if (chr3 == -1) { writer.write(chr); writer.write(chr2); break; }

                    if (chr3 == '=') {
                        String key = TemplateRenderer.readKey(reader);
                        if (data.containsKey(key)) {
                            writer.append(data.get(key));
                        } else {
                            throw new IllegalArgumentException(ReflectiveStarter.decodeString(Sensors.a("")) + key);
                        }
                    } else {
                        // The third char is written without being scanned again, so "<%<%=a%>" is
                        // copied literally.
                        writer.write(chr);
                        writer.write(chr2);
                        writer.write(chr3);
                    }
                } else {
                    writer.write(chr);
                    reader.reset();
                }
            } else {
                writer.write(chr);
            }
        }

        return writer.toString();
    }

    private static String lookupLiteral(String key) {
        // The decoded text depends on this method being the caller; key is not read.
        return ReflectiveStarter.decodeString(Sensors.a(""));
    }

    private static String readKey(Reader reader) throws IOException {
        StringBuilder key = new StringBuilder();

        for (;;) {
            int chr = reader.read();
            if (chr == -1) {
                throw new IllegalStateException(ReflectiveStarter.decodeString(Sensors.a("")));
            } else if (chr == '%') {
                int chr2 = reader.read();
                if (chr2 == -1) {
                    throw new IllegalStateException(ReflectiveStarter.decodeString(Sensors.a("")));
                } else if (chr2 == '>') {
                    // Returns the text before "%>" with every occurrence of a decoded literal
                    // removed.
                    return key.toString().replace(ReflectiveStarter.decodeString(Sensors.a("")), "");
                } else {
                    // A '%' not followed by '>' is kept, and the char after it is appended without
                    // a check, so in "a%%>" the key runs on past the second '%'.
                    key.append((char) chr);
                    chr = chr2;
                }
            }

            key.append((char)chr);
        }
    }
}
