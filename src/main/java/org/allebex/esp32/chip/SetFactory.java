/*
 * Delegates to Set.of: results are unmodifiable, nulls throw NullPointerException, and two equal
 * arguments throw IllegalArgumentException.
 */
package org.allebex.esp32.chip;

import java.util.Set;

/**
 * Factories for small immutable sets.
 */
public final class SetFactory {

    public static <T> Set<T> of(T t0) {
        return Set.of(t0);
    }

    public static <T> Set<T> of(T t0, T t1) {
        return Set.of(t0, t1);
    }
}
