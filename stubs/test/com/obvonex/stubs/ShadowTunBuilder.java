// Stand-in for the TUN device behind VpnService.Builder, as a Robolectric shadow: establish()
// returns a descriptor on a temporary file, and each builder keeps its settings for reading back.
package com.obvonex.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The builders that established a TUN, oldest first. */
    public static final List<ShadowTunBuilder> established = new ArrayList<>();

    @RealObject private VpnService.Builder real;
    public int mtu;
    public ParcelFileDescriptor tun;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowed = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();

    /**
     * VpnService.Builder rejects an MTU of 0 or less with IllegalArgumentException; this stub
     * stores any value.
     */
    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return addApplication(packageName, allowed, disallowed);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return addApplication(packageName, disallowed, allowed);
    }

    /** As the platform does: the package must be installed, and the two lists never mix. */
    private VpnService.Builder addApplication(String packageName, List<String> list, List<String> other)
            throws PackageManager.NameNotFoundException {
        if (!other.isEmpty()) throw new UnsupportedOperationException("allowed and disallowed applications mixed");
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        list.add(packageName);
        return real;
    }

    /**
     * This stub always returns a descriptor on a temporary file; the platform's establish returns
     * null when the app is not prepared for VPN.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        tun = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        established.add(this);
        return tun;
    }
}
