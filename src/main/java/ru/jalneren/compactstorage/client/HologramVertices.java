/*
 * Wraps a vertex consumer provider so that everything drawn through it appears as a faint,
 * full-bright hologram. Each requested render layer is mapped once to a translucent copy that
 * blends and skips depth writes. Every vertex sent through the copy has its alpha scaled down and
 * its light fixed.
 */
package ru.jalneren.compactstorage.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

@Environment(EnvType.CLIENT)
final class HologramVertices implements class_4588 {
    /**
     * Keyed by identity, so each distinct layer instance gets one hologram copy, built on first
     * use and reused on later frames.
     */
    private static final Map<class_1921, class_1921> LAYERS = new IdentityHashMap<>();

    private final class_4588 delegate;

    private HologramVertices(class_4588 delegate) {
        this.delegate = delegate;
    }

    static class_4597 wrap(class_4597 original) {
        return layer -> new HologramVertices(original.getBuffer(LAYERS.computeIfAbsent(layer,
                source -> new class_1921("storage_hologram", source.method_23031(), source.method_23033(),
                        256, false, true, () -> {
                    // The source layer's own setup runs first so its texture and shader state
                    // still apply; blending is then enabled and depth writes disabled so holograms
                    // do not hide what lies behind them.
                    source.method_23516();
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                    RenderSystem.depthMask(false);
                }, () -> {
                    source.method_23518();
                    RenderSystem.depthMask(true);
                    RenderSystem.disableBlend();
                }) {})));
    }

    @Override
    public class_4588 method_22912(double x, double y, double z) { delegate.method_22912(x, y, z); return this; }
    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) { delegate.method_1336(red, green, blue, Math.round(alpha * 0.45F)); return this; }
    @Override
    public class_4588 method_22913(float u, float v) { delegate.method_22913(u, v); return this; }
    @Override
    public class_4588 method_22917(int u, int v) { delegate.method_22917(u, v); return this; }
    @Override
    public class_4588 method_22921(int u, int v) { delegate.method_22921(240, 240); return this; }
    @Override
    public class_4588 method_22914(float x, float y, float z) { delegate.method_22914(x, y, z); return this; }
    @Override
    public void method_1344() { delegate.method_1344(); }

    @Override
    public void method_22901(int red, int green, int blue, int alpha) { delegate.method_22901(red, green, blue, Math.round(alpha * 0.45F)); }

    @Override
    public void method_35666() { delegate.method_35666(); }
}
