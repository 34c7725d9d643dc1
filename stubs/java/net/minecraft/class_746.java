/* Stand-in for Minecraft 1.20.4's net.minecraft.client.network.ClientPlayerEntity (intermediary class_746): the client's own player; what it does on a screen reaches its server player over the loopback. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_1657 {
    protected final class_310 client;
    public final class_634 field_3944;

    public class_746(class_310 client, class_638 world, class_634 networkHandler, GameProfile profile) {
        super(world, class_2338.field_10980, 0.0F, profile);
        this.client = client;
        this.field_3944 = networkHandler;
    }

    @Override
    public boolean method_7325() {
        return false;
    }

    @Override
    public boolean method_7337() {
        return method_31549().field_7477;
    }

    /** Closes the open handler here and on the server, and the screen with it. */
    @Override
    public void method_7346() {
        field_3944.sendToServer(class_3222::method_14247);
        closeScreen();
    }

    /** Closes the handler and the screen on the client only, as the server's close-screen packet does. */
    public void closeScreen() {
        super.method_7346();
        client.method_1507(null);
    }
}
