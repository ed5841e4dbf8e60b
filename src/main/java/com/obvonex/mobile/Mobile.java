package com.obvonex.mobile;

import go.Seq;

/**
 * Package-level native entry points.
 */
public abstract class Mobile {
    static {
        // Seq is touched before _init, so the shared bridge is loaded when this package's natives
        // are initialised.
        Seq.touch();
        _init();
    }

    private Mobile() {} // uninstantiable

    private static native void _init();

    /**
     * Empty on purpose: calling it forces the static block above to run, which other classes rely
     * on in their own static blocks.
     */
    public static void touch() {}

    /** Validates a sing-box JSON config; throws on failure. */
    public static native void checkConfig(String configContent) throws Exception;

    public static native String version();

    /**
     * Unlike checkConfig, reports the outcome as a boolean and declares no checked exception.
     */
    public static native boolean verifyConfig(String configContent, String tempDir);

    /** Creates an engine bound to the given platform callbacks. */
    public static native Engine newEngine(Platform platform, String workingDir, String tempDir);

    /** Proxy for the platform callbacks implemented on the native side. */
    private static final class proxyPlatform implements Seq.Proxy, Platform { 
          /**
           * Wraps a Platform whose implementation lives on the native side; each call goes back
           * through native code.
           */
          @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
          }
        
          public final int refnum;
        
          proxyPlatform(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
          @Override public native int openTun(String tunOptionsJSON) throws Exception;
          @Override public native void protectFd(int fd) throws Exception;
          @Override public native String interfaces() throws Exception;
          @Override public native void startNetworkMonitor() throws Exception;
          @Override public native void stopNetworkMonitor() throws Exception;
          @Override public native void writeLog(int level, String message);
        }

    public static native String singBoxVersion();
}
