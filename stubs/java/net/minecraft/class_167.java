/* Stand-in for Minecraft 1.20.4's net.minecraft.advancement.AdvancementProgress (intermediary class_167). */
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class class_167 {
    private final List<List<String>> requirements;
    private final Set<String> criteria;
    private final Set<String> obtained = new LinkedHashSet<>();

    public class_167(class_161 advancement) {
        this.requirements = advancement.requirements();
        this.criteria = advancement.criteria();
    }

    /** Done when every requirement group has at least one obtained criterion. */
    public boolean method_740() {
        return !requirements.isEmpty() && requirements.stream().allMatch(group -> group.stream().anyMatch(obtained::contains));
    }

    /** Marks the criterion obtained; false if it is unknown or was already obtained. */
    public boolean method_736(String criterion) {
        return criteria.contains(criterion) && obtained.add(criterion);
    }

    public Iterable<String> method_731() {
        List<String> unobtained = new ArrayList<>();
        for (String criterion : criteria) if (!obtained.contains(criterion)) unobtained.add(criterion);
        return unobtained;
    }
}
