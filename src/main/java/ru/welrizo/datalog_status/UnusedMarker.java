/*
 * Declares an empty package-private class with no members or behavior.
 */
package ru.welrizo.datalog_status;

class UnusedMarker {
}
