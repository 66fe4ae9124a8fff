/*
 * The single "no result" value of producers that are run only for their effect.
 */
package values;

public final class Empty {
    public static final Empty VALUE = new Empty();

    private Empty() {
    }
}
