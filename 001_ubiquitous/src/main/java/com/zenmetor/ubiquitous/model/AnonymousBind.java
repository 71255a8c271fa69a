/*
 * Represents an anonymous bind in the model. There are no fields to carry, so conversion in either
 * direction ignores its input and returns a fresh AnonymousPrincipal.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.config.AnonymousPrincipal;
import com.zenmetor.ubiquitous.config.BindMethod;

public class AnonymousBind extends BindDetails {

    public static AnonymousBind fromConfiguration(AnonymousPrincipal configuration) {
        return new AnonymousBind();
    }

    @Override
    public BindMethod toNewConfiguration() {
        return new AnonymousPrincipal();
    }

    @Override
    public BindMethod toExistingConfiguration(BindMethod existingConfiguration) {
        return new AnonymousPrincipal();
    }
}
