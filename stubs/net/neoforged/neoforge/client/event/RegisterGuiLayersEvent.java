// Stand-in for NeoForge's RegisterGuiLayersEvent: places mod GUI layers among the vanilla ones (see README).
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /** One named layer in draw order. */
    public record NamedLayer(ResourceLocation name, LayeredDraw.Layer layer) {
    }

    private final List<NamedLayer> layers;

    public RegisterGuiLayersEvent(List<NamedLayer> layers) {
        this.layers = layers;
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        checkNew(id);
        layers.add(0, new NamedLayer(id, layer));
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        checkNew(id);
        layers.add(new NamedLayer(id, layer));
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        checkNew(id);
        layers.add(indexOf(other) + 1, new NamedLayer(id, layer));
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        checkNew(id);
        layers.add(indexOf(other), new NamedLayer(id, layer));
    }

    private int indexOf(ResourceLocation name) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).name().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("GUI layer " + name + " is not registered");
    }

    private void checkNew(ResourceLocation id) {
        for (NamedLayer l : layers) {
            if (l.name().equals(id)) {
                throw new IllegalArgumentException("GUI layer " + id + " is already registered");
            }
        }
    }
}
