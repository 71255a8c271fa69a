/*
 * Returning true lets JAXB continue past a validation event; an event with a linked exception
 * returns false, which stops the operation.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.ValidationEvent;
import jakarta.xml.bind.ValidationEventHandler;

class LenientEventHandler implements ValidationEventHandler {
    public boolean handleEvent(ValidationEvent event) {
        return event.getLinkedException() == null;
    }
}
