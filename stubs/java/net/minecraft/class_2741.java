/* Stand-in for Minecraft 1.20.4's net.minecraft.state.property.Properties (intermediary class_2741): the properties the mod reads. */
package net.minecraft;

public class class_2741 {
    public static final class_2746 field_12508 = class_2746.method_11825("waterlogged");
    public static final class_2746 field_12528 = class_2746.method_11825("occupied");
    public static final class_2753 field_12481 = class_2753.method_11847("facing",
            class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034);
    public static final class_2754<class_2742> field_12483 = class_2754.method_11850("part", class_2742.class);
    public static final class_2754<class_2745> field_12506 = class_2754.method_11850("type", class_2745.class);
    public static final class_2754<class_2756> field_12533 = class_2754.method_11850("half", class_2756.class);
    public static final class_2754<class_2771> field_12485 = class_2754.method_11850("type", class_2771.class);
    public static final class_2758 field_12536 = class_2758.method_11867("layers", 1, 8);
    public static final class_2758 field_27220 = class_2758.method_11867("candles", 1, 4);
    public static final class_2758 field_12543 = class_2758.method_11867("pickles", 1, 4);
    public static final class_2758 field_12509 = class_2758.method_11867("eggs", 1, 4);
    public static final class_2754<class_2750> field_12520 = class_2754.method_11850("hinge", class_2750.class);
    public static final class_2746 field_12537 = class_2746.method_11825("open");
    public static final class_2746 field_12484 = class_2746.method_11825("powered");
}
