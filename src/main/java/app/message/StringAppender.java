package app.message;

public abstract class StringAppender {
    public static String append2(StringBuilder sb, String str, char c) {
        return sb.append(str).append(c).toString();
    }
}
