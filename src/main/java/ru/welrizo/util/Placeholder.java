/*
 * Empty package-private class with no members or behavior.
 */
package ru.welrizo.util;

class Placeholder {
}
