/*
 * Stand-in for the Telpo SDK's initialisation entry (not served): initialising does nothing.
 */
package com.common.apiutil.util;

import android.content.Context;

public final class SDKUtil {
    private static final SDKUtil INSTANCE = new SDKUtil();

    public static SDKUtil getInstance(Context context) {
        return INSTANCE;
    }

    public void initSDK() {
    }
}
