/*
 * A key and its value, the entry type of MapUtils.mapOf.
 */
package core;

public final class KeyValue<K, V> {
    public final K key;
    public final V value;

    public KeyValue(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
