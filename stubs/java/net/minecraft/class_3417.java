/* Stand-in for Minecraft 1.20.4's net.minecraft.sound.SoundEvents (intermediary class_3417): the vanilla sounds the code names. */
package net.minecraft;

/**
 * Registers each sound under its own id in the sound registry when the class loads.
 */
public final class class_3417 {
    public static final class_3414 field_14559 = register("block.anvil.use");
    public static final class_3414 field_14706 = register("entity.player.attack.sweep");
    public static final class_6880.class_6883<class_3414> field_14793 = (class_6880.class_6883<class_3414>) class_7923.field_41172.method_47983(register("block.note_block.bass"));

    private class_3417() {
    }

    static class_3414 register(String id) {
        class_2960 identifier = new class_2960(id);
        return class_2378.method_10230(class_7923.field_41172, identifier, class_3414.method_47908(identifier));
    }
}
