// Stand-in for Minecraft's EntityDataSerializers: plain, only what the mod calls (see README).
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * Each serializer here only copies values; the game's also carry a stream codec for the network
 * and are registered under numeric ids, neither of which exists in this stub.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Component> COMPONENT = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = EntityDataSerializer.withCopy(ItemStack::copy);
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = EntityDataSerializer.withCopy(CompoundTag::copy);
    public static final EntityDataSerializer<Vector3f> VECTOR3 = EntityDataSerializer.withCopy(Vector3f::new);
    public static final EntityDataSerializer<VillagerData> VILLAGER_DATA = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Pose> POSE = EntityDataSerializer.forValueType();

    private EntityDataSerializers() {}
}
