/*
 * Listener told about each task after it finishes.
 */
package app.task;

public interface TaskCallback {
	public void onTaskFinished(Task task);
}
