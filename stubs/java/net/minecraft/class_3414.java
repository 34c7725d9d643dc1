/* Stand-in for Minecraft 1.20.4's net.minecraft.sound.SoundEvent (intermediary class_3414). */
package net.minecraft;

public class class_3414 {
    private final class_2960 id;
    private final float distanceToTravel;

    private class_3414(class_2960 id, float distanceToTravel) {
        this.id = id;
        this.distanceToTravel = distanceToTravel;
    }

    public static class_3414 method_47908(class_2960 id) {
        return new class_3414(id, 16.0F);
    }

    /**
     * The game also flags this range as fixed; this stub does not.
     */
    public static class_3414 method_47909(class_2960 id, float distanceToTravel) {
        return new class_3414(id, distanceToTravel);
    }

    @Override
    public String toString() {
        return "SoundEvent[" + id + ", range " + distanceToTravel + "]";
    }
}
