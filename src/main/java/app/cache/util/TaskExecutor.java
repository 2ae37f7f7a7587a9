package app.cache.util;

import app.cache.model2.CancellableTask;
import app.state.ReadyNotifier;

import java.util.LinkedList;

/**
 * Thread pool executor.
 */
public class TaskExecutor {

    /**
     * Length fixed at construction. Entries are created on the first enqueue, or at once by the
     * internal constructor when single is true.
     */
    private final Worker[] workers;

    /**
     * Loop condition for every worker. Cleared by shutdown, and set again by the next enqueue,
     * which then starts a fresh set of workers.
     */
    private boolean started;

    /**
     * Workers currently inside a task. When it returns to zero, idle is marked ready.
     */
    private int activeCount;

    /**
     * Also the monitor for every wait and notify between enqueue, shutdown and the workers.
     */
    private final LinkedList<CancellableTask> queue;

    private final ReadyNotifier idle = new ReadyNotifier();

    /**
     * Public constructor.
     *
     * @param workerCount number of worker threads
     */
    public TaskExecutor(final int workerCount) {
        // Workers are not started here. The first enqueue starts them.
        this(workerCount, false);
    }

    /**
     * Execute given task asynchronously, appended at the end of the queue.
     *
     * @param task the task
     */
    public void execute(final CancellableTask task) {
        enqueue(task, false);
    }

    /**
     * Enqueue given task asynchronously. If the task is already in the queue, new copy is added.
     * Tasks are enqueued in specified order (FIFO).
     *
     * @param task  the task
     * @param first insert at the beginning of the queue
     */
    public void enqueue(final CancellableTask task, final boolean first) {
        // Lazy start. After shutdown this branch runs again and creates new Worker threads.
        if (!started) {
            started = true;
            for (int i = 0; i < workers.length; i++) {
                workers[i] = new Worker();
                workers[i].start();
            }
        }
        synchronized (queue) {
            if (first) {
                queue.addFirst(task);
            } else {
                queue.addLast(task);
            }
            // A single notify is enough, because one new task needs only one waiting worker.
            queue.notify();
        }
    }

    /**
     * Shutdown the executor, cancelling all queued tasks.
     */
    public void shutdown() {
        // Only queued tasks are cancelled. Running tasks finish, and then their worker leaves its
        // loop because started is false.
        synchronized (queue) {
            started = false;
            for (final CancellableTask task : queue) {
                task.cancel();
            }
            queue.clear();
            // All idle workers must wake, see started is false and return. Otherwise they would
            // wait forever.
            queue.notifyAll();
        }
    }

    /**
     * @return executor idle notifier
     */
    public ReadyNotifier getIdle() {
        return idle;
    }

    /**
     * Internal constructor.
     */
    private TaskExecutor(final int workerCount, final boolean single) {
        // With single, workers start immediately and started is already true, so enqueue will not
        // create a second set.
        this.started = single;
        this.activeCount = 0;
        this.queue = new LinkedList<>();
        this.workers = new Worker[workerCount];
        if (single) {
            for (int i = 0; i < workerCount; i++) {
                workers[i] = new Worker();
                workers[i].start();
            }
        }
    }

    /**
     * A task timeout monitor.
     */
    public static class TimeoutWatcher extends Thread {

        private boolean running;

        private final long timeoutMillis;

        private final CancellableTask task;

        TimeoutWatcher(final long timeout, final CancellableTask task) {
            this.running = true;
            // Daemon, so a pending watcher never keeps the process alive.
            setDaemon(true);
            this.timeoutMillis = timeout;
            this.task = task;
        }

        /**
         * Wakes the watcher so it exits without pausing the task.
         */
        void cancel() {
            running = false;
            synchronized (this) {
                notify();
            }
        }

        @Override
        public void run() {
            try {
                final long startTime = System.currentTimeMillis();
                long time = 0;
                // Rewaits after early or spurious wakeups until the measured time reaches the
                // timeout.
                while (running && time < timeoutMillis) {
                    synchronized (this) {
                        // Waits at least 100 ms per round, e.g. timeout 5000 with 4950 elapsed
                        // still waits 100 ms.
                        wait(Math.max(100, timeoutMillis - time));
                    }
                    time = System.currentTimeMillis() - startTime;
                }
                // Pause only if the timeout ran out without a cancel.
                if (running) {
                    DebugLog.log(this, "Thread timeout");
                    task.pause();
                }
            } catch (InterruptedException e) {
                // empty
            }
        }
    }

    /**
     * Main worker thread (instance).
     */
    private class Worker extends Thread {

        private CancellableTask current;

        private TimeoutWatcher watcher;

        private long taskTimeout;

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {

            // loop until not started
            while (started) {

                synchronized (queue) {

                    // wait for task in queue if empty
                    while (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                            // empty
                        }
                        // Woken by shutdown with nothing queued, so exit without taking a task.
                        if (!started) {
                            return;
                        }
                    }

                    // take task from queue
                    current = queue.removeFirst();
                    // increase active threads
                    activeCount++;
                }

                // get task timeout
                taskTimeout = current.timeoutMillis();

                // The finally block always cancels the task and stops its watcher, whether run
                // returned or threw a RuntimeException.
                try {

                    // start timeout monitor
                    if (taskTimeout > 0) {
                        // Zero or negative timeout means no watcher.
                        watcher = new TimeoutWatcher(taskTimeout, current);
                        watcher.start();
                    }

                    // run the task
                    current.run();

                } catch (RuntimeException t) {

                    // task failure is ignored, cleanup follows

                } finally {

                    // cancel the task
                    current.cancel();

                    // stop timeout monitor
                    if (taskTimeout > 0 && watcher != null) {
                        watcher.cancel();
                        watcher = null;
                    }
                }

                // decrease active threads, trigger idle event if necessary
                final boolean nowIdle;
                synchronized (queue) {
                    nowIdle = --activeCount == 0;
                }
                // Fires whenever no worker is in a task, even if tasks are still queued.
                if (nowIdle) {
                    idle.markReady();
                }
            }
        }
    }
}
