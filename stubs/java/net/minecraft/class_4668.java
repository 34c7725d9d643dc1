/* Stand-in for Minecraft 1.20.4's net.minecraft.client.render.RenderPhase (intermediary class_4668). There is no renderer: a phase only runs its begin and end actions. */
package net.minecraft;

public abstract class class_4668 {
    protected final String name;
    private final Runnable beginAction;
    private final Runnable endAction;

    public class_4668(String name, Runnable beginAction, Runnable endAction) {
        this.name = name;
        this.beginAction = beginAction;
        this.endAction = endAction;
    }

    public void method_23516() {
        beginAction.run();
    }

    public void method_23518() {
        endAction.run();
    }

    @Override
    public String toString() {
        return name;
    }
}
