// Stand-in for the native sing-box engine's package entry points (com.obvonex.mobile.Mobile), as a
// Robolectric shadow: the engine's native library is not here.
package com.obvonex.stubs;

import com.obvonex.mobile.Engine;
import com.obvonex.mobile.Mobile;
import com.obvonex.mobile.Platform;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Mobile.class)
public class ShadowMobile {
    /** Throws unless the config is a JSON object. */
    @Implementation
    protected static void checkConfig(String configContent) throws Exception {
        new JSONObject(configContent);
    }

    @Implementation
    protected static Engine newEngine(Platform platform, String workingDir, String tempDir) {
        return new Engine(platform, workingDir, tempDir);
    }
}
