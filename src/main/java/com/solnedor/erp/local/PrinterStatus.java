/*
 * Turns a raw printer status value into the map reported to callers. The map holds the connection
 * state, whether the value is usable, the names of the set status bits, the raw value, the check
 * time and a message for the disconnected or unusable cases.
 */
package com.solnedor.erp.local;

import collections.Lists;
import collections.MapUtils;
import core.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class PrinterStatus {
    /**
     * Bits are listed in ascending order, so flag names come out from the lowest bit to the
     * highest.
     */
    public static final List<KeyValue<Integer, String>> FLAG_NAMES = Lists.listOf(
            new KeyValue<>(1, "printing"),
            new KeyValue<>(2, "coverOpen"),
            new KeyValue<>(4, "paperOut"),
            new KeyValue<>(8, "paperNearEnd"),
            new KeyValue<>(16, "cashDrawerOpen"),
            new KeyValue<>(32, "otherError"),
            new KeyValue<>(64, "cutterError"),
            new KeyValue<>(128, "overheated"));

    public static Map buildStatus(int rawStatus, String checkedAt, boolean verified) {
        Object flags;
        Object message;
        // A value is usable only when it is in 0..255 and verified. For example, rawStatus 6 (2 +
        // 4) gives flags [coverOpen, paperOut].
        boolean supported = rawStatus >= 0 && rawStatus < 256 && verified;
        // -3 or an unverified read means disconnected. Other negative codes, and values of 256 or
        // more, stay connected but unsupported, with empty flags.
        String connection = rawStatus != -3 && verified ? "connected" : "disconnected";
        if (supported) {
            ArrayList<KeyValue<Integer, String>> active = new ArrayList<>();
            for (KeyValue<Integer, String> entry : FLAG_NAMES) {
                if ((entry.key & rawStatus) != 0) {
                    active.add(entry);
                }
            }
            ArrayList<String> names = new ArrayList<>(active.size());
            for (KeyValue<Integer, String> entry : active) {
                names.add(entry.value);
            }
            flags = names;
        } else {
            flags = Lists.EMPTY;
        }
        // Disconnection is tested first, so -3 gets the disconnect message rather than the
        // unsupported one. A supported status has a null message.
        if (rawStatus == -3 || !verified) {
            message = "打印机连接已断开";
        } else if (!supported) {
            message = "打印机未回传有效状态，无法确认缺纸、开盖或出纸结果";
        } else {
            message = null;
        }
        return MapUtils.mapOf(
                new KeyValue<>("connection", connection),
                new KeyValue<>("supported", supported),
                new KeyValue<>("flags", flags),
                new KeyValue<>("rawStatus", rawStatus),
                new KeyValue<>("checkedAt", checkedAt),
                new KeyValue<>("message", message));
    }
}
