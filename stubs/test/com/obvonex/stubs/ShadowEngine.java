// Stand-in for the native sing-box engine (com.obvonex.mobile.Engine), as a Robolectric shadow.
// It moves no traffic: start() reads the config and drives the Platform callbacks from it as the
// engine does (network monitor, interfaces, the TUN of a "tun" inbound, a protected socket for its
// own outbound connection, log lines); stop() stops the network monitor.
package com.obvonex.stubs;

import com.obvonex.mobile.Engine;
import com.obvonex.mobile.Platform;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Engine.class)
public class ShadowEngine {
    private static final int INFO = 4;
    private static final Map<Integer, Platform> platforms = new HashMap<>();

    @RealObject private Engine real;

    @Implementation
    protected static synchronized int __NewEngine(Platform platform, String workingDir, String tempDir) {
        platforms.put(platforms.size() + 1, platform);
        return platforms.size();
    }

    private Platform platform() {
        synchronized (ShadowEngine.class) {
            return platforms.get(real.refnum);
        }
    }

    @Implementation
    protected void start(String configContent) throws Exception {
        Platform platform = platform();
        JSONObject config = new JSONObject(configContent);
        platform.startNetworkMonitor();
        platform.interfaces();
        JSONArray inbounds = array(config, "inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject in = inbounds.getJSONObject(i);
            if ("tun".equals(in.optString("type"))) platform.openTun(tunOptions(in).toString());
            log(platform, "inbound/" + in.optString("type") + "[" + in.optString("tag") + "]: started");
        }
        JSONObject out = array(config, "outbounds").optJSONObject(0);
        try (DatagramChannel socket = DatagramChannel.open()) {
            platform.protectFd(fd(socket));
        }
        if (out != null && out.has("server")) {
            log(platform, "outbound/" + out.optString("type") + "[" + out.optString("tag") + "]: open connection to "
                + out.getString("server") + ":" + out.optInt("server_port"));
        }
        log(platform, "sing-box started");
    }

    @Implementation
    protected void stop() throws Exception {
        platform().stopNetworkMonitor();
    }

    @Implementation
    protected void updateDefaultInterface(String name, int index, boolean isExpensive, boolean isConstrained) {
        log(platform(), "network: updated default interface " + name + ", index " + index);
    }

    private static void log(Platform platform, String message) {
        platform.writeLog(INFO, "\u001b[36mINFO\u001b[0m " + message);
    }

    /** The TUN options that the engine hands to openTun, from a tun inbound. */
    private static JSONObject tunOptions(JSONObject in) throws Exception {
        JSONObject o = new JSONObject()
            .put("mtu", in.optInt("mtu", 9000))
            .put("auto_route", in.optBoolean("auto_route"))
            .put("include_package", array(in, "include_package"))
            .put("exclude_package", array(in, "exclude_package"))
            .put("dns_servers", new JSONArray());
        split(o, array(in, "address"), "_address");
        split(o, array(in, "route_address"), "_routes");
        // The DNS server sits on the TUN's own IPv4 network, at the address after the TUN's.
        JSONArray v4 = array(o, "inet4_address");
        if (v4.length() > 0) {
            byte[] b = InetAddress.getByName(v4.getString(0).split("/")[0]).getAddress();
            b[3]++;
            o.getJSONArray("dns_servers").put(InetAddress.getByAddress(b).getHostAddress());
        }
        return o;
    }

    /** Puts each prefix under inet4 or inet6 plus suffix. */
    private static void split(JSONObject o, JSONArray prefixes, String suffix) throws Exception {
        for (int i = 0; i < prefixes.length(); i++) {
            String p = prefixes.getString(i);
            o.append((p.contains(":") ? "inet6" : "inet4") + suffix, p);
        }
    }

    /** A field that holds a list or a single value, as a list. */
    private static JSONArray array(JSONObject o, String key) {
        Object v = o.opt(key);
        if (v instanceof JSONArray) return (JSONArray) v;
        return v == null ? new JSONArray() : new JSONArray().put(v);
    }

    private static int fd(DatagramChannel socket) throws Exception {
        Field f = socket.getClass().getDeclaredField("fdVal");
        f.setAccessible(true);
        return f.getInt(socket);
    }
}
