/*
 * Builds the tooltip lines for an energy store: stored over capacity, then solar input, external
 * input and total usage, and a last line for the net balance. Each flow line takes one color when
 * its value is above zero and a gray otherwise. The four-argument form fills in capacity from
 * CompactStorageBlockEntity.ENERGY_CAPACITY.
 */
package ru.jalneren.compactstorage.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;

@Environment(EnvType.CLIENT)
final class EnergyTooltip {
    private EnergyTooltip() {
    }

    static List<class_2561> create(long energy, long solarInput, long externalInput, long totalUsage) {
        return create(energy, CompactStorageBlockEntity.ENERGY_CAPACITY, solarInput, externalInput, totalUsage);
    }

    static List<class_2561> create(long energy, long capacity, long solarInput, long externalInput, long totalUsage) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43469("gui.ozzz_digital_storage.energy_exact", energy, capacity));
        lines.add(class_2561.method_43469("gui.ozzz_digital_storage.energy_solar_input", solarInput)
                .method_27692(solarInput > 0 ? class_124.field_1054 : class_124.field_1063));
        lines.add(class_2561.method_43469("gui.ozzz_digital_storage.energy_external_input", externalInput)
                .method_27692(externalInput > 0 ? class_124.field_1075 : class_124.field_1063));
        lines.add(class_2561.method_43469("gui.ozzz_digital_storage.energy_total_usage", totalUsage)
                .method_27692(totalUsage > 0 ? class_124.field_1061 : class_124.field_1063));
        // For example, solar 40 plus external 10 minus usage 70 gives -20, so the net usage line
        // shows 20; exactly zero gives the balance line with no number.
        long balance = solarInput + externalInput - totalUsage;
        if (balance > 0) {
            lines.add(class_2561.method_43469("gui.ozzz_digital_storage.energy_net_income", balance).method_27692(class_124.field_1060));
        } else if (balance < 0) {
            lines.add(class_2561.method_43469("gui.ozzz_digital_storage.energy_net_usage", -balance).method_27692(class_124.field_1061));
        } else {
            lines.add(class_2561.method_43471("gui.ozzz_digital_storage.energy_net_balance").method_27692(class_124.field_1080));
        }
        return lines;
    }
}
