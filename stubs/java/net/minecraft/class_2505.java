/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.NbtSizeTracker (intermediary class_2505). */
package net.minecraft;

/** Counts the bytes and the nesting depth of NBT being read, and fails past its limits. */
public class class_2505 {
    private final long maxBytes;
    private final int maxDepth;
    private long allocatedBytes;
    private int depth;

    public class_2505(long maxBytes, int maxDepth) {
        this.maxBytes = maxBytes;
        this.maxDepth = maxDepth;
    }

    public static class_2505 method_53899(long maxBytes) {
        return new class_2505(maxBytes, 512);
    }

    public void add(long bytes) {
        allocatedBytes += bytes;
        if (allocatedBytes > maxBytes) {
            throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: " + allocatedBytes + " bytes where max allowed: " + maxBytes);
        }
    }

    public void pushStack() {
        if (depth >= maxDepth) throw new IllegalStateException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        depth++;
    }

    public void popStack() {
        depth--;
    }
}
