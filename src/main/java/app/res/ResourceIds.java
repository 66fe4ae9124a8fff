/*
 * Exposes attrIds, a shared static int array holding one id.
 */
package app.res;

public abstract class ResourceIds {
    public static final int[] attrIds = {2130904006};
}
