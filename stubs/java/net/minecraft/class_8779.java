/* Stand-in for Minecraft 1.20.4's net.minecraft.advancement.AdvancementEntry (intermediary class_8779): an advancement with its id. */
package net.minecraft;

public record class_8779(class_2960 comp_1919, class_161 comp_1920) {
    @Override
    public boolean equals(Object o) {
        return o instanceof class_8779 other && comp_1919.equals(other.comp_1919);
    }

    @Override
    public int hashCode() {
        return comp_1919.hashCode();
    }
}
