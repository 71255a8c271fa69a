/*
 * Selects the RADIUS directory, stored as a reference to either a ClientConfig or a
 * FallbackDirectoryRef2, each in its own reference element. directory returns whichever is set,
 * and getAttributeDirectories asks that directory for its directories.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;
import java.util.Set;

@XmlRootElement(name = "radius")
@XmlAccessorType(XmlAccessType.NONE)
public class RadiusDirectoryConfiguration implements AttributeSource {

    @XmlElement(name = "radiusDirectory-ref")
    @XmlJavaTypeAdapter(ClientConfigReferenceAdapter.class)
    private ClientConfig radiusDirectoryRef;

    @XmlElement(name = "radiusFallbackDirectory-ref")
    @XmlJavaTypeAdapter(FallbackDirectoryReferenceAdapter.class)
    private FallbackDirectoryRef2 radiusFallbackDirectoryRef;

    @SuppressWarnings("unused") // used by jaxb
    private RadiusDirectoryConfiguration() {
        this.radiusDirectoryRef = null;
    }

    /**
     * The argument's runtime type decides which field is filled.
     */
    public RadiusDirectoryConfiguration(Directory radiusDirectoryRef) {
        setDirectory(radiusDirectoryRef);
    }

    /**
     * Checks the plain reference first, so if both were unmarshalled the ClientConfig wins.
     * Returns null when neither is set.
     */
    public Directory directory() {
        if ( radiusDirectoryRef != null ) {
            return radiusDirectoryRef;
        } else if ( radiusFallbackDirectoryRef != null ) {
            return radiusFallbackDirectoryRef;
        } else {
            return null;
        }
    }

    private void setDirectory(Directory directory) {
        // Pattern switch: null throws NullPointerException, ClientConfig is tested before
        // FallbackDirectoryRef2, and any other Directory subtype throws IllegalStateException.
        switch (Objects.requireNonNull(directory)) {
            case ClientConfig d -> radiusDirectoryRef = d;
            case FallbackDirectoryRef2 f -> radiusFallbackDirectoryRef = f;
            default -> throw new IllegalStateException("" + directory);
        }
    }

    @Override
    public Set<Directory> getAttributeDirectories() {
        return directory().getDirectories();
    }

}
