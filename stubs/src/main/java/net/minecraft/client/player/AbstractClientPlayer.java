package net.minecraft.client.player;

import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's client-side player. */
public class AbstractClientPlayer extends LivingEntity {
    private final ClientAvatarState avatarState = new ClientAvatarState();

    public ClientAvatarState avatarState() {
        return avatarState;
    }
}
