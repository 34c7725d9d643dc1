/* Stand-in for Blaze3D's com.mojang.blaze3d.systems.RenderSystem. There is no renderer: the state calls do nothing. */
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void depthMask(boolean mask) {
    }
}
