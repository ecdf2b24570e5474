/*
 * Immutable holder for three values of possibly different types. The fields keep the given
 * references as they are, and create lets the type arguments be inferred at the call site.
 */
package com.brirenor.mall.utils;

/**
 * Three values held together, read with first(), second() and third().
 */
public class Triplet<A, B, C> {

    private final A first;
    private final B second;
    private final C third;

    public Triplet(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triplet<A, B, C> create(A first, B second, C third) {
        return new Triplet<>(first, second, third);
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }

    public C third() {
        return third;
    }
}
