package net.fabricmc.api;

/** Stand-in for Fabric's client entrypoint: the loader calls it once the game is set up. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
