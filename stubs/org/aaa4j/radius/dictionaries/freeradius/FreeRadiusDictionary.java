// Stand-in for the aaa4j FreeRADIUS dictionary API (org.aaa4j.radius.dictionaries.freeradius), which no registry serves.
package org.aaa4j.radius.dictionaries.freeradius;

import org.aaa4j.radius.core.attribute.AttributeType;
import org.aaa4j.radius.core.dictionary.AttributeDefinition;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.PacketDefinition;
import org.aaa4j.radius.core.dictionary.TlvDefinition;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;

/** Holds the attributes of aaa4j's standard dictionary; the code names no vendor attribute. */
public final class FreeRadiusDictionary implements Dictionary {
    private final Dictionary standard = new StandardDictionary();

    @Override
    public PacketDefinition getPacketDefinition(final int code) {
        return standard.getPacketDefinition(code);
    }

    @Override
    public AttributeDefinition<?, ?> getAttributeDefinition(final AttributeType type) {
        return standard.getAttributeDefinition(type);
    }

    @Override
    public AttributeDefinition<?, ?> getAttributeDefinition(final String name) {
        return standard.getAttributeDefinition(name);
    }

    @Override
    public Integer getNumericAttributeValue(final AttributeType type, final String name) {
        return standard.getNumericAttributeValue(type, name);
    }

    @Override
    public TlvDefinition getTlvDefinition(final AttributeType type) {
        return standard.getTlvDefinition(type);
    }
}
