package com.tapsdk.tapad.internal.network;

/**
 * The ad API's answer: its payload is in data.
 */
public class ResponseBean<T> {

    public T data;
}
