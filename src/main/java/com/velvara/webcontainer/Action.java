/*
 * Two-value callback that returns nothing, so it can be written as a lambda.
 */
package com.velvara.webcontainer;

@FunctionalInterface
public interface Action<T,B> {
    void invoke(T t, B b);
}
