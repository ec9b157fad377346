// Stand-in for NeoForge's Event: the base of every event posted on a bus (see README).
package net.neoforged.bus.api;

public abstract class Event {
    /** Read and written by ICancellableEvent's default methods. */
    boolean canceled;

    protected Event() {
    }
}
