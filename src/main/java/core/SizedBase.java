/*
 * Base of the sized codecs: two sizes given at construction.
 */
package core;

public abstract class SizedBase {
    public final int first;
    public final int second;

    public SizedBase(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
