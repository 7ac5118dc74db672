/*
 * Wraps three newer framework calls in static helpers so callers need not reference those APIs
 * directly; each method is a single delegation with no state or checks.
 */
package com.solnedor.erp.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.view.View;

/**
 * 新系统 API 的封装。
 */
public abstract class CompatUtils {

    /** 返回 sRGB 色彩空间（API 26+）。 */
    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    /** 以导出标志注册广播接收器。 */
    public static void registerReceiverCompat(final Context context, final BroadcastReceiver receiver, final IntentFilter filter) {
        // Passing RECEIVER_EXPORTED lets the receiver get broadcasts sent by other apps as well as
        // this one.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /** 将视图标记为参与自动填充。 */
    public static void markImportantForAutofill(final View view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }
}
