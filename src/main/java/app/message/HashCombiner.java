/*
 * Mixes a string's hash into a running int hash by adding and then multiplying, wrapping on
 * overflow.
 */
package app.message;

public abstract class HashCombiner {
    public static int combineHash(int hashCode, int c, String str) {
        return (str.hashCode() + hashCode) * c;
    }
}
