/*
 * Process-wide singleton that holds the current TunnelController and a running flag. Every
 * accessor is synchronized so different threads see consistent values. setService resets running
 * to false, so markRunning must come after the controller is registered.
 */
package com.lansabex.service.tunnel.vpn;

public class TunnelState {
    private static TunnelState INSTANCE;
    private TunnelController service = null;
    private boolean running = false;

    private TunnelState() {
    }

    public synchronized static TunnelState getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TunnelState();
        }
        return INSTANCE;
    }


    public synchronized boolean isRunning() {
        return this.running;
    }

    public synchronized TunnelController getService() {
        return this.service;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Clone is refused so the single instance cannot be copied.
        throw new CloneNotSupportedException();
    }

    public synchronized void markRunning() {
        this.running = true;
    }

    public synchronized void setService(TunnelController controller) {
        this.service = controller;
        this.running = false;
    }
}
