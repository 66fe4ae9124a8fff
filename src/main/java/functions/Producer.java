/*
 * A value made on demand.
 */
package functions;

public interface Producer {
    Object produce();
}
