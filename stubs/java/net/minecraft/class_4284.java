/* Stand-in for Minecraft 1.20.4's net.minecraft.datafixer.DataFixTypes (intermediary class_4284): the type the code names; the stand-in applies no data fixes. */
package net.minecraft;

public enum class_4284 {
    field_45077
}
