/*
 * Runs work on a shared pool of daemon threads and hands results back to the SWT UI thread. One
 * lazily built instance owns a ThreadPoolExecutor with 2 core threads, up to 4 threads and an
 * unbounded deque. Callers either pass a plain Runnable or submit a BackgroundWorker: its doWork
 * runs on a pool thread, and its completed callback is posted to the shell's UI thread. The
 * futures returned here are set from the pool thread when the work ends, and any throwable that
 * escapes a task ends the whole process.
 */
package norravio.client.common;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.ValueFuture;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import norravio.client.helper.GUIHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

public final class BackgroundExecutor {
	private final static Logger logger_ = Logger
			.getLogger(BackgroundExecutor.class);

	private static final int CORE_POOL_SIZE = 2;
	private static final int MAX_POOL_SIZE = 4;

	private final ThreadPoolExecutor executor_;

	public static interface BackgroundWorker<TArg, TResult> {
		/**
		 * Runs on a pool thread; event lets it check isCancelled, and any Exception it throws is
		 * caught by submit and handed to completed as error.
		 */
		TResult doWork(WorkEvent event, TArg arg) throws Exception;

		/**
		 * Called on the UI thread after doWork ends, and skipped if the shell has been disposed by
		 * then.
		 */
		void completed(CompletedEvent<TResult> e);

		public static class WorkEvent {
			public final Shell shell;

			private Future<?> future_;

			/**
			 * Reflects cancel() on the future returned by submit, so a long doWork can poll this
			 * and stop early.
			 */
			public boolean isCancelled() {
				return future_.isCancelled();
			}

			public WorkEvent(Shell shell, Future<?> future) {
				this.shell = shell;
				this.future_ = future;
			}
		}

		public static class CompletedEvent<TResult> {
			public final Shell shell;
			public TResult result;
			public Exception error;
			public boolean cancelled;

			public CompletedEvent(Shell shell) {
				this.shell = shell;
			}

			/**
			 * Returns null whenever error is set, even if result was also assigned.
			 */
			public TResult getResultOrNull() {
				if (error == null) {
					return result;
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Holder idiom: the executor is built on the first call to instance(), and JVM class
	 * initialisation makes that thread-safe.
	 */
	private static final class Holder {
		public static final BackgroundExecutor instance_ = new BackgroundExecutor();
	}

	public static BackgroundExecutor instance() {
		return Holder.instance_;
	}

	private BackgroundExecutor() {
		ThreadFactoryBuilder tb = new ThreadFactoryBuilder();
		tb.setDaemon(true).setPriority(Thread.NORM_PRIORITY)
				.setNameFormat("NSBgThread-%d");

		this.executor_ = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
				10L, TimeUnit.MINUTES, new LinkedBlockingDeque<Runnable>(),
				tb.build()) {
			@Override
			public void afterExecute(Runnable r, Throwable t) {
				super.afterExecute(r, t);
				// A non-null t is a throwable that escaped the task's run method; it is logged as
				// fatal and the JVM exits with -1.
				if (null != t) {
					logger_.fatal(LogUtil.throwableToString(
							"uncaught exception", t));
					// kill the process directly
					System.exit(-1);
				}
			}
		};

		// just warn if the tasks are rejected by this executor
		RejectedExecutionHandler rejectHandler = new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r,
					ThreadPoolExecutor executor) {
				assert executor == executor_;
				logger_.warn("There are tasks being rejected by background executor "
						+ r.getClass());
			}
		};
		this.executor_.setRejectedExecutionHandler(rejectHandler);
	}

	public void execute(Runnable task) {
		this.executor_.execute(task);
	}

	/**
	 * The future is set to TRUE only when task returns normally; if task throws, the future is
	 * never set and afterExecute exits the process.
	 */
	public Future<?> submitNoExceptionCatch(final Runnable task) {
		final ValueFuture<Object> future = ValueFuture.create();
		Runnable closure = new Runnable() {
			@Override
			public void run() {
				task.run();
				future.set(Boolean.TRUE);
			}
		};
		this.executor_.execute(closure);
		return future;
	}

	public <TArg, TResult> Future<TResult> submit(final Shell shell,
			final BackgroundWorker<TArg, TResult> worker, final TArg arg) {
		final ValueFuture<TResult> future = ValueFuture.create();

		Runnable closure = new Runnable() {
			@Override
			public void run() {
				final BackgroundWorker.CompletedEvent<TResult> completedEvent = new BackgroundWorker.CompletedEvent<TResult>(
						shell);
				try {
					completedEvent.result = worker.doWork(new BackgroundWorker.WorkEvent(shell,
							future), arg);
				} catch (Exception ex) {
					completedEvent.error = ex;
				} finally {
					// This is in finally, so waiters on the future are released even when doWork
					// failed (they get null); it is set before completed is queued to the UI
					// thread.
					future.set(completedEvent.getResultOrNull());
					GUIHelper.executeInUIThread(shell, new Runnable() {
						@Override
						public void run() {
							// A disposed shell cannot host UI work, so the callback is silently
							// dropped.
							if (shell.isDisposed()) {
								return;
							}
							worker.completed(completedEvent);
						}
					});
				}
			}
		};
		this.executor_.execute(closure);
		return future;
	}
}
