/*
 * JAXB adapter that stores a KeyValuePair as a string through KeyValuePair.parse and format, so
 * each of the two must accept the other's output.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public final class SecretAdapter extends XmlAdapter<String, KeyValuePair> {

    @Override
    public KeyValuePair unmarshal(String text) throws Exception {
        return KeyValuePair.parse(text);
    }

    @Override
    public String marshal(KeyValuePair pair) throws Exception {
        return pair.format();
    }

}
