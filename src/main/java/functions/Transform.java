/*
 * A function of one argument.
 */
package functions;

public interface Transform {
    Object apply(Object value);
}
