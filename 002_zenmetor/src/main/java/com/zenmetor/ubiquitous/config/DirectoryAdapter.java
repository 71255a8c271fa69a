package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

final class DirectoryAdapter extends XmlAdapter<DirectoryWrapper, AuthConfig> {

    @Override
    public AuthConfig unmarshal(DirectoryWrapper value) {
        return value.directory;
    }

    @Override
    public DirectoryWrapper marshal(AuthConfig value) {
        return value == null ? null : new DirectoryWrapper(value);
    }

}
