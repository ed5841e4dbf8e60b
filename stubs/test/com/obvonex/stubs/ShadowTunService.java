// Stand-in for the device side of VpnService.protect(int), as a Robolectric shadow: no kernel
// routing is here, so protect records the descriptor and answers as the test sets it.
package com.obvonex.stubs;

import android.net.VpnService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunService extends ShadowVpnService {
    public static final List<Integer> protectedFds = new ArrayList<>();
    public static boolean protectSucceeds = true;

    @Implementation
    protected boolean protect(int fd) {
        protectedFds.add(fd);
        return protectSucceeds;
    }

    public static void resetTun() {
        protectedFds.clear();
        protectSucceeds = true;
        ShadowTunBuilder.established.clear();
    }
}
