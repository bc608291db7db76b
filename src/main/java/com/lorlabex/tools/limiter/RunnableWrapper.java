package com.lorlabex.tools.limiter;

/**
 * Runs the task, then always tells the limiter to go on, even when the task throws.
 */
class RunnableWrapper implements Runnable {

    private final Runnable runnable;
    private final Trigger trigger;

    RunnableWrapper(Runnable runnable, Trigger trigger) {
        this.runnable = runnable;
        this.trigger = trigger;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } finally {
            trigger.next();
        }
    }
}
