/*
 * A function of two arguments.
 */
package functions;

public interface Func2 {
    Object invoke(Object first, Object second);
}
