/*
 * Queue contract: push pending tasks, pop one to run, remove it when finished.
 */
package app.task;

public interface TaskQueue {
    void remove(Task task);

    boolean hasPending();

    Task pop();

    void push(Task task);
}
