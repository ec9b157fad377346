// Stand-in for Minecraft's LootTable: pools of weighted item entries, read from the game's loot table JSON (see README).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.annotation.Nullable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;
    /** Resolves nested "loot_table" entries; set by whoever holds the tables. */
    @Nullable
    private Function<ResourceKey<LootTable>, LootTable> lookup;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    public void setLookup(Function<ResourceKey<LootTable>, LootTable> lookup) {
        this.lookup = lookup;
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return getRandomItems(params, params.getLevel().getRandom());
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        return getRandomItems(params, RandomSource.create(seed));
    }

    private ObjectArrayList<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        roll(params, random, out, 0);
        // Stacks over the item's limit are split, as the game does.
        ObjectArrayList<ItemStack> split = new ObjectArrayList<>();
        for (ItemStack stack : out) {
            while (stack.getCount() > stack.getMaxStackSize()) {
                split.add(stack.split(stack.getMaxStackSize()));
            }
            if (!stack.isEmpty()) {
                split.add(stack);
            }
        }
        return split;
    }

    private void roll(LootParams params, RandomSource random, List<ItemStack> out, int depth) {
        for (Pool pool : pools) {
            pool.roll(this, params, random, out, depth);
        }
    }

    /** Rolls the table with the seed and puts each stack into a random empty slot. */
    public void fill(Container container, LootParams params, long seed) {
        // Stacks go in whole, one per free slot. The game first splits stacks to spread them over
        // the free slots and shuffles them, so the same seed lays items out differently here.
        RandomSource random = RandomSource.create(seed);
        List<ItemStack> items = getRandomItems(params, random);
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).isEmpty()) {
                free.add(i);
            }
        }
        for (ItemStack stack : items) {
            if (free.isEmpty()) {
                break;
            }
            int slot = free.remove(random.nextInt(free.size()));
            container.setItem(slot, stack);
        }
    }

    // ---- reading the game's JSON format ----------------------------------------------------

    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) {
            for (JsonElement element : json.getAsJsonArray("pools")) {
                pools.add(Pool.fromJson(element.getAsJsonObject()));
            }
        }
        return new LootTable(List.copyOf(pools));
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static String stripNamespace(String type) {
        return type.startsWith("minecraft:") ? type.substring("minecraft:".length()) : type;
    }

    /** A number provider: a constant, or {"type":"uniform","min":..,"max":..}. */
    private record Number(float min, float max, boolean uniform) {
        static Number fromJson(@Nullable JsonElement json, float fallback) {
            if (json == null) {
                return new Number(fallback, fallback, false);
            }
            if (json.isJsonPrimitive()) {
                float value = json.getAsFloat();
                return new Number(value, value, false);
            }
            JsonObject object = json.getAsJsonObject();
            if (object.has("value")) {
                float value = object.get("value").getAsFloat();
                return new Number(value, value, false);
            }
            // Any object without "value" is read as uniform, so the game's other providers, such
            // as binomial with n and p, are not understood and throw on the missing min.
            return new Number(object.get("min").getAsFloat(), object.get("max").getAsFloat(), true);
        }

        float getFloat(RandomSource random) {
            return uniform ? min + random.nextFloat() * (max - min) : min;
        }

        int getInt(RandomSource random) {
            if (!uniform) {
                return Math.round(min);
            }
            int lo = (int) Math.floor(min);
            int hi = (int) Math.floor(max);
            return lo >= hi ? lo : lo + random.nextInt(hi - lo + 1);
        }
    }

    private record Condition(String type, JsonObject json) {
        boolean test(LootParams params, RandomSource random) {
            switch (stripNamespace(type)) {
                case "random_chance":
                    return random.nextFloat() < Number.fromJson(json.get("chance"), 1.0F).getFloat(random);
                case "random_chance_with_enchanted_bonus":
                    // The attacker's enchantment is never read, so the unenchanted chance always
                    // applies; the game switches to the enchanted chance when the attacker has
                    // that enchantment.
                    return random.nextFloat() < json.get("unenchanted_chance").getAsFloat();
                case "killed_by_player":
                    return params.hasParam(LootContextParams.LAST_DAMAGE_PLAYER);
                case "inverted":
                    return !new Condition(json.getAsJsonObject("term").get("condition").getAsString(),
                            json.getAsJsonObject("term")).test(params, random);
                case "survives_explosion":
                    if (params.hasParam(LootContextParams.EXPLOSION_RADIUS)) {
                        return random.nextFloat() <= 1.0F / params.getParameter(LootContextParams.EXPLOSION_RADIUS);
                    }
                    return true;
                case "block_state_property": {
                    BlockState state = params.getParamOrNull(LootContextParams.BLOCK_STATE);
                    if (state == null || !BuiltInRegistries.BLOCK.getKey(state.getBlock())
                            .equals(ResourceLocation.parse(json.get("block").getAsString()))) {
                        return false;
                    }
                    if (json.has("properties")) {
                        for (Map.Entry<String, JsonElement> wanted : json.getAsJsonObject("properties").entrySet()) {
                            Property<?> property = state.getBlock().getStateDefinition().getProperty(wanted.getKey());
                            // Only exact string values match; the game's range form, an object
                            // with min and max, is not read here.
                            if (property == null || !valueName(state, property).equals(wanted.getValue().getAsString())) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
                // Conditions other than the six above throw here; the game also has others, such
                // as match_tool.
                default:
                    throw new IllegalStateException("Loot condition not supported by the stand-in: " + type);
            }
        }

        static List<Condition> listFromJson(JsonObject owner) {
            List<Condition> conditions = new ArrayList<>();
            if (owner.has("conditions")) {
                for (JsonElement element : owner.getAsJsonArray("conditions")) {
                    JsonObject object = element.getAsJsonObject();
                    conditions.add(new Condition(object.get("condition").getAsString(), object));
                }
            }
            return conditions;
        }

        static boolean all(List<Condition> conditions, LootParams params, RandomSource random) {
            for (Condition condition : conditions) {
                if (!condition.test(params, random)) {
                    return false;
                }
            }
            return true;
        }
    }

    private record Function2(String type, JsonObject json, List<Condition> conditions) {
        ItemStack apply(ItemStack stack, LootParams params, RandomSource random) {
            if (!Condition.all(conditions, params, random)) {
                return stack;
            }
            switch (stripNamespace(type)) {
                case "set_count": {
                    int count = Number.fromJson(json.get("count"), 1.0F).getInt(random);
                    boolean add = json.has("add") && json.get("add").getAsBoolean();
                    stack.setCount(add ? stack.getCount() + count : count);
                    return stack;
                }
                case "set_damage": {
                    if (stack.isDamageableItem()) {
                        float fraction = Number.fromJson(json.get("damage"), 1.0F).getFloat(random);
                        // The "add" flag is ignored and the fraction is not clamped to 0..1 as in
                        // the game; for example, damage 0.25 on a 100-durability item sets damage
                        // 75.
                        stack.setDamageValue((int) Math.floor((1.0F - fraction) * stack.getMaxDamage()));
                    }
                    return stack;
                }
                // Looting-style bonuses need an enchanted killer's weapon; the stand-in rolls without them.
                case "enchanted_count_increase":
                case "looting_enchant":
                // These two are skipped too, while the game thins a stack by the explosion radius
                // and swaps an item for its smelting result.
                case "explosion_decay":
                case "furnace_smelt":
                    return stack;
                // The broken block's properties go into the stack's BLOCK_STATE component (a throne keeps its colour).
                case "copy_state": {
                    BlockState state = params.getParamOrNull(LootContextParams.BLOCK_STATE);
                    if (state != null) {
                        BlockItemStateProperties copied = stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
                        for (JsonElement name : json.getAsJsonArray("properties")) {
                            Property<?> property = state.getBlock().getStateDefinition().getProperty(name.getAsString());
                            if (property != null) {
                                copied = copied.with(property, state);
                            }
                        }
                        stack.set(DataComponents.BLOCK_STATE, copied);
                    }
                    return stack;
                }
                default:
                    throw new IllegalStateException("Loot function not supported by the stand-in: " + type);
            }
        }

        static List<Function2> listFromJson(JsonObject owner) {
            List<Function2> functions = new ArrayList<>();
            if (owner.has("functions")) {
                for (JsonElement element : owner.getAsJsonArray("functions")) {
                    JsonObject object = element.getAsJsonObject();
                    functions.add(new Function2(object.get("function").getAsString(), object, Condition.listFromJson(object)));
                }
            }
            return functions;
        }
    }

    private record Entry(String type, @Nullable Item item, @Nullable ResourceKey<LootTable> table, int weight,
            List<Condition> conditions, List<Function2> functions, @Nullable List<Entry> children) {
        static Entry fromJson(JsonObject json) {
            String type = stripNamespace(json.get("type").getAsString());
            // An entry's quality is not read, so luck never shifts weights; the game uses
            // floor(weight + quality × luck), kept at least 0.
            int weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
            Item item = null;
            ResourceKey<LootTable> table = null;
            List<Entry> children = null;
            switch (type) {
                case "item" -> {
                    ResourceLocation id = ResourceLocation.parse(json.get("name").getAsString());
                    item = BuiltInRegistries.ITEM.get(id);
                    if (item == null) {
                        throw new IllegalStateException("Unknown item in loot table: " + id);
                    }
                }
                case "loot_table" -> table = ResourceKey.create(Registries.LOOT_TABLE,
                        ResourceLocation.parse(json.has("value") ? json.get("value").getAsString()
                                : json.get("name").getAsString()));
                case "alternatives", "group", "sequence" -> {
                    children = new ArrayList<>();
                    JsonArray array = json.getAsJsonArray("children");
                    for (JsonElement child : array) {
                        children.add(fromJson(child.getAsJsonObject()));
                    }
                }
                case "empty" -> {
                }
                default -> throw new IllegalStateException("Loot entry not supported by the stand-in: " + type);
            }
            return new Entry(type, item, table, weight, Condition.listFromJson(json), Function2.listFromJson(json), children);
        }

        /** Expands composite entries into the leaves that take part in the weighted pick. */
        void expand(LootParams params, RandomSource random, List<Entry> out) {
            if (!Condition.all(conditions, params, random)) {
                return;
            }
            switch (type) {
                case "alternatives" -> {
                    for (Entry child : children) {
                        int before = out.size();
                        child.expand(params, random, out);
                        if (out.size() > before) {
                            return;
                        }
                    }
                }
                // A sequence runs on past a child whose conditions fail; the game stops a sequence
                // at that child, while a group goes on.
                case "group", "sequence" -> {
                    for (Entry child : children) {
                        child.expand(params, random, out);
                    }
                }
                default -> out.add(this);
            }
        }

        void create(LootTable owner, LootParams params, RandomSource random, List<ItemStack> out, int depth) {
            switch (type) {
                case "item" -> {
                    ItemStack stack = new ItemStack(item);
                    for (Function2 function : functions) {
                        stack = function.apply(stack, params, random);
                    }
                    if (!stack.isEmpty() && stack.getItem() != Items.AIR) {
                        out.add(stack);
                    }
                }
                case "loot_table" -> {
                    // With no lookup set, or past 16 nested tables, the entry gives nothing; the
                    // game resolves nested tables through its registry.
                    if (owner.lookup != null && depth < 16) {
                        owner.lookup.apply(table).roll(params, random, out, depth + 1);
                    }
                }
                default -> {
                }
            }
        }
    }

    private record Pool(Number rolls, Number bonusRolls, List<Entry> entries, List<Condition> conditions, List<Function2> functions) {
        static Pool fromJson(JsonObject json) {
            List<Entry> entries = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray("entries")) {
                entries.add(Entry.fromJson(element.getAsJsonObject()));
            }
            return new Pool(Number.fromJson(json.get("rolls"), 1.0F), Number.fromJson(json.get("bonus_rolls"), 0.0F),
                    entries, Condition.listFromJson(json), Function2.listFromJson(json));
        }

        void roll(LootTable owner, LootParams params, RandomSource random, List<ItemStack> out, int depth) {
            if (!Condition.all(conditions, params, random)) {
                return;
            }
            int count = rolls.getInt(random) + (int) Math.floor(bonusRolls.getFloat(random) * params.getLuck());
            for (int i = 0; i < count; i++) {
                List<Entry> candidates = new ArrayList<>();
                for (Entry entry : entries) {
                    entry.expand(params, random, candidates);
                }
                int total = 0;
                for (Entry entry : candidates) {
                    total += Math.max(0, entry.weight());
                }
                if (total <= 0) {
                    continue;
                }
                // A random number is drawn even with one candidate, where the game takes that
                // candidate without drawing, so seeded rolls can diverge from the game's.
                int pick = random.nextInt(total);
                for (Entry entry : candidates) {
                    pick -= Math.max(0, entry.weight());
                    if (pick < 0) {
                        List<ItemStack> made = new ArrayList<>();
                        entry.create(owner, params, random, made, depth);
                        for (ItemStack stack : made) {
                            for (Function2 function : functions) {
                                stack = function.apply(stack, params, random);
                            }
                            out.add(stack);
                        }
                        break;
                    }
                }
            }
        }
    }
}
