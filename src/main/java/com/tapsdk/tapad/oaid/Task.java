/*
 * Cloneable asynchronous OAID job that reports its outcome through a TaskListener.
 */
package com.tapsdk.tapad.oaid;

public interface Task<T> extends Cloneable {

    void enqueue(TaskListener<T> listener);

    void cancel();

    Task<T> clone();
}
