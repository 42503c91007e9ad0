/*
 * Derives Android log tags from class simple names.
 */
package base.commons.lib.util;

public final class LogTag {

    private LogTag() {
    }

    /**
     * Log tags are capped at 23 characters, so long class names keep their tail.
     */
    public static String of(Class<?> clazz) {
        String name = clazz.getSimpleName();
        // For example, a 28-character name drops its first 5 characters and keeps the last 23.
        return name.length() > 23 ? name.substring(name.length() - 23) : name;
    }
}
