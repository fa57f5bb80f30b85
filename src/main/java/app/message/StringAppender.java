/*
 * Appends a string and then a character to the given builder, which is changed in place, and
 * returns its whole contents.
 */
package app.message;

public abstract class StringAppender {
    public static String appendAndBuild(StringBuilder sb, String str, char c) {
        return sb.append(str).append(c).toString();
    }
}
