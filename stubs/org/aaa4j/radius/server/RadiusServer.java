// Stand-in for the aaa4j RADIUS server API (org.aaa4j.radius.server), which no registry serves at the version the code calls.
package org.aaa4j.radius.server;

public interface RadiusServer {
    void start() throws InterruptedException;

    void stop() throws InterruptedException;

    boolean isRunning();
}
