/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.attribute.AttributeContainer (intermediary class_5131). */
package net.minecraft;

import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.Map;

public class class_5131 {
    private final Map<class_1320, class_1324> instances = new HashMap<>();

    public class_1324 method_26842(class_1320 attribute) {
        // Every attribute gets an instance; the game returns null without a default.
        return instances.computeIfAbsent(attribute, class_1324::new);
    }

    public double method_26852(class_1320 attribute) {
        return method_26842(attribute).method_6194();
    }

    public void method_26854(Multimap<class_1320, class_1322> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            class_1324 instance = method_26842(attribute);
            instance.method_6202(modifier.method_6189());
            instance.method_26835(modifier);
        });
    }
}
