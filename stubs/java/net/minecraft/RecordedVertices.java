/* Stand-in for Minecraft 1.20.4's vertex consumer provider with its buffers (VertexConsumerProvider.Immediate over BufferBuilder), a host helper for tests. There is no renderer: each vertex is recorded as its layer, colour alpha and light instead of drawn. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class RecordedVertices implements class_4597, class_4588 {
    private final List<String> vertices = new ArrayList<>();
    private class_1921 layer;
    private int alpha, lightU, lightV;

    /** The vertices drawn so far, in drawing order, each as "layer alpha lightU lightV". */
    public List<String> vertices() {
        return vertices;
    }

    @Override
    public class_4588 getBuffer(class_1921 layer) {
        this.layer = layer;
        return this;
    }

    @Override
    public class_4588 method_22912(double x, double y, double z) {
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        this.alpha = alpha;
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        return this;
    }

    @Override
    public class_4588 method_22917(int u, int v) {
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        lightU = u;
        lightV = v;
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        return this;
    }

    @Override
    public void method_1344() {
        vertices.add(layer + " " + alpha + " " + lightU + " " + lightV);
    }

    /** A fixed colour is not recorded. */
    @Override
    public void method_22901(int red, int green, int blue, int alpha) {
    }

    @Override
    public void method_35666() {
    }
}
