// Stand-in for the aaa4j FreeRADIUS dictionary API (org.aaa4j.radius.dictionaries.freeradius), which no registry serves.
package org.aaa4j.radius.dictionaries.freeradius;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.attribute.Data;
import org.aaa4j.radius.core.attribute.EnumData;
import org.aaa4j.radius.core.attribute.Integer64Data;
import org.aaa4j.radius.core.attribute.IntegerData;
import org.aaa4j.radius.core.attribute.Ipv4AddrData;
import org.aaa4j.radius.core.attribute.Ipv6AddrData;
import org.aaa4j.radius.core.attribute.StringData;
import org.aaa4j.radius.core.attribute.TextData;
import org.aaa4j.radius.core.dictionary.AttributeDefinition;
import org.aaa4j.radius.core.dictionary.AttributeFactory;
import org.aaa4j.radius.core.dictionary.Dictionary;

/** Builds an attribute from its dictionary name and a value written as in a FreeRADIUS users file. */
public final class FreeRadiusAttributeFactory {
    public static final class ValueFormatException extends Exception {
        ValueFormatException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    private final Dictionary dictionary;

    public FreeRadiusAttributeFactory(final Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    /** The attribute, or null when the dictionary has no attribute of that name. */
    public Attribute<?> build(final String name, final String value) throws ValueFormatException {
        final AttributeDefinition<?, ?> definition = dictionary.getAttributeDefinition(name);
        if (definition == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        final AttributeFactory<Data> factory = (AttributeFactory<Data>) definition.getAttributeFactory();
        return factory.build(parse(definition, value));
    }

    private Data parse(final AttributeDefinition<?, ?> definition, final String value) throws ValueFormatException {
        final Class<? extends Data> type = definition.getDataClass();
        try {
            if (type == TextData.class) {
                return new TextData(value);
            }
            if (type == StringData.class) {
                return new StringData(value.startsWith("0x") ? HexFormat.of().parseHex(value.substring(2)) : value.getBytes(StandardCharsets.UTF_8));
            }
            if (type == IntegerData.class) {
                return new IntegerData(number(definition, value));
            }
            if (type == EnumData.class) {
                return new EnumData(number(definition, value));
            }
            if (type == Integer64Data.class) {
                return new Integer64Data(Long.parseUnsignedLong(value));
            }
            if (type == Ipv4AddrData.class) {
                return new Ipv4AddrData(Inet4Address.ofLiteral(value));
            }
            if (type == Ipv6AddrData.class) {
                return new Ipv6AddrData((Inet6Address) Inet6Address.ofLiteral(value));
            }
        } catch (final IllegalArgumentException | ClassCastException e) {
            throw new ValueFormatException("Invalid value for " + definition.getName() + ": " + value, e);
        }
        throw new ValueFormatException("Unsupported data type " + type.getSimpleName() + " of " + definition.getName(), null);
    }

    // A value that the dictionary names, else a number.
    private int number(final AttributeDefinition<?, ?> definition, final String value) {
        final Integer named = dictionary.getNumericAttributeValue(definition.getIdentifier(), value);
        return named != null ? named : Integer.parseUnsignedInt(value);
    }
}
