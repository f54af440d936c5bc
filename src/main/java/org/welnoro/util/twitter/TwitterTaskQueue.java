/*
 * Runs Twitter calls one at a time on a single background thread. addTask appends a task under the
 * queue lock and wakes the watcher. start needs a non-null factory and launches the watcher; tasks
 * added earlier simply wait in the queue. The watcher takes tasks in FIFO order and turns each
 * method code into a call on a new AsyncTwitter from the factory. stop interrupts the watcher,
 * which then runs every queued task before it ends.
 */
package org.welnoro.util.twitter;

import android.util.Log;

import java.util.LinkedList;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Query;

public class TwitterTaskQueue {
	private static final String HASH_QUERY = "#welnoro2012";
	/**
	 * Codes for addTask: UPDATE_STATUS and SEARCH read params[0] as a String, and the other two
	 * ignore params.
	 */
	public static final int TWITTER_UPDATE_STATUS = 0,
			TWITTER_GET_USER_TIMELINE = 1, TWITTER_SEARCH_FOR_HASH = 2,
			TWITTER_SEARCH = 3;

	private final LinkedList<TwitterTask> queue = new LinkedList<TwitterTask>();
	/**
	 * Set true when the watcher begins and false once it has drained the queue after a stop.
	 */
	private boolean watcherAlive = false;

	private AsyncTwitterFactory factory;

	private TwitterQueueWatcher watcher;

	private class TwitterTask {

		private final int method;
		private final Object[] params;

		private TwitterTask(int method, Object[] params) {
			this.method = method;
			this.params = params;
		}

		public int getMethod() {
			return method;
		}

		public Object[] getParams() {
			return params;
		}

	}

	/**
	 * The notify happens under the same lock the watcher waits on, so a waiting watcher wakes to
	 * take this task.
	 */
	public void addTask(int method, Object[] params) {
		synchronized (queue) {
			queue.add(new TwitterTask(method, params));
			queue.notify();
		}
	}

	public void start(AsyncTwitterFactory factory) throws NullPointerException {
		if (factory != null) {
			this.factory = factory;
			watcher = new TwitterQueueWatcher();
			watcher.start();
		} else {
			throw new NullPointerException("Factory is null!");
		}
	}

	/**
	 * Returns at once; tasks still queued are run by the watcher before it ends.
	 */
	public void stop() {
		if (isRunning()) {
			watcher.interrupt();
		}
	}

	public boolean isRunning() {
		return watcher != null && (watcher.isAlive() || watcherAlive);
	}
	
	private class TwitterQueueWatcher extends Thread {

		@Override
		public void run() {
			watcherAlive = true;
			setName("TwitterQueueWatcher");

			for (boolean stop = false; !stop;) {
				synchronized (queue) {
					// Waiting in a loop rechecks emptiness after each wakeup, so an early wakeup
					// waits again.
					while (queue.isEmpty()) {
						try {
							queue.wait();
						} catch (final InterruptedException e) {
							stop = true;
							break;
						}
					}
					if (stop) {
						// drain the remaining tasks before the watcher ends
						while (!queue.isEmpty()) {
							final TwitterTask task = queue.removeFirst();
							AsyncTwitter twitter;
							switch (task.getMethod()) {
							case TWITTER_UPDATE_STATUS:
								twitter = factory.getInstance();
								twitter.updateStatus((String) task.getParams()[0]);
								break;
							case TWITTER_GET_USER_TIMELINE:
								twitter = factory.getInstance();
								twitter.getUserTimeline();
								break;
							case TWITTER_SEARCH_FOR_HASH:
								twitter = factory.getInstance();
								final Query query = new Query(HASH_QUERY);
								twitter.search(query);
								break;
							case TWITTER_SEARCH:
								twitter = factory.getInstance();
								final Query query1 = new Query(
										(String) task.getParams()[0]);
								twitter.search(query1);
								break;

							// An unknown code is removed and skipped.
							default:
								break;
							}
						}
						watcherAlive = false;
						Log.i("TwitterQueueWatcher", "stoped");
					} else {
						// One task per pass; the lock is held while the call is made, so addTask
						// waits until it returns.
						final TwitterTask task = queue.removeFirst();
						AsyncTwitter twitter;
						switch (task.getMethod()) {
						case TWITTER_UPDATE_STATUS:
							twitter = factory.getInstance();
							twitter.updateStatus((String) task.getParams()[0]);
							break;
						case TWITTER_GET_USER_TIMELINE:
							twitter = factory.getInstance();
							twitter.getUserTimeline();
							break;
						case TWITTER_SEARCH_FOR_HASH:
							twitter = factory.getInstance();
							final Query query = new Query(HASH_QUERY);
							twitter.search(query);
							break;
						case TWITTER_SEARCH:
							twitter = factory.getInstance();
							final Query query1 = new Query(
									(String) task.getParams()[0]);
							twitter.search(query1);
							break;
						}
					}

				}
			}
		}
	}
}
