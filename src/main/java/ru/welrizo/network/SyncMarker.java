package ru.welrizo.network;

/**
 * Marks the classes that talk to the servers.
 */
interface SyncMarker {
}
