/*
 * The value of a job that has nothing to return.
 */
package core;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }
}
