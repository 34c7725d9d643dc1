/*
 * Enumerates the machines a storage can integrate. Each entry has a numeric index that doubles as
 * a bit position, a short id used for translation keys, the item id of the machine it stands for,
 * and the mod that must be loaded for it. Entries built with a controller class are marked as
 * linked multiblocks and recognise their controller block entity by type, while ALLOY_FORGERY
 * hands its controller checks to AlloyForgeryCompat. The static byId, byIndex, byMachineItem and
 * byController lookups scan values() in declaration order and return null when nothing matches.
 */
package ru.jalneren.compactstorage.machine;

import java.util.Arrays;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2586;
import net.minecraft.class_2960;

import reborncore.common.blockentity.MachineBaseBlockEntity;
import reborncore.common.crafting.RebornRecipeType;

import ru.jalneren.compactstorage.compat.AlloyForgeryCompat;

import techreborn.blockentity.machine.multiblock.DistillationTowerBlockEntity;
import techreborn.blockentity.machine.multiblock.FluidReplicatorBlockEntity;
import techreborn.blockentity.machine.multiblock.FusionControlComputerBlockEntity;
import techreborn.blockentity.machine.multiblock.ImplosionCompressorBlockEntity;
import techreborn.blockentity.machine.multiblock.IndustrialBlastFurnaceBlockEntity;
import techreborn.blockentity.machine.multiblock.IndustrialGrinderBlockEntity;
import techreborn.blockentity.machine.multiblock.IndustrialSawmillBlockEntity;
import techreborn.blockentity.machine.multiblock.VacuumFreezerBlockEntity;
import techreborn.init.ModRecipes;

public enum IntegratedMachine {
    /**
     * Indices run from 0 to 18 with no gaps or repeats, so byIndex finds exactly one entry for
     * each and bit() stays within an int.
     */
    ASSEMBLING(0, "assembling", "assembly_machine"),
    ALLOY_SMELTER(1, "alloy_smelter", "alloy_smelter"),
    CHEMICAL_REACTOR(2, "chemical_reactor", "chemical_reactor"),
    COMPRESSOR(3, "compressor", "compressor"),
    EXTRACTOR(4, "extractor", "extractor"),
    ELECTRIC_FURNACE(5, "electric_furnace", "electric_furnace"),
    GRINDER(6, "grinder", "grinder"),
    CENTRIFUGE(7, "centrifuge", "industrial_centrifuge"),
    DISTILLATION_TOWER(8, "distillation_tower", "distillation_tower", DistillationTowerBlockEntity.class),
    FLUID_REPLICATOR(9, "fluid_replicator", "fluid_replicator", FluidReplicatorBlockEntity.class),
    FUSION_REACTOR(10, "fusion_reactor", "fusion_control_computer", FusionControlComputerBlockEntity.class),
    IMPLOSION_COMPRESSOR(11, "implosion_compressor", "implosion_compressor", ImplosionCompressorBlockEntity.class),
    INDUSTRIAL_BLAST_FURNACE(12, "industrial_blast_furnace", "industrial_blast_furnace", IndustrialBlastFurnaceBlockEntity.class),
    INDUSTRIAL_GRINDER(13, "industrial_grinder", "industrial_grinder", IndustrialGrinderBlockEntity.class),
    INDUSTRIAL_SAWMILL(14, "industrial_sawmill", "industrial_sawmill", IndustrialSawmillBlockEntity.class),
    VACUUM_FREEZER(15, "vacuum_freezer", "vacuum_freezer", VacuumFreezerBlockEntity.class),
    INDUSTRIAL_ELECTROLYZER(16, "industrial_electrolyzer", "industrial_electrolyzer"),
    /**
     * Linked multiblock without a controller class. Its controller checks go through
     * AlloyForgeryCompat, and its machine item lives under the alloy_forgery namespace.
     */
    ALLOY_FORGERY(17, "alloy_forgery", "forge_controller", true, "alloy_forgery", null),
    RECYCLER(18, "recycler", "recycler");

    public static final int UPGRADE_SLOTS = 4;
    private final int index;
    private final String id;
    private final class_2960 machineItem;
    /**
     * Null for every entry built with the three-argument constructor and for ALLOY_FORGERY. For
     * the three-argument entries this makes isController always false.
     */
    private final Class<? extends class_2586> controllerClass;
    private final boolean linkedMultiblock;
    private final String requiredMod;

    /**
     * Single-block entry: not linked, no controller class, and its item id sits under techreborn.
     */
    IntegratedMachine(int index, String id, String machineItem) {
        this(index, id, machineItem, false, "techreborn", null);
    }

    IntegratedMachine(int index, String id, String machineItem, Class<? extends class_2586> controllerClass) {
        this(index, id, machineItem, true, "techreborn", controllerClass);
    }

    IntegratedMachine(int index, String id, String machineItem, boolean linkedMultiblock, String requiredMod, Class<? extends class_2586> controllerClass) {
        this.index = index;
        this.id = id;
        // The required mod id doubles as the item id's namespace, so GRINDER becomes
        // techreborn:grinder and ALLOY_FORGERY becomes alloy_forgery:forge_controller.
        this.machineItem = new class_2960(requiredMod, machineItem);
        this.controllerClass = controllerClass;
        this.linkedMultiblock = linkedMultiblock;
        this.requiredMod = requiredMod;
    }

    public int index() { return index; }

    /**
     * Single-bit flag for this entry. For example, CENTRIFUGE with index 7 gives 1 << 7 = 128, and
     * RECYCLER with index 18 gives 262144.
     */
    public int bit() { return 1 << index; }

    public String id() { return id; }

    public class_2960 machineItem() { return machineItem; }

    public String translationKey() { return "gui.ozzz_digital_storage.machine." + id; }

    public boolean isElectricFurnace() { return this == ELECTRIC_FURNACE; }

    public boolean isLinkedMultiblock() { return linkedMultiblock; }

    public boolean isAlloyForgery() { return this == ALLOY_FORGERY; }

    public String requiredMod() { return requiredMod; }

    /**
     * Asks FabricLoader on every call rather than caching the answer at construction.
     */
    public boolean isAvailable() { return FabricLoader.getInstance().isModLoaded(requiredMod); }

    /**
     * ALLOY_FORGERY also needs its mod loaded before the compat class is asked. For the other
     * entries, a null block entity or a missing controllerClass yields false.
     */
    public boolean isController(class_2586 blockEntity) {
        if (isAlloyForgery()) {
            return isAvailable() && AlloyForgeryCompat.isController(blockEntity);
        }
        return controllerClass != null && blockEntity != null && controllerClass.isInstance(blockEntity);
    }

    public boolean isControllerOperational(class_2586 blockEntity) {
        if (isAlloyForgery()) {
            return isAvailable() && AlloyForgeryCompat.isOperational(blockEntity);
        }
        // Besides being the controller, the block entity must be a MachineBaseBlockEntity whose
        // isMultiblockValid returns true.
        return isController(blockEntity) && blockEntity instanceof MachineBaseBlockEntity machine && machine.isMultiblockValid();
    }

    /**
     * ELECTRIC_FURNACE and ALLOY_FORGERY map to null, so callers must handle a null recipe type.
     * INDUSTRIAL_BLAST_FURNACE maps to ModRecipes.BLAST_FURNACE, whose name differs from the
     * entry's.
     */
    public RebornRecipeType<?> recipeType() {
        return switch (this) {
            case ASSEMBLING -> ModRecipes.ASSEMBLING_MACHINE;
            case ALLOY_SMELTER -> ModRecipes.ALLOY_SMELTER;
            case CHEMICAL_REACTOR -> ModRecipes.CHEMICAL_REACTOR;
            case COMPRESSOR -> ModRecipes.COMPRESSOR;
            case EXTRACTOR -> ModRecipes.EXTRACTOR;
            case GRINDER -> ModRecipes.GRINDER;
            case CENTRIFUGE -> ModRecipes.CENTRIFUGE;
            case ELECTRIC_FURNACE, ALLOY_FORGERY -> null;
            case DISTILLATION_TOWER -> ModRecipes.DISTILLATION_TOWER;
            case FLUID_REPLICATOR -> ModRecipes.FLUID_REPLICATOR;
            case FUSION_REACTOR -> ModRecipes.FUSION_REACTOR;
            case IMPLOSION_COMPRESSOR -> ModRecipes.IMPLOSION_COMPRESSOR;
            case INDUSTRIAL_BLAST_FURNACE -> ModRecipes.BLAST_FURNACE;
            case INDUSTRIAL_GRINDER -> ModRecipes.INDUSTRIAL_GRINDER;
            case INDUSTRIAL_SAWMILL -> ModRecipes.INDUSTRIAL_SAWMILL;
            case VACUUM_FREEZER -> ModRecipes.VACUUM_FREEZER;
            case INDUSTRIAL_ELECTROLYZER -> ModRecipes.INDUSTRIAL_ELECTROLYZER;
            case RECYCLER -> ModRecipes.RECYCLER;
        };
    }

    public static IntegratedMachine byId(String id) {
        return Arrays.stream(values()).filter(machine -> machine.id.equals(id)).findFirst().orElse(null);
    }

    public static IntegratedMachine byIndex(int index) {
        return Arrays.stream(values()).filter(machine -> machine.index == index).findFirst().orElse(null);
    }

    /**
     * Compares full ids, so a different namespace fails even when the path matches.
     * alloy_forgery:forge_controller finds ALLOY_FORGERY, but techreborn:forge_controller finds
     * nothing.
     */
    public static IntegratedMachine byMachineItem(class_2960 itemId) {
        return Arrays.stream(values()).filter(machine -> machine.machineItem.equals(itemId)).findFirst().orElse(null);
    }

    /**
     * Returns the first entry whose isController accepts the block entity. Entries without a
     * controller class never match.
     */
    public static IntegratedMachine byController(class_2586 blockEntity) {
        return Arrays.stream(values()).filter(machine -> machine.isController(blockEntity)).findFirst().orElse(null);
    }
}
