// Stand-in for Minecraft's NbtAccounter: counts the bytes read and the nesting depth, with a quota (see README).
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, Tag.MAX_DEPTH);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, Tag.MAX_DEPTH);
    }

    public void accountBytes(long bytes) {
        if (this.usage + bytes > this.quota) {
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + this.usage + " + " + bytes
                    + " bytes where max allowed: " + this.quota);
        }
        this.usage += bytes;
    }

    public void pushDepth() {
        if (this.depth >= this.maxDepth) {
            throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + this.maxDepth);
        }
        this.depth++;
    }

    /**
     * The depth is not checked here, so popping at depth 0 leaves it at -1, while the game's
     * popDepth throws in that case.
     */
    public void popDepth() {
        this.depth--;
    }

    public long getUsage() {
        return this.usage;
    }
}
