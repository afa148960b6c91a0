/*
 * Keeps pending tasks in a LIFO stack and popped tasks in an active list until remove is called.
 * push drops a task that matches an active one, and it moves a task that matches a pending one to
 * the top as the new instance.
 */
package app.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DefaultTaskQueue implements TaskQueue {

	private final Stack<Task> stack;
	private final List<Task> activeTasks;

	public DefaultTaskQueue() {
		stack = new Stack<Task>();
		activeTasks = new ArrayList<>();
	}

	public void remove(Task task) {
		activeTasks.remove(task);
	}

	public void push(Task task) {
		for (Task queued : activeTasks) {
			if (queued.matches(task)) return;
		}
		for (Task queued : stack) {
			if (queued.matches(task)) {
				stack.remove(queued);
				break;
			}
		}
		stack.push(task);
	}

	public boolean hasPending() {
		return stack.size() > 0;
	}

	public Task pop() {
		Task task = stack.pop();
		activeTasks.add(task);
		return task;
	}
}
