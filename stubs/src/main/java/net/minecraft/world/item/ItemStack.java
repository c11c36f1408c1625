package net.minecraft.world.item;

/** Stand-in for Minecraft's item stack: an item and a count. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private final int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public boolean is(Item other) {
        return item == other;
    }

    public boolean isEmpty() {
        return count <= 0 || item == Items.AIR;
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
