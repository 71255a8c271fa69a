/*
 * Direct flow with no message; conversion both ways ignores any data.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.config.NoMessage;
import com.zenmetor.ubiquitous.config.Message;

public class DirectAuth extends AuthFlow {
    /**
     * The configuration argument is not read, since a NoMessage carries no data.
     */
    public static DirectAuth fromConfiguration(NoMessage configuration) {
        return new DirectAuth();
    }

    @Override
    public Message toConfiguration() {
        return new NoMessage();
    }
}
