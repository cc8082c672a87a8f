/*
 * Gives each of four caller kinds a fixed integer returned by getValue, for example 4 for
 * ACTUAL_METHOD.
 */
package ru.welrizo.util;

public enum CallerMethodType {

    ACTUAL_METHOD(4),
    LOGGER_METHOD(3),
    STACK_TRACE_METHOD(1),
    JVM_METHOD(0);

    private final int value;

    CallerMethodType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
