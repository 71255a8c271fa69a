/*
 * JAXB adapter that unwraps a UserSourceHolder into its UserSource, and wraps a source in a new
 * holder when writing.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

final class WrapperAdapter extends XmlAdapter<UserSourceHolder, UserSource> {

    @Override
    public UserSource unmarshal(UserSourceHolder holder) {
        return  holder.getSource();
    }

    @Override
    public UserSourceHolder marshal(UserSource source) {
        return new UserSourceHolder(source);
    }
}
