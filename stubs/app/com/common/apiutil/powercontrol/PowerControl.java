/*
 * Stand-in for the Telpo SDK's power control (not served): switching the decoder's power always
 * succeeds (0).
 */
package com.common.apiutil.powercontrol;

import android.content.Context;

public final class PowerControl {
    public PowerControl(Context context) {
    }

    public int decodePower(int power) {
        return 0;
    }
}
