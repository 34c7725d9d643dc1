/* Stand-in for Minecraft 1.20.4's net.minecraft.client.world.ClientWorld (intermediary class_638): the client's copy of a world, filled from what the server sends. */
package net.minecraft;

public class class_638 extends class_1937 {
    private final class_634 networkHandler;

    public class_638(class_634 networkHandler, class_5321<class_1937> registryKey) {
        super(registryKey, true);
        this.networkHandler = networkHandler;
    }

    @Override
    public class_1863 method_8433() {
        return networkHandler.method_2877();
    }

    @Override
    public class_5455 method_30349() {
        return networkHandler.method_29091();
    }
}
