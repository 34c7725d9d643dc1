/* Stand-in for Minecraft 1.20.4's net.minecraft.client.render.RenderLayer (intermediary class_1921). It keeps its format and draw mode; nothing is drawn. */
package net.minecraft;

public abstract class class_1921 extends class_4668 {
    private final class_293 vertexFormat;
    private final class_293.class_5596 drawMode;

    public class_1921(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize,
            boolean hasCrumbling, boolean translucent, Runnable startAction, Runnable endAction) {
        super(name, startAction, endAction);
        this.vertexFormat = vertexFormat;
        this.drawMode = drawMode;
    }

    public class_293 method_23031() {
        return vertexFormat;
    }

    public class_293.class_5596 method_23033() {
        return drawMode;
    }
}
