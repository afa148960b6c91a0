/*
 * Runs queued tasks on a pool of single-thread executors, capped at maxThreads, at a set thread
 * priority. enqueue pushes a task, and dispatch starts at most one task per call. When a task
 * ends, its worker posts a Completion to a main-looper Handler, and onTaskDone frees the task,
 * returns the executor, dispatches the next task and notifies listeners on the main thread.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.collection.ArrayItemStore;
import app.collection.ItemStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskRunner {

	private TaskQueue queue;
	private final Handler handler;
	private final List<Executor> executors;
	private int maxThreads;
	/**
	 * Counts executors ever created; it is not lowered when tasks end, because finished executors
	 * go back to the idle list.
	 */
	private int activeThreads = 0;
	private final ItemStore<TaskCallback> listeners;
	private final int priority;
	private final List<TaskCallback> callbacks = new ArrayList<TaskCallback>();

	public TaskRunner(int maxThreads) {
		this(new DefaultTaskQueue(), maxThreads, android.os.Process.THREAD_PRIORITY_BACKGROUND);
	}

	public TaskRunner() {
		this(2);
	}
	
	/**
	 * An idle executor is reused first, and a new one is created only under the cap. This check
	 * runs before hasPending in dispatch, so it can create an idle executor even when nothing is
	 * queued.
	 */
	private boolean canStartThread() {
		if (executors.size() > 0) return true;
		if (activeThreads < maxThreads) {
			activeThreads++;
			Executor exec = createExecutor();
			executors.add(exec);
			return true;
		}
		return false;
	}

	private void dispatch() {
		if (canStartThread() && queue.hasPending()) {
			final Executor executor = takeExecutor();
			final Task task = queue.pop();
			executor.execute(new Runnable() {
				public void run() {
					android.os.Process.setThreadPriority(priority);
					try {
						task.run();
					} finally {
						Completion completion = new Completion(executor, task);
						// Posted even if task.run throws, so the executor is returned and the task
						// leaves the active set.
						postCompletion(completion);
					}
				}
			});
		}
	}

	private Executor takeExecutor() {
		return executors.remove(0);
	}

	public void enqueue(Task task) {
		queue.push(task);
		dispatch();
	}

	private final Handler.Callback messageCallback = new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Completion completion = (Completion) msg.obj;
				onTaskDone(completion.executor, completion.task);
				return true;
			}
			return false;
		}
	};

	static class Completion {
		Executor executor;
		Task task;

		Completion(Executor executor, Task task) {
			this.executor = executor;
			this.task = task;
		}
	}

	private void postCompletion(Completion completion) {
		Message.obtain(handler, 1, completion).sendToTarget();
	}

	public void addListener(TaskCallback callback) {
		listeners.add(callback);
	}

	public void removeListener(TaskCallback callback) {
		listeners.remove(callback);
	}

	private void onTaskDone(Executor executor, Task task) {
		// The task leaves the active set and the executor returns to the pool before dispatch, so
		// the next task can take that executor and a matching task can be queued again.
		queue.remove(task);
		returnExecutor(executor);
		dispatch();
		// Listeners are copied first, so one that adds or removes a listener during onTaskFinished
		// does not disturb the loop.
		callbacks.addAll(listeners.getItems());
		for (TaskCallback callback : callbacks)
			callback.onTaskFinished(task);
		callbacks.clear();
	}

	private void returnExecutor(Executor exec) {
		executors.add(exec);
	}

	private Executor createExecutor() {
		return Executors.newSingleThreadExecutor();
	}
	
	public TaskRunner(TaskQueue queue, int maxThreads, int priority) {
		this.listeners = new ArrayItemStore<TaskCallback>();
		this.queue = queue;
		this.maxThreads = maxThreads;
		this.priority = priority;
		this.executors = new ArrayList<Executor>(this.maxThreads);
		this.handler = new Handler(Looper.getMainLooper(), this.messageCallback);
	}

}
