/*
 * Hands out increasing port numbers, one per call, starting from startPort.
 */
package com.jalvirel.network.server;

class PortManager {

    private int availablePort;

    public PortManager(int startPort) {
        availablePort = startPort;
    }

    public int getNextPort() {
        return availablePort++;
    }
}
