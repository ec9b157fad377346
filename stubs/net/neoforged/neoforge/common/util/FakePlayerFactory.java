// Stand-in for NeoForge's FakePlayerFactory: plain, only what the mod calls (see README).
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;

public class FakePlayerFactory {
    // One fake player per level and profile, made on first use, as NeoForge caches them.
    private static final Map<Key, FakePlayer> FAKE_PLAYERS = new HashMap<>();

    private record Key(ServerLevel level, GameProfile profile) {
    }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return FAKE_PLAYERS.computeIfAbsent(new Key(level, profile), key -> new FakePlayer(key.level(), key.profile()));
    }

    public static void unloadLevel(ServerLevel level) {
        FAKE_PLAYERS.keySet().removeIf(key -> key.level() == level);
    }
}
