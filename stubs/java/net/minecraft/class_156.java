/* Stand-in for Minecraft 1.20.4's net.minecraft.util.Util (intermediary class_156): the helpers the stand-ins use. */
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public final class class_156 {
    private class_156() {
    }

    /** "type.namespace.path" with the path's slashes as dots; "type.unregistered_sadface" without an id. */
    public static String method_646(String type, @Nullable class_2960 id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }
}
