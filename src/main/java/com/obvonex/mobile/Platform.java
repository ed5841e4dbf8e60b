package com.obvonex.mobile;

/** Platform must be implemented by the host. Errors are thrown as Exception on failure. */
public interface Platform {
    /** Opens the TUN device and returns its file descriptor. */
    int openTun(String tunOptionsJSON) throws Exception;

    /**
     * Receives a descriptor from the native side; throw to report that it could not be handled.
     */
    void protectFd(int fd) throws Exception;

    String interfaces() throws Exception;

    /** Starts the network monitor. */
    void startNetworkMonitor() throws Exception;

    /** Stops the network monitor. */
    void stopNetworkMonitor() throws Exception;

    /**
     * Declares no checked exception, unlike the other callbacks.
     */
    void writeLog(int level, String message);
}
