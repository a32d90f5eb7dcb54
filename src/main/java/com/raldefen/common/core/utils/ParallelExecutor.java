/*
 * Runs Callables on a fixed pool of daemon threads and collects their outcomes in submission
 * order. submit stores each Future and returns its index. await copies the futures, waits on each
 * in turn and fills results with the value, or null on failure. It then shuts the pool down and
 * throws a single ParallelExecutionException if anything failed. Because await shuts the pool
 * down, one executor handles one batch, and the pool rejects any submit made after await. get
 * reads results and is meaningful only after await has filled them.
 */
package com.raldefen.common.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs submitted tasks on a pool of daemon threads and waits for all of them in await. Results are
 * kept in submission order (get(index)). Failures are collected and thrown together by await as a
 * ParallelExecutionException.
 */
public class ParallelExecutor {

	private static final Logger log = LoggerFactory.getLogger(ParallelExecutor.class);

	private final String name;
	private final ExecutorService pool;
	private final List<Future<?>> futures = new ArrayList<>();
	private final List<Object> results = new ArrayList<>();

	public ParallelExecutor(String name, int threads) {
		this.name = name;
		// The counter names the threads name-1, name-2 and so on. Daemon threads do not keep the
		// JVM alive if await is never reached.
		AtomicInteger count = new AtomicInteger();
		// Math.max keeps the pool size valid when threads is zero or negative, for example when
		// call is given no tasks.
		this.pool = Executors.newFixedThreadPool(Math.max(1, threads), r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * Runs the tasks in parallel (one thread each) and returns their results in the order given.
	 * Throws ParallelExecutionException if any task failed.
	 */
	public static List<Object> call(String name, Callable<?>... tasks) {
		// One thread per task lets every task run at once.
		ParallelExecutor executor = new ParallelExecutor(name, tasks.length);
		for (Callable<?> task : tasks) {
			executor.submit(task);
		}
		executor.await();
		return new ArrayList<>(executor.results);
	}

	/**
	 * Submits a task whose result is kept; returns its index for get(index).
	 */
	public synchronized <T> int submit(Callable<T> task) {
		// The returned index is the Future's position in futures and, after await, the result's
		// position in results.
		futures.add(pool.submit(task));
		return futures.size() - 1;
	}

	public synchronized int submit(CheckedRunnable task) {
		// The runnable is wrapped as a Callable that returns null, so its result slot always holds
		// null.
		return submit(() -> {
			task.run();
			return null;
		});
	}

	/**
	 * Waits for every submitted task and shuts the pool down. Throws ParallelExecutionException
	 * holding the failures, if any task failed.
	 */
	public void await() {
		List<Throwable> failures = new ArrayList<>();
		List<Future<?>> all;
		synchronized (this) {
			// The copy is taken under the same lock as submit, so a concurrent submit cannot
			// change the list while it is iterated. A task submitted after the copy is not
			// awaited.
			all = new ArrayList<>(futures);
		}
		results.clear();
		try {
			for (Future<?> future : all) {
				try {
					results.add(future.get());
				} catch (ExecutionException e) {
					results.add(null);
					// Records the task's own exception rather than the ExecutionException wrapper.
					// The null added above keeps every later result at its submission index.
					failures.add(e.getCause() == null ? e : e.getCause());
				} catch (InterruptedException e) {
					// On interrupt the flag is restored, running tasks are interrupted through
					// shutdownNow, and waiting stops. The interruption is reported as a failure.
					Thread.currentThread().interrupt();
					pool.shutdownNow();
					failures.add(e);
					break;
				}
			}
		} finally {
			// The pool is always shut down, even if waiting throws, so its threads end once queued
			// tasks finish.
			pool.shutdown();
		}
		if (!failures.isEmpty()) {
			log.error("{}: {} of {} tasks failed", name, failures.size(), all.size());
			throw new ParallelExecutionException(name + " failed", failures);
		}
	}

	/**
	 * The result of the task at the index (in submission order), after await.
	 */
	public Object get(int index) {
		return results.get(index);
	}
}
