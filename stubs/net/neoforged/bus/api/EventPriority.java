// Stand-in for NeoForge's EventPriority: listeners run from HIGHEST to LOWEST (see README).
package net.neoforged.bus.api;

public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
