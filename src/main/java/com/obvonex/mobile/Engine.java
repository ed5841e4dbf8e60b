/*
 * Java handle for a native engine: the public constructor gets a refnum from __NewEngine and every
 * other method is a native call tied to that instance. Loading the class first runs Mobile's
 * static setup, so the native side is initialised before any engine is made.
 */
package com.obvonex.mobile;

import go.Seq;

import java.util.Arrays;

/**
 * sing-box engine backed by native code. Errors are thrown as Exception on failure.
 */
public final class Engine implements Seq.Proxy {
    static {
        // Forces Mobile's static block, which calls Seq.touch and then _init, to run before any
        // native method of this class is used.
        Mobile.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public Engine(Platform platform, String workingDir, String tempDir) {
        this.refnum = __NewEngine(platform, workingDir, tempDir);
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Package-private path that wraps a refnum already existing on the native side instead of
     * creating a new engine; tracking is still registered, as in the public constructor.
     */
    Engine(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewEngine(Platform platform, String workingDir, String tempDir);

    public native void start(String configContent) throws Exception;

    public native void stop() throws Exception;

    public native String state();

    public native String urlTest(String tag, int timeoutMs) throws Exception;

    public native String groups() throws Exception;

    public native void select(String group, String tag) throws Exception;

    public native void updateDefaultInterface(String name, int index, boolean isExpensive, boolean isConstrained);

    public native byte[] requestVia(String method, String url, String headersJSON, String viaTag, byte[] body, int timeoutMs) throws Exception;

    public native String fetchVia(String url, String subscriptionJSON, int timeoutMs) throws Exception;

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Engine)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes an empty array, so every Engine gets the same code, in line with equals treating any
     * two Engines as equal.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{
        });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Engine").append("{");
        b.append("}");
        return b.toString();
    }
}
