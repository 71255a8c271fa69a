/*
 * Writes a UbiquitousConfig object as XML. writeConfiguration compiles a class-path schema and
 * creates a JAXB marshaller that validates output against it. It registers the adapter chosen at
 * construction, sets one boolean marshaller property and marshals to the given stream. The static
 * initializer decodes four constants from two packed blocks, each block with its own XOR base,
 * before any instance exists. strings[0] names the schema resource, strings[1] the property and
 * strings[2] the failure message.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.OutputStream;
import java.util.Objects;

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class ConfigWriter {
    private static final String cachedString;

    private final ApiKeyAdapter adapter;

    private static final String[] strings;

    static {
        // Unpack the length-prefixed, XOR-encoded string constants from two packed blocks.
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = 14;
        // Starting at -1 makes the first segment begin at 0; later increments skip the one-char
        // length prefix.
        int offset = -1;
        while (true) {
            offset++;
            decoded[count++] = decode(packed.substring(offset, offset + segmentLength), 109);
            if ((offset += segmentLength) >= packedLength) {
                break;
            }
            // The char after each segment gives the next segment's length.
            segmentLength = packed.charAt(offset);
        }
        // The second block reuses the loop variables but not count, so its segments land in
        // decoded after the first block's.
        packed = "";
        packedLength = packed.length();
        segmentLength = 29;
        offset = -1;
        while (true) {
            offset++;
            decoded[count++] = decode(packed.substring(offset, offset + segmentLength), 19);
            if ((offset += segmentLength) >= packedLength) {
                break;
            }
            segmentLength = packed.charAt(offset);
        }
        strings = decoded;
        cachedString = strings[3];
    }

    /**
     * Each char is XORed with base combined with a mask picked by position modulo 7, so the two
     * blocks get different keys from one mask cycle. The segment must be non-empty, because
     * chars[0] is touched before the length check.
     */
    private static String decode(String segment, int base) {
        char[] chars = segment.toCharArray();
        int pos = 0;
        do {
            int mask;
            switch (pos % 7) {
                case 0:
                    mask = 35;
                    break;
                case 1:
                    mask = 2;
                    break;
                case 2:
                    mask = 37;
                    break;
                case 3:
                    mask = 43;
                    break;
                case 4:
                    mask = 55;
                    break;
                case 5:
                    mask = 6;
                    break;
                default:
                    mask = 71;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ (base ^ mask));
            pos++;
        } while (pos < chars.length);
        return new String(chars).intern();
    }

    /**
     * Lets subclasses such as EncryptedConfigWriter supply the adapter for ApiKeyAdapter-typed
     * fields.
     */
    protected ConfigWriter(ApiKeyAdapter adapter) {
        this.adapter = adapter;
    }

    public ConfigWriter() {
        this(new DefaultAdapter());
    }

    /**
     * Write Ubiquitous configuration.
     * @param config Ubiquitous configuration.
     * @param outputStream Output stream for configuration document.
     * @throws ConfigurationException
     */
    
    public void writeConfiguration(UbiquitousConfig config, OutputStream outputStream) throws ConfigurationException {
        boolean opt = UbiquitousConfig.getGuard() == null;
        try {
            SchemaFactory sf = SchemaFactory.newDefaultInstance();
            // A missing resource makes requireNonNull throw NullPointerException, which escapes
            // unwrapped.
            Schema schema = sf.newSchema(Objects.requireNonNull(getClass().getClassLoader().getResource(strings[0])));
            JAXBContext jc = JAXBContext.newInstance(UbiquitousConfig.class);
            Marshaller m = jc.createMarshaller();
            // Every field annotated with ApiKeyAdapter is converted by this instance while
            // writing.
            m.setAdapter(ApiKeyAdapter.class, adapter);
            // setProperty throws PropertyException, a JAXBException, if the marshaller does not
            // recognize the name in strings[1].
            m.setProperty(strings[1], true);
            // Validation runs during marshalling, so an object that breaks the schema fails here.
            // No event handler is set, so JAXB's default handling applies.
            m.setSchema(schema);
            m.marshal(config, outputStream);
        } catch (JAXBException | SAXException ex) {
            // Schema and JAXB failures come out as ConfigurationException with the cause attached.
            throw new ConfigurationException(strings[2], ex);
        }
        if (!opt) Directory.setInitialized(!Directory.isInitialized());
    }
}
