/*
 * JAXB adapter that writes an LdapDirectory as a DirectoryWrapper idref and returns the wrapper's
 * resolved directory on read; null marshals to null.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

final class LdapDirectoryAdapter extends XmlAdapter<DirectoryWrapper, LdapDirectory> {

    @Override
    public LdapDirectory unmarshal(DirectoryWrapper value) {
        return value.directory;
    }

    @Override
    public DirectoryWrapper marshal(LdapDirectory value) {
        return value == null ? null : new DirectoryWrapper(value);
    }

}
