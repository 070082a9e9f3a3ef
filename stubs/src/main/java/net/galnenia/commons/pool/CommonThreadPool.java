package net.galnenia.commons.pool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's CommonThreadPool, over java.util.concurrent: at most max threads,
 * further tasks wait in turn.
 */
public class CommonThreadPool {
	private final ThreadPoolExecutor executor;

	public CommonThreadPool(String name) {
		AtomicInteger count = new AtomicInteger();
		executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
			Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		executor.allowCoreThreadTimeOut(true);
	}

	public void setMax(int max) {
		executor.setMaximumPoolSize(Math.max(max, executor.getCorePoolSize()));
		executor.setCorePoolSize(max);
		executor.setMaximumPoolSize(max);
	}

	public void run(Runnable task) {
		executor.execute(task);
	}
}
