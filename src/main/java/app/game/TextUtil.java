package app.game;

public abstract class TextUtil {
    /**
     * Joins a pair of strings into a single string.
     *
     * @param left the first string (prepended)
     * @param right the second string (appended)
     * @return a new String containing {@code left} followed by {@code right}
     */
    public static String concat(String left, String right) {
        // A null left argument throws from the StringBuilder constructor, while a null right is
        // appended as "null".
        StringBuilder sb = new StringBuilder(left);
        sb.append(right);
        return sb.toString();
    }
}
