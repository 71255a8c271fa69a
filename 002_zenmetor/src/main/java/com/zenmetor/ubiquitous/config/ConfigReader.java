/*
 * Turns an XML configuration stream into a UbiquitousConfig object. Each readConfiguration call
 * compiles a schema loaded from the class path and builds a JAXB unmarshaller that validates
 * against it. That unmarshaller is given the adapter chosen at construction. The static
 * initializer fills strings before any instance exists: strings[1] is the schema resource name and
 * strings[0] the failure message. Subclasses choose the adapter through the protected constructor.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.InputStream;
import java.util.Objects;

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class ConfigReader {
    private static final String cachedString;

    private final ApiKeyAdapter adapter;

    private static final String[] strings;

    static {
        // Unpack the length-prefixed, XOR-encoded string constants.
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = 28;
        // Starting at -1 makes the first segment begin at 0. For every later segment, the
        // increment at the top of the loop steps past a one-char length prefix.
        int offset = -1;
        while (true) {
            offset++;
            decoded[count++] = decode(packed.substring(offset, offset + segmentLength));
            if ((offset += segmentLength) >= packedLength) {
                break;
            }
            // The char right after a decoded segment holds the next segment's length, read as its
            // char code.
            segmentLength = packed.charAt(offset);
        }
        strings = decoded;
        cachedString = strings[2];
    }

    /**
     * Each char is XORed with a key picked by its position modulo 7, so positions 0, 7 and 14
     * share a key. The segment must be non-empty, because the do-while reads chars[0] before any
     * length check.
     */
    private static String decode(String segment) {
        char[] chars = segment.toCharArray();
        int pos = 0;
        do {
            int mask;
            switch (pos % 7) {
                case 0:
                    mask = 96;
                    break;
                case 1:
                    mask = 46;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 3:
                    mask = 15;
                    break;
                case 4:
                    mask = 106;
                    break;
                case 5:
                    mask = 43;
                    break;
                default:
                    mask = 37;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ (96 ^ mask));
            pos++;
        } while (pos < chars.length);
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }

    /**
     * Lets subclasses such as EncryptedConfigReader supply the adapter used for
     * ApiKeyAdapter-typed fields.
     */
    protected ConfigReader(ApiKeyAdapter adapter) {
        this.adapter = adapter;
    }

    public ConfigReader() {
        this(new DefaultAdapter());
    }

    /**
     * Read Ubiquitous configuration.
     * @param inputStream Input stream for configuration document.
     * @return UbiquitousConfig object.
     * @throws ConfigurationException
     */
    
    public UbiquitousConfig readConfiguration(InputStream inputStream) throws ConfigurationException {
        try {
            SchemaFactory sf = SchemaFactory.newDefaultInstance();
            // getResource returns null when the resource is absent. requireNonNull then throws
            // NullPointerException, which the catch below does not wrap.
            Schema schema = sf.newSchema(Objects.requireNonNull(getClass().getClassLoader().getResource(strings[1])));
            // The schema and the JAXB context are rebuilt on every call; nothing is kept between
            // reads.
            JAXBContext jc = JAXBContext.newInstance(UbiquitousConfig.class);
            Unmarshaller um = jc.createUnmarshaller();
            // Validation events go to LenientEventHandler, which lets the read go on only when an
            // event has no linked exception.
            um.setEventHandler(new LenientEventHandler());
            // Registers this instance for the ApiKeyAdapter type, so every field annotated with
            // that adapter class uses it.
            um.setAdapter(ApiKeyAdapter.class, adapter);
            um.setSchema(schema);
            // The cast throws ClassCastException if the document root binds to another class.
            UbiquitousConfig ubiquitousConfiguration = (UbiquitousConfig) um.unmarshal(inputStream);
            return ubiquitousConfiguration;
        } catch (JAXBException | SAXException ex) {
            // Schema-compile and JAXB failures surface as ConfigurationException with the cause
            // kept, including a stop ordered by the event handler.
            throw new ConfigurationException(strings[0], ex);
        }
    }
}
