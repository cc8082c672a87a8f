/*
 * Holds the single AppLogger, which is created when this class is first initialized.
 */
package ru.welrizo.util;

class LoggerHolder {
    static final AppLogger logger = new AppLogger();
}
