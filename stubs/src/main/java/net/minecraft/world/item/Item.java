package net.minecraft.world.item;

/** Stand-in for Minecraft's item: its registry id and the colour the plain item renderer uses. */
public class Item {
    private final String id;
    private final int color;

    public Item(String id, int color) {
        this.id = id;
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public int getColor() {
        return color;
    }

    @Override
    public String toString() {
        return id;
    }
}
