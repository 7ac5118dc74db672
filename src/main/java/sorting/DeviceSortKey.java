/*
 * Sort key of a paired-device map: kind 1 reads its name, any other kind its address.
 */
package sorting;

import java.util.Map;

import functions.Transform;

public final class DeviceSortKey implements Transform {
    public final int kind;

    public DeviceSortKey(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object device) {
        return ((Map) device).get(kind == 1 ? "name" : "address");
    }
}
