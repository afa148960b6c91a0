/*
 * Unit of work; the package-private matches treats identical or equal tasks as duplicates.
 */
package app.task;

public abstract class Task {
    boolean matches(Task task) {
        return this == task || equals(task);
    }

    public abstract void run();
}
