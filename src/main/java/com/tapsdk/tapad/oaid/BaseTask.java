/*
 * Supplies one static RxJava scheduler backed by a single-thread executor, shared by all BaseTask
 * subclasses.
 */
package com.tapsdk.tapad.oaid;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;

public class BaseTask<T> {

    protected static final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor());
}
