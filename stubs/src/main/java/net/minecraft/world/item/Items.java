package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's item registry: a few plain items by id. */
public final class Items {
    private static final Map<String, Item> BY_ID = new LinkedHashMap<>();
    public static final Item AIR = register("air", 0x000000);
    public static final Item ELYTRA = register("elytra", 0x8E8EAE);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 0x4AEDD9);
    public static final Item IRON_SWORD = register("iron_sword", 0xD8D8D8);
    public static final Item BOW = register("bow", 0x8B5A2B);
    public static final Item SHIELD = register("shield", 0x6B4A2B);
    public static final Item TRIDENT = register("trident", 0x3E8E7E);
    public static final Item APPLE = register("apple", 0xD01010);
    public static final Item TORCH = register("torch", 0xFFC040);

    private Items() {
    }

    private static Item register(String id, int color) {
        Item item = new Item(id, color);
        BY_ID.put(id, item);
        return item;
    }

    /** The item of that id ({@code minecraft:} prefix optional), or null. */
    public static Item byId(String id) {
        return BY_ID.get(id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id);
    }
}
