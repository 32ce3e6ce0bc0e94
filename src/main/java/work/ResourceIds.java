/*
 * Holds a single compile-time int constant named iconResource.
 */
package work;

public abstract class ResourceIds {

    public static final int iconResource = 2131034117;

}
