// Stand-in for Minecraft's ToastComponent: the pop-up notices waiting to be shown (see README).
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ToastComponent {
    private final List<Component> queued = new ArrayList<>();

    public void addToast(Component title) {
        queued.add(title);
    }

    public void clear() {
        queued.clear();
    }

    public List<Component> queued() {
        return List.copyOf(queued);
    }
}
