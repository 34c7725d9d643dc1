/* Stand-in for Minecraft 1.20.4's net.minecraft.client.render.VertexFormat (intermediary class_293). There is no renderer: a format carries nothing. */
package net.minecraft;

public class class_293 {
    /** Stand-in for VertexFormat.DrawMode (intermediary class_293.class_5596). */
    public enum class_5596 {
    }
}
