/* Stand-in for Minecraft 1.20.4's net.minecraft.world.PersistentStateManager (intermediary class_26): one state per id, read from saved data when there is some. */
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_26 {
    private final Map<String, class_18> loadedStates = new LinkedHashMap<>();
    private final Map<String, class_2487> savedData;

    /** savedData: the saved form of each state by id, from a previous run (empty for a new world). */
    public class_26(Map<String, class_2487> savedData) {
        this.savedData = new HashMap<>(savedData);
    }

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(class_18.class_8645<T> type, String id) {
        class_18 state = loadedStates.get(id);
        if (state == null) {
            class_2487 saved = savedData.remove(id);
            state = saved != null ? type.deserializer().apply(saved.method_10562("data")) : type.constructor().get();
            loadedStates.put(id, state);
        }
        return (T) state;
    }

    /** Every state's saved form by id, as the world's data files hold it: the loaded ones and those not asked for this run. */
    public Map<String, class_2487> save() {
        Map<String, class_2487> all = new LinkedHashMap<>(savedData);
        loadedStates.forEach((id, state) -> {
            class_2487 nbt = new class_2487();
            nbt.method_10566("data", state.method_75(new class_2487()));
            nbt.method_10569("DataVersion", 3700);
            state.method_78(false);
            all.put(id, nbt);
        });
        return all;
    }
}
