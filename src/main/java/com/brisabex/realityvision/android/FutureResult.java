/*
 * Single-assignment Future backed by a ConditionVariable: set stores the value, marks it done and
 * opens the condition so get calls blocked in block() return it. cancel opens the condition too,
 * so waiting get calls wake with no value. A set after cancel, or a second set, records an
 * IllegalStateException, opens the condition and rethrows it, and every later get wraps it in
 * ExecutionException.
 */
package com.brisabex.realityvision.android;

import android.os.ConditionVariable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureResult<T> implements Future<T> {

    /**
     * Opened by set or cancel and never closed again, so once open every get returns at once.
     */
    private ConditionVariable condition;
    private T result;
    private boolean done;
    private boolean canceled;
    private RuntimeException exception;


    public FutureResult() {
        condition = new ConditionVariable();
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        boolean result = true;

        // A completed future cannot be cancelled and reports false.
        if (isDone()) {
            result = false;
        }
        else {
            canceled = true;
            condition.open();
        }

        return result;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        condition.block();

        if (exception != null) {
            throw new ExecutionException(exception);
        }
        else {
            return result;
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // ConditionVariable.block takes milliseconds, e.g. 2 SECONDS becomes 2000 and 5,000,000
        // NANOSECONDS becomes 5. Any unit not listed is converted by toMillis.
        switch (unit) {
        case SECONDS:
            timeout *= 1000;
            break;
        case NANOSECONDS:
            timeout /= 1000000;
            break;
        case MICROSECONDS:
            timeout /= 1000;
            break;
        default:
            timeout = unit.toMillis(timeout);
            break;
        }

        // block() returns true if the condition was opened, false on timeout
        boolean opened = condition.block(timeout);

        if (!opened) {
            throw new TimeoutException();
        }

        if (exception != null) {
            throw new ExecutionException(exception);
        }
        else {
            return result;
        }
    }

    @Override
    public boolean isCancelled() {
        return canceled;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    public synchronized void set(T result) {
        if (canceled) {
            exception = new IllegalStateException("future canceled");
        }
        if (done) {
            exception = new IllegalStateException("The future result can only be set once");
        }
        // cancel(true) wakes any waiting get calls, which then find the stored exception.
        if (exception != null) {
            cancel(true);
            throw exception;
        }
        this.result = result;
        done = true;
        condition.open();
    }
}
