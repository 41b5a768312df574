/*
 * Stands in for the host application's API: only the members that the bundle calls.
 */
package se.pelrabex.extensions.ui;

public interface Shell {

    void addNotification(ShellNotification notification);
}
