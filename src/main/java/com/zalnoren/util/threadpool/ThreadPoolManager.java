package com.zalnoren.util.threadpool;

/**
 * A pool of threads that runs jobs. When one is registered as a service under this
 * interface's name, the message layer runs its dispatch jobs on it.
 *
 */
public interface ThreadPoolManager {

	/**
	 * Runs the job on a thread of the pool.
	 *
	 * @param job the job to run
	 * @param name a name of the job, for the thread that runs it
	 */
	public void execute(Runnable job, String name);
}
