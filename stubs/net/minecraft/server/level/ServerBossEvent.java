// Stand-in for Minecraft's ServerBossEvent: plain, only what the mod calls (see README).
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    // Every boss bar made, so the launcher can print what each player sees (the real host sends packets).
    private static final Set<ServerBossEvent> ALL = Collections.newSetFromMap(new WeakHashMap<>());
    // Set by the launcher to hear about changes; the stand-in has no client packets to send.
    public static Consumer<ServerBossEvent> changeListener = e -> {};

    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public static List<ServerBossEvent> all() {
        synchronized (ALL) {
            return List.copyOf(ALL);
        }
    }

    public static List<ServerBossEvent> visibleTo(ServerPlayer player) {
        return all().stream().filter(e -> e.isVisible() && e.players.contains(player)).toList();
    }

    private void changed() {
        changeListener.accept(this);
    }

    @Override
    public void setProgress(float progress) {
        progress = Mth.clamp(progress, 0.0F, 1.0F);
        if (progress != this.progress) {
            super.setProgress(progress);
            changed();
        }
    }

    @Override
    public void setColor(BossEvent.BossBarColor color) {
        if (color != this.color) {
            super.setColor(color);
            changed();
        }
    }

    @Override
    public void setOverlay(BossEvent.BossBarOverlay overlay) {
        if (overlay != this.overlay) {
            super.setOverlay(overlay);
            changed();
        }
    }

    @Override
    public void setName(Component name) {
        if (!java.util.Objects.equals(name, this.name)) {
            super.setName(name);
            changed();
        }
    }

    public void addPlayer(ServerPlayer player) {
        // The listener hears of this even while the bar is hidden, whereas Minecraft sends a
        // player nothing for a hidden bar.
        if (players.add(player)) changed();
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) changed();
    }

    public void removeAllPlayers() {
        if (!players.isEmpty()) {
            players.clear();
            changed();
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (visible != this.visible) {
            this.visible = visible;
            changed();
        }
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players);
    }
}
