/*
 * A unit of work that produces a value when run; failures leave it unchecked.
 */
package functions;

public interface Job {
    Object execute();
}
