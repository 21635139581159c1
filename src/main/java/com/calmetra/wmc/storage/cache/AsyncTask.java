package com.calmetra.wmc.storage.cache;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The platform AsyncTask, with an executor of two threads for the image loading tasks, so that
 * they neither queue behind every other task of the application nor run unbounded.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

    /**
     * Runs up to two tasks at a time, in the order they were given
     */
    public static final Executor DUAL_THREAD_EXECUTOR = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
}
