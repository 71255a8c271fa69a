/*
 * Abstract JAXB adapter between the XML form ProtectedValue and a BinaryValue. It declares no
 * conversion of its own.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public abstract class ApiKeyAdapter extends XmlAdapter<ProtectedValue, BinaryValue> {

}
