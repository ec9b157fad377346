// Stand-in for Minecraft's ChatComponent: the chat lines the client shows (see README).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    private final List<String> sentHistory = new ArrayList<>();

    public void addMessage(Component message) {
        // Keeps every message, unlike Minecraft's chat, which drops the oldest once more than 100
        // are held.
        messages.add(message);
    }

    public void clearMessages(boolean clearSentMsgHistory) {
        messages.clear();
        if (clearSentMsgHistory) {
            sentHistory.clear();
        }
    }

    public List<Component> getMessages() {
        return List.copyOf(messages);
    }
}
