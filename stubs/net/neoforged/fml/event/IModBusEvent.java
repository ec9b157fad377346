// Stand-in for FML's IModBusEvent: marks events that go on the mod's bus rather than NeoForge.EVENT_BUS (see README).
package net.neoforged.fml.event;

public interface IModBusEvent {
}
