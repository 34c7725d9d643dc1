/*
 * Builds every block, item, block entity type, screen handler type, sound and recipe serializer of
 * the mod as static final fields, each created once when the class loads through a
 * class_2378.method_10230 call keyed by id(path). Java runs static initializers in textual order,
 * so any field that reads another (an item reading its block, a block entity type reading its
 * block, the keychain and blueprint lists reading their members) must stay below it. onInitialize
 * then wires these objects into Fabric: energy, item and fluid lookups that ignore the side, extra
 * creative tab entries, an ownership guard on block breaking, and a server-start pass that renews
 * chunk tickets for positions kept in two per-world indexes. The static is*Module helpers let
 * other code classify stacks against the same item instances.
 */
package ru.jalneren.compactstorage;

import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.recipe.v1.ingredient.CustomIngredientSerializer;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1865;
import net.minecraft.class_1866;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3619;
import net.minecraft.class_3917;
import net.minecraft.class_4970;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.jalneren.compactstorage.block.CompactStorageBlock;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.block.MechanicalAttackerBlock;
import ru.jalneren.compactstorage.block.MechanicalAttackerBlockEntity;
import ru.jalneren.compactstorage.block.ProjectDesignerBlock;
import ru.jalneren.compactstorage.block.ProjectDesignerBlockEntity;
import ru.jalneren.compactstorage.block.StorageExporterBlock;
import ru.jalneren.compactstorage.block.StorageExporterBlockEntity;
import ru.jalneren.compactstorage.block.StorageReceiverBlock;
import ru.jalneren.compactstorage.block.StorageReceiverBlockEntity;
import ru.jalneren.compactstorage.item.AttackerLinkCardItem;
import ru.jalneren.compactstorage.item.CompactStorageBlockItem;
import ru.jalneren.compactstorage.item.DescribedModuleItem;
import ru.jalneren.compactstorage.item.DigitalStorageGuideItem;
import ru.jalneren.compactstorage.item.ExpansionModuleItem;
import ru.jalneren.compactstorage.item.KeychainItem;
import ru.jalneren.compactstorage.item.MechanicalAttackerBlockItem;
import ru.jalneren.compactstorage.item.MultiblockLinkCardItem;
import ru.jalneren.compactstorage.item.PocketBlackHoleItem;
import ru.jalneren.compactstorage.item.ReceiverLinkCardItem;
import ru.jalneren.compactstorage.item.UpgradeBlueprintItem;
import ru.jalneren.compactstorage.machine.IntegratedMachine;
import ru.jalneren.compactstorage.network.StorageNetworking;
import ru.jalneren.compactstorage.network.VersionHandshake;
import ru.jalneren.compactstorage.project.ProjectNetworking;
import ru.jalneren.compactstorage.recipe.CompressedAirCellEmptyingRecipe;
import ru.jalneren.compactstorage.recipe.CompressedAirCellIngredient;
import ru.jalneren.compactstorage.remote.AttackerChunkIndex;
import ru.jalneren.compactstorage.remote.RemoteStorageIndex;
import ru.jalneren.compactstorage.screen.CompactStorageScreenHandler;
import ru.jalneren.compactstorage.screen.KeychainScreenHandler;
import ru.jalneren.compactstorage.screen.MachineScreenHandler;
import ru.jalneren.compactstorage.screen.MechanicalAttackerScreenHandler;
import ru.jalneren.compactstorage.screen.ProjectDesignerScreenHandler;
import ru.jalneren.compactstorage.screen.RemoteStorageSelectionScreenHandler;
import ru.jalneren.compactstorage.screen.StorageExporterScreenHandler;
import ru.jalneren.compactstorage.screen.StorageNamingScreenHandler;
import ru.jalneren.compactstorage.screen.StorageReceiverScreenHandler;
import ru.jalneren.compactstorage.screen.WorkbenchScreenHandler;

import team.reborn.energy.api.EnergyStorage;

/**
 * Entry point called through the ModInitializer contract; all the static fields below already
 * exist when onInitialize runs, because calling that method requires the class to be loaded.
 */
public final class CompactStorageMod implements ModInitializer {
    /**
     * Namespace used by id() for every key below, by the creative tab title key and as the logger
     * name; it is a compile-time constant, so registerKeychain and registerBlueprint can use it
     * during static initialization whatever the field order.
     */
    public static final String MOD_ID = "ozzz_digital_storage";
    /**
     * Shared logger, declared before any initializer that could log; onInitialize writes the
     * blueprint recipe count and a start-up line through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * The same id("storage_working") is passed twice, once as the key and once into
     * class_3414.method_47909 with 72.0F, so the object and its key name the same path.
     */
    public static final class_3414 STORAGE_WORKING_SOUND = class_2378.method_10230(
            class_7923.field_41172, id("storage_working"),
            class_3414.method_47909(id("storage_working"), 72.0F));

    /**
     * The serializer receives CompressedAirCellEmptyingRecipe::new as its factory, so every recipe
     * it yields is built by that constructor.
     */
    public static final class_1865<CompressedAirCellEmptyingRecipe> COMPRESSED_AIR_CELL_EMPTYING_SERIALIZER =
            class_2378.method_10230(class_7923.field_41189,
                    id("compressed_air_cell_emptying"),
                    new class_1866<>(CompressedAirCellEmptyingRecipe::new));

    /**
     * The third builder call gets a lambda that returns 15 for any state whose
     * CompactStorageBlock.ACTIVE property is true and 0 otherwise; the "compact_storage" path is
     * reused by the item, the block entity type and the screen handler type, each under a
     * different class_7923 target.
     */
    public static final class_2248 COMPACT_STORAGE = class_2378.method_10230(
            class_7923.field_41175,
            id("compact_storage"),
            new CompactStorageBlock(class_4970.class_2251.method_9637()
                    .method_9629(2.5F, 8.0F)
                    .method_9631(state -> state.method_11654(CompactStorageBlock.ACTIVE) ? 15 : 0)
                    .method_9626(class_2498.field_11533)));

    /**
     * Reads COMPACT_STORAGE, so it must stay below that field; placed above it, the block would
     * still be null here.
     */
    public static final class_1792 COMPACT_STORAGE_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            id("compact_storage"),
            new CompactStorageBlockItem(COMPACT_STORAGE, new class_1792.class_1793()));

    /**
     * Built with the same builder values as COMPACT_STORAGE except for the ACTIVE-based lambda,
     * which this block does not get.
     */
    public static final class_2248 MECHANICAL_ATTACKER = class_2378.method_10230(
            class_7923.field_41175,
            id("mechanical_attacker"),
            new MechanicalAttackerBlock(class_4970.class_2251.method_9637()
                    .method_9629(2.5F, 8.0F)
                    .method_9626(class_2498.field_11533)));

    /**
     * Reads MECHANICAL_ATTACKER, so it keeps the block-before-item order.
     */
    public static final class_1792 MECHANICAL_ATTACKER_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            id("mechanical_attacker"),
            new MechanicalAttackerBlockItem(MECHANICAL_ATTACKER, new class_1792.class_1793()));

    public static final class_1792 ATTACKER_LINK_CARD = class_2378.method_10230(
            class_7923.field_41178, id("attacker_link_card"),
            new AttackerLinkCardItem(new class_1792.class_1793().method_7889(1)));

    /**
     * Plain block built like MECHANICAL_ATTACKER; its block entity type, lookups and break rule
     * are set further down.
     */
    public static final class_2248 STORAGE_RECEIVER = class_2378.method_10230(
            class_7923.field_41175,
            id("storage_receiver"),
            new StorageReceiverBlock(class_4970.class_2251.method_9637()
                    .method_9629(2.5F, 8.0F)
                    .method_9626(class_2498.field_11533)));

    /**
     * Unlike the storage and MECHANICAL_ATTACKER items, the receiver and exporter items use the
     * plain class_1747 wrapper around their block instead of a custom item class.
     */
    public static final class_1792 STORAGE_RECEIVER_ITEM = class_2378.method_10230(
            class_7923.field_41178, id("storage_receiver"),
            new class_1747(STORAGE_RECEIVER, new class_1792.class_1793()));

    public static final class_1792 RECEIVER_LINK_CARD = class_2378.method_10230(
            class_7923.field_41178, id("receiver_link_card"),
            new ReceiverLinkCardItem(new class_1792.class_1793().method_7889(1)));

    /**
     * Its sided item lookup in onInitialize hands out an empty storage on every side.
     */
    public static final class_2248 STORAGE_EXPORTER = class_2378.method_10230(
            class_7923.field_41175,
            id("storage_exporter"),
            new StorageExporterBlock(class_4970.class_2251.method_9637()
                    .method_9629(2.5F, 8.0F)
                    .method_9626(class_2498.field_11533)));

    public static final class_1792 STORAGE_EXPORTER_ITEM = class_2378.method_10230(
            class_7923.field_41178, id("storage_exporter"),
            new class_1747(STORAGE_EXPORTER, new class_1792.class_1793()));

    /**
     * DescribedModuleItem takes one or more translation keys after its settings; this one passes a
     * single key, while the two solar modules pass two.
     */
    public static final class_1792 ATTACKER_RANGE_UPGRADE = class_2378.method_10230(
            class_7923.field_41178, id("attacker_range_upgrade"),
            new DescribedModuleItem(new class_1792.class_1793().method_7889(1),
                    "tooltip.ozzz_digital_storage.attacker_range_upgrade"));
    /**
     * Differs from the other blocks in its second method_9629 argument and in the extra
     * method_50012 call with class_3619.field_15972; the break guard checks ownership for it
     * without first claiming an owner.
     */
    public static final class_2248 PROJECT_DESIGNER = class_2378.method_10230(
            class_7923.field_41175, id("project_designer"),
            new ProjectDesignerBlock(class_4970.class_2251.method_9637()
                    .method_9629(2.5F, 3_600_000.0F)
                    .method_50012(class_3619.field_15972)
                    .method_9626(class_2498.field_11533)));
    /**
     * Listed in ITEM_GROUP but left out of the first class_7706.field_40197 listener in
     * onInitialize; a separate listener adds it to that tab instead.
     */
    public static final class_1792 PROJECT_DESIGNER_ITEM = class_2378.method_10230(
            class_7923.field_41178, id("project_designer"),
            new class_1747(PROJECT_DESIGNER, new class_1792.class_1793()));
    /**
     * A plain class_1792 with no subclass, so it carries no tooltip keys or behaviour of its own.
     */
    public static final class_1792 ATTACKER_RANGE_OPTICS = class_2378.method_10230(
            class_7923.field_41178, id("attacker_range_optics"),
            new class_1792(new class_1792.class_1793().method_7889(1)));
    /**
     * Both accelerators count as regular storage modules through isWorkbenchAccelerator.
     */
    public static final class_1792 WORKBENCH_ACCELERATOR_1 = class_2378.method_10230(
            class_7923.field_41178, id("workbench_accelerator_1"),
            new DescribedModuleItem(new class_1792.class_1793().method_7889(1),
                    "tooltip.ozzz_digital_storage.workbench_accelerator_1"));
    public static final class_1792 WORKBENCH_ACCELERATOR_2 = class_2378.method_10230(
            class_7923.field_41178, id("workbench_accelerator_2"),
            new DescribedModuleItem(new class_1792.class_1793().method_7889(1),
                    "tooltip.ozzz_digital_storage.workbench_accelerator_2"));
    /**
     * Each keychain goes through registerKeychain, which hands the int to the KeychainItem
     * constructor; for example KEYCHAIN_IRON is built with 4 and KEYCHAIN_METALLURGIUM with 25.
     */
    public static final class_1792 KEYCHAIN_COPPER = registerKeychain("keychain_copper", 2);
    public static final class_1792 KEYCHAIN_BRONZE = registerKeychain("keychain_bronze", 3);
    public static final class_1792 KEYCHAIN_IRON = registerKeychain("keychain_iron", 4);
    public static final class_1792 KEYCHAIN_GOLD = registerKeychain("keychain_gold", 6);
    public static final class_1792 KEYCHAIN_DIAMOND = registerKeychain("keychain_diamond", 9);
    public static final class_1792 KEYCHAIN_GOBBER = registerKeychain("keychain_gobber", 12);
    public static final class_1792 KEYCHAIN_TUNGSTEN_STEEL = registerKeychain("keychain_tungsten_steel", 14);
    public static final class_1792 KEYCHAIN_NETHER = registerKeychain("keychain_nether", 15);
    public static final class_1792 KEYCHAIN_MYTHRIL = registerKeychain("keychain_mythril", 18);
    public static final class_1792 KEYCHAIN_HALLOWED = registerKeychain("keychain_hallowed", 20);
    public static final class_1792 KEYCHAIN_END = registerKeychain("keychain_end", 21);
    public static final class_1792 KEYCHAIN_CELESTIUM = registerKeychain("keychain_celestium", 23);
    public static final class_1792 KEYCHAIN_METALLURGIUM = registerKeychain("keychain_metallurgium", 25);
    /**
     * Kept in declaration order so both creative tab listings show the keychains in the same
     * sequence; List.of rejects null elements, so moving this list above any of its members would
     * make class loading fail.
     */
    public static final List<class_1792> KEYCHAINS = List.of(
            KEYCHAIN_COPPER,
            KEYCHAIN_BRONZE,
            KEYCHAIN_IRON,
            KEYCHAIN_GOLD,
            KEYCHAIN_DIAMOND,
            KEYCHAIN_GOBBER,
            KEYCHAIN_TUNGSTEN_STEEL,
            KEYCHAIN_NETHER,
            KEYCHAIN_MYTHRIL,
            KEYCHAIN_HALLOWED,
            KEYCHAIN_END,
            KEYCHAIN_CELESTIUM,
            KEYCHAIN_METALLURGIUM);

    /**
     * The int given to ExpansionModuleItem doubles from each tier to the next, from 4 for
     * EXPANSION_MODULE_1 to 256 for EXPANSION_MODULE_7; getExpansionTypes later reads back
     * whatever getAddedTypes reports for the item.
     */
    public static final class_1792 EXPANSION_MODULE_1 = class_2378.method_10230(
            class_7923.field_41178, id("expansion_module_1"),
            new ExpansionModuleItem(4, new class_1792.class_1793()));
    public static final class_1792 EXPANSION_MODULE_2 = class_2378.method_10230(
            class_7923.field_41178, id("expansion_module_2"),
            new ExpansionModuleItem(8, new class_1792.class_1793()));
    public static final class_1792 EXPANSION_MODULE_3 = class_2378.method_10230(
            class_7923.field_41178, id("expansion_module_3"),
            new ExpansionModuleItem(16, new class_1792.class_1793()));
    public static final class_1792 EXPANSION_MODULE_4 = class_2378.method_10230(
            class_7923.field_41178, id("expansion_module_4"),
            new ExpansionModuleItem(32, new class_1792.class_1793()));
    public static final class_1792 EXPANSION_MODULE_5 = class_2378.method_10230(
            class_7923.field_41178, id("expansion_module_5"),
            new ExpansionModuleItem(64, new class_1792.class_1793()));
    public static final class_1792 EXPANSION_MODULE_6 = class_2378.method_10230(
            class_7923.field_41178, id("expansion_module_6"),
            new ExpansionModuleItem(128, new class_1792.class_1793()));
    public static final class_1792 EXPANSION_MODULE_7 = class_2378.method_10230(
            class_7923.field_41178, id("expansion_module_7"),
            new ExpansionModuleItem(256, new class_1792.class_1793()));

    // Remote control modules.
    public static final class_1792 REMOTE_CONTROL_MODULE = class_2378.method_10230(
            class_7923.field_41178, id("remote_control_module"),
            new DescribedModuleItem(new class_1792.class_1793().method_7889(16),
                    "tooltip.ozzz_digital_storage.remote_range"));
    /**
     * Together with REMOTE_CONTROL_MODULE, this is the pair isRemoteControlModule accepts.
     */
    public static final class_1792 INTERDIMENSIONAL_REMOTE_CONTROL_MODULE = class_2378.method_10230(
            class_7923.field_41178, id("interdimensional_remote_control_module"),
            new DescribedModuleItem(new class_1792.class_1793().method_7889(16),
                    "tooltip.ozzz_digital_storage.remote_unlimited"));

    // Solar power modules.
    public static final class_1792 SOLAR_PANEL_MODULE = class_2378.method_10230(
            class_7923.field_41178, id("solar_panel_module"),
            new DescribedModuleItem(new class_1792.class_1793().method_7889(16),
                    "tooltip.ozzz_digital_storage.solar_day",
                    "tooltip.ozzz_digital_storage.solar_night"));
    /**
     * Like SOLAR_PANEL_MODULE, it passes a day key and a night key to DescribedModuleItem; both
     * solar modules count as regular storage modules.
     */
    public static final class_1792 SOLAR_PANEL_MODULE_2 = class_2378.method_10230(
            class_7923.field_41178, id("solar_panel_module_2"),
            new DescribedModuleItem(new class_1792.class_1793().method_7889(16),
                    "tooltip.ozzz_digital_storage.solar_2_day",
                    "tooltip.ozzz_digital_storage.solar_2_night"));

    public static final class_1792 POCKET_BLACK_HOLE = class_2378.method_10230(
            class_7923.field_41178, id("pocket_black_hole"),
            new PocketBlackHoleItem(new class_1792.class_1793().method_7889(1)));

    /**
     * isStorageModule accepts this card and isRegularStorageModule does not; that is the only
     * difference between the two tests.
     */
    public static final class_1792 MULTIBLOCK_LINK_CARD = class_2378.method_10230(
            class_7923.field_41178, id("multiblock_link_card"),
            new MultiblockLinkCardItem(new class_1792.class_1793().method_7889(1)));

    public static final class_1792 DIGITAL_STORAGE_GUIDE = class_2378.method_10230(
            class_7923.field_41178, id("digital_storage_guide"),
            new DigitalStorageGuideItem(new class_1792.class_1793().method_7889(1)));

    /**
     * The workbench blueprint is the only one built with true and a null IntegratedMachine; every
     * other blueprint passes false together with its machine constant.
     */
    public static final class_1792 WORKBENCH_UPGRADE_BLUEPRINT =
            registerBlueprint("workbench_upgrade_blueprint", true, null);
    public static final class_1792 ASSEMBLING_UPGRADE_BLUEPRINT =
            registerBlueprint("assembling_upgrade_blueprint", false, IntegratedMachine.ASSEMBLING);
    public static final class_1792 ALLOY_SMELTER_UPGRADE_BLUEPRINT =
            registerBlueprint("alloy_smelter_upgrade_blueprint", false, IntegratedMachine.ALLOY_SMELTER);
    public static final class_1792 CHEMICAL_REACTOR_UPGRADE_BLUEPRINT =
            registerBlueprint("chemical_reactor_upgrade_blueprint", false, IntegratedMachine.CHEMICAL_REACTOR);
    public static final class_1792 COMPRESSOR_UPGRADE_BLUEPRINT =
            registerBlueprint("compressor_upgrade_blueprint", false, IntegratedMachine.COMPRESSOR);
    public static final class_1792 EXTRACTOR_UPGRADE_BLUEPRINT =
            registerBlueprint("extractor_upgrade_blueprint", false, IntegratedMachine.EXTRACTOR);
    public static final class_1792 ELECTRIC_FURNACE_UPGRADE_BLUEPRINT =
            registerBlueprint("electric_furnace_upgrade_blueprint", false, IntegratedMachine.ELECTRIC_FURNACE);
    public static final class_1792 GRINDER_UPGRADE_BLUEPRINT =
            registerBlueprint("grinder_upgrade_blueprint", false, IntegratedMachine.GRINDER);
    public static final class_1792 CENTRIFUGE_UPGRADE_BLUEPRINT =
            registerBlueprint("centrifuge_upgrade_blueprint", false, IntegratedMachine.CENTRIFUGE);
    public static final class_1792 INDUSTRIAL_ELECTROLYZER_UPGRADE_BLUEPRINT =
            registerBlueprint("industrial_electrolyzer_upgrade_blueprint", false, IntegratedMachine.INDUSTRIAL_ELECTROLYZER);
    public static final class_1792 RECYCLER_UPGRADE_BLUEPRINT =
            registerBlueprint("recycler_upgrade_blueprint", false, IntegratedMachine.RECYCLER);

    /**
     * Same order as the upgrades name array checked at server start; a blueprint added here is
     * only counted in the start-up log if its name is also added to that array.
     */
    public static final List<class_1792> UPGRADE_BLUEPRINTS = List.of(
            WORKBENCH_UPGRADE_BLUEPRINT,
            ASSEMBLING_UPGRADE_BLUEPRINT,
            ALLOY_SMELTER_UPGRADE_BLUEPRINT,
            CHEMICAL_REACTOR_UPGRADE_BLUEPRINT,
            COMPRESSOR_UPGRADE_BLUEPRINT,
            EXTRACTOR_UPGRADE_BLUEPRINT,
            ELECTRIC_FURNACE_UPGRADE_BLUEPRINT,
            GRINDER_UPGRADE_BLUEPRINT,
            CENTRIFUGE_UPGRADE_BLUEPRINT,
            INDUSTRIAL_ELECTROLYZER_UPGRADE_BLUEPRINT,
            RECYCLER_UPGRADE_BLUEPRINT);

    /**
     * Builds the mod's own tab under id("main"): its title uses the key "itemGroup." + MOD_ID, its
     * icon is a fresh one-item stack of COMPACT_STORAGE_ITEM, and its entries come from the lambda
     * below. Both lambdas read the item fields when they run rather than when the tab is built.
     */
    public static final class_1761 ITEM_GROUP = class_2378.method_10230(
            class_7923.field_44687,
            id("main"),
            FabricItemGroup.builder()
                    .method_47321(class_2561.method_43471("itemGroup." + MOD_ID))
                    .method_47320(() -> new class_1799(COMPACT_STORAGE_ITEM))
                    .method_47317((context, entries) -> {
                        // Entry order here sets the order shown in the tab; keychains and
                        // blueprints are expanded from their lists, so new list members appear
                        // without editing this lambda.
                        entries.method_45421(COMPACT_STORAGE_ITEM);
                        entries.method_45421(MECHANICAL_ATTACKER_ITEM);
                        entries.method_45421(ATTACKER_LINK_CARD);
                        entries.method_45421(STORAGE_RECEIVER_ITEM);
                        entries.method_45421(RECEIVER_LINK_CARD);
                        entries.method_45421(STORAGE_EXPORTER_ITEM);
                        entries.method_45421(PROJECT_DESIGNER_ITEM);
                        entries.method_45421(ATTACKER_RANGE_UPGRADE);
                        entries.method_45421(ATTACKER_RANGE_OPTICS);
                        entries.method_45421(WORKBENCH_ACCELERATOR_1);
                        entries.method_45421(WORKBENCH_ACCELERATOR_2);
                        // Adds the keychains in list order, from KEYCHAIN_COPPER to
                        // KEYCHAIN_METALLURGIUM.
                        KEYCHAINS.forEach(entries::method_45421);
                        entries.method_45421(EXPANSION_MODULE_1);
                        entries.method_45421(EXPANSION_MODULE_2);
                        entries.method_45421(EXPANSION_MODULE_3);
                        entries.method_45421(EXPANSION_MODULE_4);
                        entries.method_45421(EXPANSION_MODULE_5);
                        entries.method_45421(EXPANSION_MODULE_6);
                        entries.method_45421(EXPANSION_MODULE_7);
                        entries.method_45421(REMOTE_CONTROL_MODULE);
                        entries.method_45421(INTERDIMENSIONAL_REMOTE_CONTROL_MODULE);
                        entries.method_45421(SOLAR_PANEL_MODULE);
                        entries.method_45421(SOLAR_PANEL_MODULE_2);
                        entries.method_45421(POCKET_BLACK_HOLE);
                        entries.method_45421(MULTIBLOCK_LINK_CARD);
                        entries.method_45421(DIGITAL_STORAGE_GUIDE);
                        UPGRADE_BLUEPRINTS.forEach(entries::method_45421);
                    })
                    .method_47324());

    /**
     * Each block entity type is tied to its block through FabricBlockEntityTypeBuilder.create, so
     * the block field must already be initialized; the constructor reference makes a new block
     * entity each time the type creates one.
     */
    public static final class_2591<CompactStorageBlockEntity> COMPACT_STORAGE_BLOCK_ENTITY =
            class_2378.method_10230(
                    class_7923.field_41181,
                    id("compact_storage"),
                    FabricBlockEntityTypeBuilder.create(CompactStorageBlockEntity::new, COMPACT_STORAGE).build());

    public static final class_2591<MechanicalAttackerBlockEntity> MECHANICAL_ATTACKER_BLOCK_ENTITY =
            class_2378.method_10230(
                    class_7923.field_41181,
                    id("mechanical_attacker"),
                    FabricBlockEntityTypeBuilder.create(MechanicalAttackerBlockEntity::new, MECHANICAL_ATTACKER).build());

    public static final class_2591<StorageReceiverBlockEntity> STORAGE_RECEIVER_BLOCK_ENTITY =
            class_2378.method_10230(
                    class_7923.field_41181, id("storage_receiver"),
                    FabricBlockEntityTypeBuilder.create(StorageReceiverBlockEntity::new, STORAGE_RECEIVER).build());

    public static final class_2591<StorageExporterBlockEntity> STORAGE_EXPORTER_BLOCK_ENTITY =
            class_2378.method_10230(
                    class_7923.field_41181, id("storage_exporter"),
                    FabricBlockEntityTypeBuilder.create(StorageExporterBlockEntity::new, STORAGE_EXPORTER).build());

    /**
     * Screen handler types use Fabric's ExtendedScreenHandlerType, whose factory also receives the
     * extra data the server sends when the screen opens, so each constructor reference here must
     * match that factory shape.
     */
    public static final class_3917<CompactStorageScreenHandler> COMPACT_STORAGE_SCREEN_HANDLER =
            class_2378.method_10230(
                    class_7923.field_41187,
                    id("compact_storage"),
                    new ExtendedScreenHandlerType<>(CompactStorageScreenHandler::new));

    /**
     * Declared among the screen handler types, but like the other block entity types it only needs
     * PROJECT_DESIGNER to be initialized first.
     */
    public static final class_2591<ProjectDesignerBlockEntity> PROJECT_DESIGNER_ENTITY =
            class_2378.method_10230(class_7923.field_41181, id("project_designer"),
                    FabricBlockEntityTypeBuilder.create(ProjectDesignerBlockEntity::new, PROJECT_DESIGNER).build());

    public static final class_3917<ProjectDesignerScreenHandler> PROJECT_DESIGNER_SCREEN =
            class_2378.method_10230(class_7923.field_41187, id("project_designer"),
                    new ExtendedScreenHandlerType<>(ProjectDesignerScreenHandler::new));

    public static final class_3917<RemoteStorageSelectionScreenHandler> REMOTE_SELECTION_SCREEN_HANDLER =
            class_2378.method_10230(class_7923.field_41187, id("remote_storage_selection"),
                    new ExtendedScreenHandlerType<>(RemoteStorageSelectionScreenHandler::new));

    public static final class_3917<WorkbenchScreenHandler> WORKBENCH_SCREEN_HANDLER =
            class_2378.method_10230(class_7923.field_41187, id("workbench"),
                    new ExtendedScreenHandlerType<>(WorkbenchScreenHandler::new));

    public static final class_3917<MachineScreenHandler> MACHINE_SCREEN_HANDLER =
            class_2378.method_10230(class_7923.field_41187, id("machine"),
                    new ExtendedScreenHandlerType<>(MachineScreenHandler::new));

    public static final class_3917<MechanicalAttackerScreenHandler> MECHANICAL_ATTACKER_SCREEN_HANDLER =
            class_2378.method_10230(class_7923.field_41187, id("mechanical_attacker"),
                    new ExtendedScreenHandlerType<>(MechanicalAttackerScreenHandler::new));

    // Naming screen for storages.
    public static final class_3917<StorageNamingScreenHandler> STORAGE_NAMING_SCREEN_HANDLER =
            class_2378.method_10230(class_7923.field_41187, id("storage_naming"),
                    new ExtendedScreenHandlerType<>(StorageNamingScreenHandler::new));

    public static final class_3917<StorageReceiverScreenHandler> STORAGE_RECEIVER_SCREEN_HANDLER =
            class_2378.method_10230(class_7923.field_41187, id("storage_receiver"),
                    new ExtendedScreenHandlerType<>(StorageReceiverScreenHandler::new));

    public static final class_3917<StorageExporterScreenHandler> STORAGE_EXPORTER_SCREEN_HANDLER =
            class_2378.method_10230(class_7923.field_41187, id("storage_exporter"),
                    new ExtendedScreenHandlerType<>(StorageExporterScreenHandler::new));

    public static final class_3917<KeychainScreenHandler> KEYCHAIN_SCREEN_HANDLER =
            class_2378.method_10230(class_7923.field_41187, id("keychain"),
                    new ExtendedScreenHandlerType<>(KeychainScreenHandler::new));

    /**
     * Runs once at mod load, after every static field exists: handshake and ingredient serializer
     * first, then the storage lookups, vanilla tab entries, packet receivers, the break guard and
     * the server-start listener.
     */
    @Override
    public void onInitialize() {
        VersionHandshake.registerServer();
        // The ingredient serializer is registered here rather than in a static field, so it is in
        // place only after onInitialize has run.
        CustomIngredientSerializer.register(CompressedAirCellIngredient.SERIALIZER);
        // Each lookup ignores the direction argument, so a neighbour gets the same energy, item or
        // fluid view from every side; the compact storage exposes all three.
        EnergyStorage.SIDED.registerForBlockEntity((blockEntity, direction) -> blockEntity.getEnergyStorage(),
                COMPACT_STORAGE_BLOCK_ENTITY);
        ItemStorage.SIDED.registerForBlockEntity((blockEntity, direction) -> blockEntity.getExternalItemStorage(),
                COMPACT_STORAGE_BLOCK_ENTITY);
        FluidStorage.SIDED.registerForBlockEntity((blockEntity, direction) -> blockEntity.getExternalFluidStorage(),
                COMPACT_STORAGE_BLOCK_ENTITY);
        // The receiver exposes items and fluids the same way but registers no energy lookup.
        ItemStorage.SIDED.registerForBlockEntity((blockEntity, direction) -> blockEntity.getExternalItemStorage(),
                STORAGE_RECEIVER_BLOCK_ENTITY);
        FluidStorage.SIDED.registerForBlockEntity((blockEntity, direction) -> blockEntity.getExternalFluidStorage(),
                STORAGE_RECEIVER_BLOCK_ENTITY);
        // The exporter exposes no item storage, so a neighbour's export cannot land in its card
        // and one-item filter slots.
        ItemStorage.SIDED.registerForBlockEntity((blockEntity, direction) -> Storage.<ItemVariant>empty(),
                STORAGE_EXPORTER_BLOCK_ENTITY);

        // Adds the mod items to the vanilla tab class_7706.field_40197 as well as to ITEM_GROUP,
        // in the same order but without PROJECT_DESIGNER_ITEM, which a later listener appends.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197).register(entries -> {
            entries.method_45421(COMPACT_STORAGE_ITEM);
            entries.method_45421(MECHANICAL_ATTACKER_ITEM);
            entries.method_45421(ATTACKER_LINK_CARD);
            entries.method_45421(STORAGE_RECEIVER_ITEM);
            entries.method_45421(RECEIVER_LINK_CARD);
            entries.method_45421(STORAGE_EXPORTER_ITEM);
            entries.method_45421(ATTACKER_RANGE_UPGRADE);
            entries.method_45421(ATTACKER_RANGE_OPTICS);
            entries.method_45421(WORKBENCH_ACCELERATOR_1);
            entries.method_45421(WORKBENCH_ACCELERATOR_2);
            KEYCHAINS.forEach(entries::method_45421);
            entries.method_45421(EXPANSION_MODULE_1);
            entries.method_45421(EXPANSION_MODULE_2);
            entries.method_45421(EXPANSION_MODULE_3);
            entries.method_45421(EXPANSION_MODULE_4);
            entries.method_45421(EXPANSION_MODULE_5);
            entries.method_45421(EXPANSION_MODULE_6);
            entries.method_45421(EXPANSION_MODULE_7);
            entries.method_45421(REMOTE_CONTROL_MODULE);
            entries.method_45421(INTERDIMENSIONAL_REMOTE_CONTROL_MODULE);
            entries.method_45421(SOLAR_PANEL_MODULE);
            entries.method_45421(SOLAR_PANEL_MODULE_2);
            entries.method_45421(POCKET_BLACK_HOLE);
            entries.method_45421(MULTIBLOCK_LINK_CARD);
            entries.method_45421(DIGITAL_STORAGE_GUIDE);
            UPGRADE_BLUEPRINTS.forEach(entries::method_45421);
        });

        // Server-side packet receivers for storage and project traffic are registered after the
        // lookups and before the break guard.
        StorageNetworking.registerServerReceivers();
        ProjectNetworking.register();

        // A second listener on the same vanilla tab; it adds only PROJECT_DESIGNER_ITEM.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197)
                .register(entries -> entries.method_45421(PROJECT_DESIGNER_ITEM));

        // Returning false from a PlayerBlockBreakEvents.BEFORE listener cancels the break and true
        // lets it go on. For the receiver, exporter, storage and MechanicalAttackerBlockEntity
        // cases, claimOwnerIfAbsent runs before the check, so a block with no owner is claimed by
        // the first player who tries to break it, and that player then passes.
        PlayerBlockBreakEvents.BEFORE.register(
                (world, player, pos, state, blockEntity) -> {
                    // The designer is checked with isOwner alone and never claims an owner here.
                    if (blockEntity instanceof ProjectDesignerBlockEntity designer) {
                        if (designer.isOwner(player))
                            return true;
                        // The refusal goes to the breaking player with true as second argument;
                        // the designer, receiver, exporter and storage cases share this key, while
                        // the MechanicalAttackerBlockEntity case sends its own.
                        player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.owner_break_only"), true);
                        return false;
                    }
                    // This branch calls canAccess instead of isOwner, so whether players other
                    // than the owner may break the block is decided by that method.
                    if (blockEntity instanceof MechanicalAttackerBlockEntity attacker) {
                        attacker.claimOwnerIfAbsent(player);
                        if (attacker.canAccess(player))
                            return true;
                        player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.attacker_access_denied"), true);
                        return false;
                    }
                    if (blockEntity instanceof StorageReceiverBlockEntity receiver) {
                        receiver.claimOwnerIfAbsent(player);
                        if (receiver.isOwner(player))
                            return true;
                        player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.owner_break_only"), true);
                        return false;
                    }
                    if (blockEntity instanceof StorageExporterBlockEntity exporter) {
                        exporter.claimOwnerIfAbsent(player);
                        if (exporter.isOwner(player))
                            return true;
                        player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.owner_break_only"), true);
                        return false;
                    }
                    // Checked last, and the first matching instanceof wins, so a block entity that
                    // also matched an earlier class would be handled by that earlier branch.
                    if (blockEntity instanceof CompactStorageBlockEntity storage) {
                        storage.claimOwnerIfAbsent(player);
                        if (storage.isOwner(player))
                            return true;
                        player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.owner_break_only"), true);
                        return false;
                    }
                    // Every other block, including blocks without a block entity, is let through
                    // by this listener.
                    return true;
                });

        // Runs after the server has started, when its recipes and worlds can be read; it first
        // logs how many blueprint recipes resolve, then renews chunk tickets for positions stored
        // in the per-world indexes.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // These eleven names plus "_upgrade_blueprint" give the same paths as the eleven
            // registerBlueprint calls; for example "grinder" becomes
            // id("grinder_upgrade_blueprint").
            String[] upgrades = {"workbench", "assembling", "alloy_smelter", "chemical_reactor",
                    "compressor", "extractor", "electric_furnace", "grinder", "centrifuge",
                    "industrial_electrolyzer", "recycler"};
            // Counts only names whose id is present through method_8130 on server.method_3772();
            // with all recipes found the log reads 11/11, and with one id unresolved it reads
            // 10/11 while start-up continues.
            long registered = Arrays.stream(upgrades)
                    .filter(name -> server.method_3772().method_8130(id(name + "_upgrade_blueprint")).isPresent())
                    .count();
            LOGGER.info("Digital Storage blueprint recipes registered: {}/{}", registered, upgrades.length);
            // Each world is handled on its own, with its own RemoteStorageIndex and
            // AttackerChunkIndex.
            for (class_3218 world : server.method_3738()) {
                // A position whose block entity is not a CompactStorageBlockEntity is skipped and
                // not removed by this loop.
                for (class_2338 pos : RemoteStorageIndex.get(world).getPositions()) {
                    // Load the chunk so the block entity is available.
                    world.method_22350(pos);
                    // The block entity is read only after the chunk load above, so
                    // ensureInterdimensionalChunkTicket is called on the block entity found in the
                    // loaded chunk.
                    if (world.method_8321(pos) instanceof CompactStorageBlockEntity storage) {
                        storage.ensureInterdimensionalChunkTicket();
                    }
                }
                // Same pattern for the second index, except that a position no longer holding a
                // MechanicalAttackerBlockEntity is updated instead of ignored.
                for (class_2338 pos : AttackerChunkIndex.get(world).getPositions()) {
                    world.method_22350(pos);
                    if (world.method_8321(pos) instanceof MechanicalAttackerBlockEntity attacker) {
                        attacker.ensureChunkTicket();
                    } else {
                        // Marks the position disabled rather than removing it from the index.
                        AttackerChunkIndex.get(world).setEnabled(pos, false);
                    }
                }
            }
        });

        LOGGER.info("Ozzz Digital Storage initialized with expansion, remote and solar modules");
    }

    /**
     * True for any item that is an ExpansionModuleItem instance, so all seven expansion tiers
     * match with one check, and any later ExpansionModuleItem would match too.
     */
    public static boolean isExpansionModule(class_1799 stack) {
        return stack.method_7909() instanceof ExpansionModuleItem;
    }

    /**
     * Widest module test: everything isRegularStorageModule accepts, plus MULTIBLOCK_LINK_CARD.
     */
    public static boolean isStorageModule(class_1799 stack) {
        return isRegularStorageModule(stack)
                || stack.method_31574(MULTIBLOCK_LINK_CARD);
    }

    /**
     * Accepts expansion modules, both remote control modules, both solar modules and both
     * workbench accelerators; keychains, blueprints, POCKET_BLACK_HOLE and the link cards are not
     * accepted.
     */
    public static boolean isRegularStorageModule(class_1799 stack) {
        return isExpansionModule(stack)
                || stack.method_31574(REMOTE_CONTROL_MODULE)
                || stack.method_31574(INTERDIMENSIONAL_REMOTE_CONTROL_MODULE)
                || stack.method_31574(SOLAR_PANEL_MODULE)
                || stack.method_31574(SOLAR_PANEL_MODULE_2)
                || isWorkbenchAccelerator(stack);
    }

    /**
     * Compares against the two accelerator item instances registered above, so a stack of either
     * tier passes.
     */
    public static boolean isWorkbenchAccelerator(class_1799 stack) {
        return stack.method_31574(WORKBENCH_ACCELERATOR_1) || stack.method_31574(WORKBENCH_ACCELERATOR_2);
    }

    /**
     * Matches the ranged and the interdimensional module alike; code that needs only one of them
     * must test that item directly.
     */
    public static boolean isRemoteControlModule(class_1799 stack) {
        return stack.method_31574(REMOTE_CONTROL_MODULE)
                || stack.method_31574(INTERDIMENSIONAL_REMOTE_CONTROL_MODULE);
    }

    /**
     * Returns 0 for a stack of any other item; for an ExpansionModuleItem it returns that item's
     * getAddedTypes value, such as whatever EXPANSION_MODULE_3 reports for the 16 it was built
     * with.
     */
    public static int getExpansionTypes(class_1799 stack) {
        return stack.method_7909() instanceof ExpansionModuleItem module ? module.getAddedTypes() : 0;
    }

    /**
     * Pairs MOD_ID with the given path, so id("keychain_iron") names "keychain_iron" in the
     * "ozzz_digital_storage" namespace; the server-start recipe check builds its keys through this
     * same helper.
     */
    public static class_2960 id(String path) {
        return new class_2960(MOD_ID, path);
    }

    /**
     * Registers an UpgradeBlueprintItem under id(id) and returns the registered item; inside this
     * method id(id) still calls the id method, with the String parameter as its argument, since
     * Java resolves method calls and variables separately.
     */
    private static class_1792 registerBlueprint(String id, boolean workbench, IntegratedMachine machine) {
        return class_2378.method_10230(class_7923.field_41178, id(id),
                new UpgradeBlueprintItem(workbench, machine, new class_1792.class_1793().method_7889(16)));
    }

    /**
     * Creates a KeychainItem with default item settings and the given int, registered under
     * id(id); every keychain field goes through here, so keychains differ only in their path and
     * that int.
     */
    private static class_1792 registerKeychain(String id, int capacity) {
        return class_2378.method_10230(class_7923.field_41178, id(id),
                new KeychainItem(capacity, new class_1792.class_1793()));
    }
}
