package com.mojang.blaze3d.pipeline;

/**
 * Stand-in for Mojang's {@code RenderPipeline}: names how a draw is made. The stand-in GUI draws every
 * textured blit the same way (alpha blended), so the pipeline only carries its name.
 */
public final class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location;
    }
}
