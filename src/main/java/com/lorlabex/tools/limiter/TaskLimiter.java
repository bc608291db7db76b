/*
 * Runs at most maxTaskSize runnables at a time on the shared thread pool and holds the rest in a
 * first-in, first-out queue. Each runnable is wrapped with the shared trigger, whose next() calls
 * scheduleNext to release a slot and start the oldest waiting task.
 */
package com.lorlabex.tools.limiter;

import com.lorlabex.tools.ThreadPools;

import java.util.LinkedList;

public final class TaskLimiter {


    private int currentTaskCount;

    private int maxTaskSize;

    private LinkedList<RunnableWrapper> taskList;

    private Trigger trigger = new Trigger() {
        @Override
        public void next() {
            TaskLimiter.this.scheduleNext();
        }
    };


    public TaskLimiter(int maxTaskSize) {
        this.maxTaskSize = maxTaskSize;
        this.taskList = new LinkedList<RunnableWrapper>();
    }


    public void execute(Runnable runnable) {

        RunnableWrapper wrapper = new RunnableWrapper(runnable, this.trigger);

        this.schedule(wrapper);

    }

    private void startTask(Runnable wrapper) {
        if (wrapper == null) return;

        currentTaskCount++;

        ThreadPools.getInstance().start(wrapper);
    }

    /**
     * Synchronized with scheduleNext so the count and queue change together; with maxTaskSize zero
     * or less every task only queues.
     */
    private synchronized void schedule(RunnableWrapper wrapper) {
        if (currentTaskCount < maxTaskSize) {
            this.startTask(wrapper);
        } else {
            taskList.addLast(wrapper);
        }

    }

    private synchronized void scheduleNext() {

        this.currentTaskCount--;

        if (currentTaskCount < maxTaskSize && !taskList.isEmpty()) {
            this.startTask(taskList.pollFirst());
        }


    }

}
