/*
 * Stands in for the host application's API: only the members that the bundle calls, and a
 * toString that a shell can print.
 */
package se.pelrabex.extensions.ui;

public final class ShellNotification {

    public enum Category { INFO, WARNING, ERROR }

    private final String text;

    private ShellNotification(String text) {
        this.text = text;
    }

    public static ShellNotification newShellNotification(Category category, String title,
            String body) {
        return new ShellNotification(category + " " + title + ": " + body);
    }

    @Override
    public String toString() {
        return text;
    }
}
