/*
 * Holds two final values of any types. create infers F and S from its arguments, and the private
 * constructor makes it the only way to build one.
 */
package com.tapsdk.tapad.internal.tracker.experiment.entities;

/**
 * A pair of results.
 */
public class ExperimentResult<F, S> {

    public final F first;

    public final S second;

    private ExperimentResult(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> ExperimentResult<F, S> create(F first, S second) {
        return new ExperimentResult<>(first, second);
    }
}
