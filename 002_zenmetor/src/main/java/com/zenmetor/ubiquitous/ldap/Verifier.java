/*
 * Callback receiving text lines singly or in batches, with begin, stop, error and completion
 * hooks.
 */
package com.zenmetor.ubiquitous.ldap;

import java.util.List;

public interface Verifier {

    public boolean onLine(String line);

    public boolean onLines(List<String> lines);

    public void begin();

    public void stop();

    public void onError(Exception e);

    public boolean isDone();
}
