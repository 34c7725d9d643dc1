/*
 * Runs a block that draws energy from a linked storage block, spends it to strike entities in a
 * box in front of itself through a throwaway player built from the owner's profile, and gathers
 * item drops and experience orbs from a cube around it. serverTick drives each cycle in a fixed
 * order: relink, charge from storage, charge the held weapon, power cutoff, chunk tickets, block
 * state, collection, cooldown, then attack. The link card in slot 1 names the storage's dimension
 * and position, and the resolved storage is cached in linkedStorage. Slot 0 holds the weapon, and
 * the remaining slots hold one-count filter stacks that decide which drops go to storage. Owner,
 * switches, energy, experience and slots persist to NBT, while the link and the chunk-ticket flag
 * are rebuilt at run time.
 */
package ru.jalneren.compactstorage.block;

import com.mojang.authlib.GameProfile;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1264;
import net.minecraft.class_1268;
import net.minecraft.class_1303;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1324;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_238;
import net.minecraft.class_2382;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3489;
import net.minecraft.class_3913;
import net.minecraft.class_3988;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.item.AttackerLinkCardItem;
import ru.jalneren.compactstorage.remote.AttackerChunkIndex;
import ru.jalneren.compactstorage.screen.MechanicalAttackerScreenHandler;

import team.reborn.energy.api.base.SimpleEnergyItem;

public final class MechanicalAttackerBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {
    /**
     * Slot layout: 0 is the weapon, 1 the link card, and filters run from FILTER_START inclusive
     * to FILTER_END exclusive, so slots 2 through 25, 24 in all. FILTER_END equals INVENTORY_SIZE.
     */
    public static final int SWORD_SLOT = 0;
    public static final int LINK_CARD_SLOT = 1;
    public static final int FILTER_START = 2;
    public static final int FILTER_END = 26;
    public static final int INVENTORY_SIZE = 26;
    /**
     * With 200 drawn per tick at most, an empty buffer needs at least 50 ticks to reach 10000, and
     * each attack or suffering sweep costs 100.
     */
    public static final long ENERGY_CAPACITY = 10_000L;
    public static final long ENERGY_PER_ATTACK = 100L;
    public static final long CHARGE_PER_TICK = 200L;
    /**
     * The cooldowns combine with the 10-tick scan in serverTick, giving a 20-tick gap between
     * normal attacks and a 10-tick gap between suffering sweeps.
     */
    private static final int ATTACK_INTERVAL = 20;
    private static final int SUFFERING_ATTACK_INTERVAL = 10;
    private static final int TARGET_SCAN_INTERVAL = 10;
    private static final int COLLECTION_INTERVAL = 5;
    /**
     * Radius of the collection cube and of the chunk-ticket square: 5 blocks, or 7 with the range
     * upgrade.
     */
    private static final int BASE_WORK_AREA_BLOCK_RADIUS = 5;
    private static final int RANGE_UPGRADE_BONUS = 2;
    /**
     * Passed on as 33 - 31 = 2 when tickets are added and removed.
     */
    private static final int ENTITY_TICKING_TICKET_LEVEL = 31;
    private static final class_3230<class_2338> ATTACKER_TICKET = class_3230.method_14291("ozzz_digital_storage_attacker", class_2382::method_10265);
    private static final class_2960 GOBBER_EXP_BOOST = new class_2960("gobber2", "exp_boost");
    private static final class_2960 GOBBER_SUFFERING_MEDALLION = new class_2960("gobber2", "gobber2_medallion_suffering");
    @Nullable
    private static GobberExperienceSettings gobberExperienceSettings;
    private static boolean gobberExperienceSettingsResolved;
    private final class_2371<class_1799> inventory = class_2371.method_10213(INVENTORY_SIZE, class_1799.field_8037);

    private UUID ownerUuid;
    private String ownerName = "";
    private boolean enabled = true;
    private boolean whitelist = true;
    /**
     * Kept between 0 and ENERGY_CAPACITY. Charging stops at capacity, weapon charging leaves 100
     * behind, attacks run only at 100 or more, and loading clamps the saved value.
     */
    private long energy;
    /**
     * Saturates at Integer.MAX_VALUE in addStoredExperience. It is emptied only by giveExperience.
     */
    private int storedExperience;
    private int attackCooldown;
    /**
     * Not saved, so the 20-, 10- and 5-tick phases restart after every load.
     */
    private long ticks;

    @Nullable
    private CompactStorageBlockEntity linkedStorage;
    /**
     * Not saved, so it starts false and the first updateChunkTicket after a load adds tickets
     * again when the block is enabled.
     */
    private boolean chunkTicketActive;

    /**
     * Read-only data for the screen. Each index carries 16 bits, so energy and experience are
     * split in halves. Example: storedExperience 70000 gives index 2 = 70000 & 0xffff = 4464 and
     * index 3 = 1, and 1 * 65536 + 4464 rebuilds 70000.
     */
    private final class_3913 properties = new class_3913() {
        @Override
        public int method_17390(int index) {
            return switch (index) {
                case 0 -> (int) (energy & 0xffffL);
                case 1 -> (int) ((energy >>> 16) & 0xffffL);
                case 2 -> storedExperience & 0xffff;
                case 3 -> (storedExperience >>> 16) & 0xffff;
                case 4 -> enabled ? 1 : 0;
                case 5 -> whitelist ? 1 : 0;
                // Index 6 is 1 only while a cached storage exists and method_11015 is false for
                // it.
                case 6 -> linkedStorage != null && !linkedStorage.method_11015() ? 1 : 0;
                default -> 0;
            };
        }

        // Writes from the screen are ignored. Switches change only through toggleEnabled and
        // toggleFilterMode.
        @Override
        public void method_17391(int index, int value) {
        }

        @Override
        public int method_17389() {
            return 7;
        }
    };

    public MechanicalAttackerBlockEntity(class_2338 pos, class_2680 state) {
        super(CompactStorageMod.MECHANICAL_ATTACKER_BLOCK_ENTITY, pos, state);
    }

    /**
     * Returns early on anything but class_3218, so all logic below runs only there. Each call
     * advances ticks once.
     */
    public static void serverTick(class_1937 world, class_2338 pos, class_2680 state, MechanicalAttackerBlockEntity attacker) {
        if (!(world instanceof class_3218 serverWorld)) {
            return;
        }
        attacker.ticks++;
        // Relinks every 20 ticks, and on every tick while no usable storage is cached. Writing the
        // card slot clears the cache, so a new card takes effect on the next tick. Here the
        // storage chunk is not force-loaded.
        if (attacker.ticks % 20L == 0L || attacker.linkedStorage == null || attacker.linkedStorage.method_11015()) {
            attacker.refreshStorageLink(serverWorld);
        }

        // Charging runs before disableWhenPowerIsInsufficient, so energy taken this tick counts
        // before the 100 check.
        attacker.chargeFromStorage();
        attacker.chargeElectricWeapon();
        attacker.disableWhenPowerIsInsufficient();
        attacker.updateChunkTicket(serverWorld);
        attacker.updateActiveState(serverWorld, state);

        if (attacker.enabled && attacker.ticks % COLLECTION_INTERVAL == 0L) {
            attacker.collectDrops(serverWorld);
        }
        // Trace: an attack on tick T (a multiple of 10) sets the cooldown to 20. By T+10 it has
        // dropped to 10, so no attack; by T+20 it is 0, so the next attack lands on T+20. A
        // suffering cooldown of 10 reaches 0 by T+10.
        if (attacker.attackCooldown > 0) {
            attacker.attackCooldown--;
        }
        if (attacker.enabled && attacker.attackCooldown <= 0 && attacker.ticks % TARGET_SCAN_INTERVAL == 0L) {
            attacker.tryAttack(serverWorld, state);
        }
    }

    private void refreshStorageLink(class_3218 attackerWorld) {
        refreshStorageLink(attackerWorld, false);
    }

    /**
     * Clears the cache first, so every early return leaves linkedStorage null. A card with no
     * dimension or position, an unknown dimension, or a block entity of another type all end with
     * no link.
     */
    private void refreshStorageLink(class_3218 attackerWorld, boolean loadChunk) {
        linkedStorage = null;
        class_1799 card = inventory.get(LINK_CARD_SLOT);
        class_2960 dimensionId = AttackerLinkCardItem.getDimensionId(card);
        class_2338 storagePos = AttackerLinkCardItem.getPosition(card);
        if (dimensionId == null || storagePos == null) {
            return;
        }

        class_5321<class_1937> worldKey = class_5321.method_29179(class_7924.field_41223, dimensionId);
        class_3218 storageWorld = attackerWorld.method_8503().method_3847(worldKey);
        if (storageWorld == null) {
            return;
        }
        // With loadChunk the storage chunk is requested through method_22350. Otherwise the code
        // checks method_12123 with chunk coordinates, where x >> 4 maps x = 37 to chunk 2 and x =
        // -1 to chunk -1, and gives up if that check fails.
        if (loadChunk) {
            storageWorld.method_22350(storagePos);
        } else if (!storageWorld.method_14178().method_12123(storagePos.method_10263() >> 4, storagePos.method_10260() >> 4)) {
            return;
        }
        if (storageWorld.method_8321(storagePos) instanceof CompactStorageBlockEntity storage) {
            linkedStorage = storage;
        }
    }

    /**
     * Asks only for the free room, capped at 200. Example: at 9900 it requests 100, and adds
     * whatever the storage returns, which may be less.
     */
    private void chargeFromStorage() {
        if (linkedStorage == null || energy >= ENERGY_CAPACITY) {
            return;
        }
        energy += linkedStorage.takeEnergyForLinkedDevice(Math.min(CHARGE_PER_TICK, ENERGY_CAPACITY - energy));
        method_5431();
    }

    /**
     * Passes energy to a SimpleEnergyItem weapon but always keeps one attack's 100 in the block.
     * Example: energy 1000, stored 500, capacity 800, max input 150 gives available 900 and room
     * 300, so 150 moves. Capacity is raised to at least stored, so the room is never negative.
     */
    private void chargeElectricWeapon() {
        class_1799 weapon = inventory.get(SWORD_SLOT);
        if (weapon.method_7960() || !(weapon.method_7909() instanceof SimpleEnergyItem energyItem)) {
            return;
        }

        long available = Math.max(0L, energy - ENERGY_PER_ATTACK);
        long stored = Math.max(0L, energyItem.getStoredEnergy(weapon));
        long capacity = Math.max(stored, energyItem.getEnergyCapacity(weapon));
        long maxInput = Math.max(0L, energyItem.getEnergyMaxInput(weapon));
        long transferred = Math.min(available, Math.min(capacity - stored, maxInput));
        if (transferred <= 0L) {
            return;
        }

        energyItem.setStoredEnergy(weapon, stored + transferred);
        energy -= transferred;
        method_5431();
    }

    /**
     * Shuts off only. Nothing here turns the block back on; toggleEnabled does that once energy is
     * 100 or more again.
     */
    private void disableWhenPowerIsInsufficient() {
        if (enabled && energy < ENERGY_PER_ATTACK) {
            enabled = false;
            method_5431();
        }
    }

    /**
     * An unsupported weapon, energy below 100 or no owner skips the attack without using energy or
     * setting the cooldown. The next try comes at the next 10-tick scan.
     */
    private void tryAttack(class_3218 world, class_2680 state) {
        class_1799 weapon = inventory.get(SWORD_SLOT);
        if (!isSupportedWeapon(weapon) || energy < ENERGY_PER_ATTACK || ownerUuid == null) {
            return;
        }

        if (isSufferingMedallion(weapon)) {
            trySufferingAttack(world, state, weapon);
            return;
        }

        // Reference point three blocks ahead of the block's center along facing. The kept target
        // is the candidate whose method_5707 value against that point is smallest.
        class_2350 facing = state.method_11654(MechanicalAttackerBlock.FACING);
        class_243 center = class_243.method_24953(field_11867)
            .method_1019(class_243.method_24954(facing.method_10163()).method_1021(3.0D));
        class_238 area = attackArea(facing);
        class_1308 target = world.method_8390(
            class_1308.class,
            area,
            mob -> mob.method_5805() && mob.method_5732() && !(mob instanceof class_3988)
        ).stream().min(Comparator.comparingDouble(mob -> mob.method_5707(center))).orElse(null);
        // No target means no energy is spent and no cooldown is set.
        if (target == null) {
            return;
        }

        // Uses the owner's UUID and stored name, or "DigitalStorage" when the name is blank. A
        // fresh instance is built for each attack.
        class_1657 simulatedPlayer = new class_1657(world, field_11867, facing.method_10144(), new GameProfile(ownerUuid, ownerName.isBlank() ? "DigitalStorage" : ownerName)) {
            {
                this.field_6273 = 1000;
            }

            @Override
            public boolean method_7325() {
                return false;
            }

            @Override
            public boolean method_7337() {
                return false;
            }
        };
        // The player holds a copy of the weapon, and the copy's method_7926 modifiers for
        // class_1304.field_6173 are applied through method_26854 before striking.
        class_1799 simulatedWeapon = weapon.method_7972();
        simulatedPlayer.method_6122(class_1268.field_5808, simulatedWeapon);
        simulatedPlayer.method_6127().method_26854(simulatedWeapon.method_7926(class_1304.field_6173));

        float healthBefore = target.method_6032();
        simulatedPlayer.method_7324(target);
        // The effect plays only when the target died or lost health. A blocked or zero-damage hit
        // still costs energy below.
        if (!target.method_5805() || target.method_6032() < healthBefore) {
            playAttackAnimation(world, facing);
        }
        // Writes back whatever the player holds after the hit, so changes the attack made to the
        // copy reach the real slot.
        inventory.set(SWORD_SLOT, simulatedPlayer.method_6047().method_7972());
        // On a kill, orbs are pulled at once instead of waiting for the 5-tick collection. The
        // gobber2 bonus goes straight to stored experience and is not used for weapon repair.
        if (!target.method_5805()) {
            collectExperience(world);
            int gobberBonus = gobberExperienceBonus(simulatedPlayer.method_6047());
            if (gobberBonus > 0) {
                addStoredExperience(gobberBonus);
            }
        }

        // Charged once per attack that found a target, whether or not damage landed.
        energy -= ENERGY_PER_ATTACK;
        attackCooldown = ATTACK_INTERVAL;
        method_5431();
    }

    /**
     * Hits every matching entity in the area, each with its own player and medallion copy. The
     * whole sweep costs a single 100 and sets the 10-tick cooldown. Unlike tryAttack, nothing is
     * written back to the weapon slot.
     */
    private void trySufferingAttack(class_3218 world, class_2680 state, class_1799 medallion) {
        class_2350 facing = state.method_11654(MechanicalAttackerBlock.FACING);
        List<class_1308> targets = world.method_8390(
            class_1308.class,
            attackArea(facing),
            mob -> mob.method_5805() && mob.method_5732() && !(mob instanceof class_3988)
        );
        if (targets.isEmpty()) {
            return;
        }

        boolean damagedAny = false;
        for (class_1308 target : targets) {
            class_1657 simulatedPlayer = new class_1657(world, field_11867, facing.method_10144(), new GameProfile(ownerUuid, ownerName.isBlank() ? "DigitalStorage" : ownerName)) {
                {
                    this.field_6273 = 1000;
                }

                @Override
                public boolean method_7325() {
                    return false;
                }

                @Override
                public boolean method_7337() {
                    return false;
                }
            };
            class_1799 simulatedMedallion = medallion.method_7972();
            simulatedPlayer.method_6122(class_1268.field_5808, simulatedMedallion);
            // Sets the base of the player's class_5134.field_23721 attribute from the gobber2
            // config, or 2.0 when that cannot be read. When method_5996 returns null, the
            // attribute is left alone.
            class_1324 attackDamage = simulatedPlayer.method_5996(class_5134.field_23721);
            if (attackDamage != null) {
                attackDamage.method_6192(sufferingBaseDamage());
            }

            float healthBefore = target.method_6032();
            simulatedPlayer.method_7324(target);
            if (!target.method_5805() || target.method_6032() < healthBefore) {
                // The effect plays once for the sweep if any target died or lost health.
                damagedAny = true;
            }
            if (!target.method_5805()) {
                collectExperience(world);
                int gobberBonus = gobberExperienceBonus(simulatedMedallion);
                if (gobberBonus > 0) {
                    addStoredExperience(gobberBonus);
                }
            }
        }

        if (damagedAny) {
            playAttackAnimation(world, facing);
        }
        energy -= ENERGY_PER_ATTACK;
        attackCooldown = SUFFERING_ATTACK_INTERVAL;
        method_5431();
    }

    private static boolean isSufferingMedallion(class_1799 stack) {
        return !stack.method_7960() && class_7923.field_41178.method_10221(stack.method_7909()).equals(GOBBER_SUFFERING_MEDALLION);
    }

    /**
     * Accepted in slot 0 when the stack is in tag class_3489.field_42611 or has the medallion's
     * registry id.
     */
    public static boolean isSupportedWeapon(class_1799 stack) {
        return !stack.method_7960() && (stack.method_31573(class_3489.field_42611) || isSufferingMedallion(stack));
    }

    /**
     * Reads the gobber2 config through reflection on each call, with negative values clamped to 0.
     * Any reflective or linkage failure yields 2.0.
     */
    private static double sufferingBaseDamage() {
        try {
            Class<?> gobber = Class.forName("com.kwpugh.gobber2.Gobber2");
            Object config = gobber.getField("CONFIG").get(null);
            Object general = config.getClass().getField("GENERAL").get(config);
            return Math.max(0, general.getClass().getField("medallionSufferingDamage").getInt(general));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return 2.0D;
        }
    }

    /**
     * Effects start 0.72 blocks from the center toward facing and 0.08 up, in three particle
     * bursts of 1, 12 and 7 followed by one sound event.
     */
    private void playAttackAnimation(class_3218 world, class_2350 facing) {
        class_243 origin = class_243.method_24953(field_11867)
            .method_1019(class_243.method_24954(facing.method_10163()).method_1021(0.72D))
            .method_1031(0.0D, 0.08D, 0.0D);
        world.method_14199(class_2398.field_11227, origin.field_1352, origin.field_1351, origin.field_1350, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        world.method_14199(
            class_2398.field_29644,
            origin.field_1352,
            origin.field_1351,
            origin.field_1350,
            12,
            0.28D,
            0.28D,
            0.28D,
            0.08D
        );
        // Widens the spread along the facing axis. Facing along x gives 0.36 + 0.08 = 0.44 in x
        // and 0.08 in z.
        world.method_14199(
            class_2398.field_11205,
            origin.field_1352,
            origin.field_1351,
            origin.field_1350,
            7,
            Math.abs(facing.method_10165()) * 0.36D + 0.08D,
            0.24D,
            Math.abs(facing.method_10148()) * 0.36D + 0.08D,
            0.18D
        );
        world.method_8396(null, field_11867, class_3417.field_14706, class_3419.field_15245, 0.65F, 1.18F);
    }

    /**
     * Builds a box forward of the block. Without the upgrade it spans y-0.25 to y+3.25, -2 to +3
     * across (blocks x-2 to x+2, centered on this one) and 5 blocks ahead. With bonus 2 that
     * becomes y-2.25 to y+5.25, -4 to +5 across and 7 ahead.
     */
    private class_238 attackArea(class_2350 facing) {
        int bonus = hasRangeUpgrade() ? RANGE_UPGRADE_BONUS : 0;
        double minY = field_11867.method_10264() - 0.25D - bonus;
        double maxY = field_11867.method_10264() + 3.25D + bonus;
        double sideMin = -2.0D - bonus;
        double sideMax = 3.0D + bonus;
        double forward = 5.0D + bonus;
        return switch (facing) {
            case field_11034 -> new class_238(
                field_11867.method_10263() + 1.0D,
                minY,
                field_11867.method_10260() + sideMin,
                field_11867.method_10263() + 1.0D + forward,
                maxY,
                field_11867.method_10260() + sideMax
            );
            case field_11039 -> new class_238(
                field_11867.method_10263() - forward,
                minY,
                field_11867.method_10260() + sideMin,
                field_11867.method_10263(),
                maxY,
                field_11867.method_10260() + sideMax
            );
            case field_11043 -> new class_238(
                field_11867.method_10263() + sideMin,
                minY,
                field_11867.method_10260() - forward,
                field_11867.method_10263() + sideMax,
                maxY,
                field_11867.method_10260()
            );
            case field_11035 -> new class_238(
                field_11867.method_10263() + sideMin,
                minY,
                field_11867.method_10260() + 1.0D,
                field_11867.method_10263() + sideMax,
                maxY,
                field_11867.method_10260() + 1.0D + forward
            );
            // Any other facing gets just the block's own cell.
            default -> new class_238(field_11867);
        };
    }

    /**
     * True only while the block could attack right now (enabled, energy of at least 100, supported
     * weapon) and the mob passes the same filter as attack targeting. The mob's box is then tested
     * against attackArea with method_994. A state without FACING returns false instead of
     * throwing.
     */
    public boolean protectsFromDistanceDespawn(class_1308 mob) {
        if (!enabled || energy < ENERGY_PER_ATTACK || mob == null || !mob.method_5805() || !mob.method_5732() || mob instanceof class_3988) {
            return false;
        }
        class_1799 weapon = inventory.get(SWORD_SLOT);
        if (!isSupportedWeapon(weapon)) {
            return false;
        }
        class_2680 state = this.method_11010();
        if (!state.method_28498(MechanicalAttackerBlock.FACING)) {
            return false;
        }
        return attackArea(state.method_11654(MechanicalAttackerBlock.FACING)).method_994(mob.method_5829());
    }

    /**
     * Same readiness test as protectsFromDistanceDespawn, without the owner or target checks.
     */
    public boolean keepsWorldActive() {
        if (!enabled || energy < ENERGY_PER_ATTACK) {
            return false;
        }
        class_1799 weapon = inventory.get(SWORD_SLOT);
        return isSupportedWeapon(weapon);
    }

    /**
     * Covers a cube of radius 5 (7 with the upgrade) around the block, larger than the attack box
     * sideways. Orbs are pulled even with no storage linked, but items need a link.
     */
    private void collectDrops(class_3218 world) {
        class_238 area = new class_238(field_11867).method_1014(getWorkAreaRadius());
        collectExperience(world);
        if (linkedStorage == null) {
            return;
        }

        // Each item entity that passes the filter goes into storage as far as it accepts. Example:
        // 64 inserted from 64 removes the entity, while 40 inserted leaves 24 written back.
        for (class_1542 entity : world.method_8390(class_1542.class, area, item -> item.method_5805())) {
            class_1799 stack = entity.method_6983();
            if (stack.method_7960() || !passesFilter(stack)) {
                continue;
            }
            long inserted = linkedStorage.insertFromLinkedDevice(stack, stack.method_7947());
            if (inserted <= 0) {
                continue;
            }
            linkedStorage.logAutomation("Истребитель", stack.method_46651(1), inserted);
            stack.method_7934((int) inserted);
            if (stack.method_7960()) {
                entity.method_31472();
            } else {
                entity.method_6979(stack);
            }
        }
    }

    /**
     * Removes every orb in the cube and totals its value. The total first repairs the weapon, and
     * only the remainder is stored. Returns the full total collected.
     */
    private int collectExperience(class_3218 world) {
        class_238 area = new class_238(field_11867).method_1014(getWorkAreaRadius());
        int collected = 0;
        for (class_1303 orb : world.method_8390(class_1303.class, area, entity -> entity.method_5805())) {
            collected += orb.method_5919();
            orb.method_31472();
        }
        if (collected > 0) {
            int remaining = repairSwordWithExperience(collected);
            if (remaining > 0) {
                addStoredExperience(remaining);
            }
            method_5431();
        }
        return collected;
    }

    /**
     * Experience goes to repair only when the weapon passes method_7986 and carries a positive
     * level of class_1893.field_9101. Two damage points per experience, rounded up in cost.
     * Example: 10 experience on 7 damage repairs 7 and returns 10 - 4 = 6. The 2L math keeps large
     * inputs from overflowing int.
     */
    private int repairSwordWithExperience(int experience) {
        class_1799 weapon = inventory.get(SWORD_SLOT);
        if (experience <= 0 || weapon.method_7960() || !weapon.method_7986()
            || class_1890.method_8225(class_1893.field_9101, weapon) <= 0) {
            return experience;
        }

        int repair = (int) Math.min(weapon.method_7919(), Math.min(Integer.MAX_VALUE, experience * 2L));
        weapon.method_7974(weapon.method_7919() - repair);
        return Math.max(0, experience - (repair + 1) / 2);
    }

    /**
     * Non-positive amounts are ignored. The long sum caps the total at Integer.MAX_VALUE instead
     * of wrapping negative.
     */
    private void addStoredExperience(int amount) {
        if (amount <= 0) {
            return;
        }
        storedExperience = (int) Math.min(Integer.MAX_VALUE, (long)storedExperience + amount);
        method_5431();
    }

    // Gobber II compatibility without a compile-time dependency.
    private int gobberExperienceBonus(class_1799 weapon) {
        // Returns 0 unless gobber2 is loaded, its exp_boost enchantment is registered, the weapon
        // carries it, and the settings are enabled with positive duration, delay and base.
        if (weapon.method_7960() || !FabricLoader.getInstance().isModLoaded("gobber2")
            || !class_7923.field_41176.method_10250(GOBBER_EXP_BOOST)) {
            return 0;
        }
        class_1887 enchantment = class_7923.field_41176.method_10223(GOBBER_EXP_BOOST);
        int level = class_1890.method_8225(enchantment, weapon);
        if (level <= 0) {
            return 0;
        }
        GobberExperienceSettings settings = gobberExperienceSettings();
        if (!settings.enabled() || settings.duration() <= 0 || settings.delay() <= 0 || settings.baseExperience() <= 0) {
            return 0;
        }
        // Pulses are duration divided by delay rounded up, at least 1. Example: duration 100,
        // delay 30 gives 129 / 30 = 4 pulses; base 8 at level 2 gives 4 * 8 * 2 = 64, capped at
        // Integer.MAX_VALUE.
        long pulses = Math.max(1L, ((long)settings.duration() + settings.delay() - 1L) / settings.delay());
        long bonus = pulses * settings.baseExperience() * level;
        return (int) Math.min(Integer.MAX_VALUE, bonus);
    }

    /**
     * The result is never null: either all four reflective reads succeed, or the fallback is
     * stored. The fallback gives (60 + 59) / 60 = 1 pulse, so 8 per enchantment level.
     */
    private static GobberExperienceSettings gobberExperienceSettings() {
        if (gobberExperienceSettingsResolved) {
            return gobberExperienceSettings;
        }
        gobberExperienceSettingsResolved = true;
        GobberExperienceSettings fallback = new GobberExperienceSettings(true, 60, 60, 8);
        try {
            Class<?> gobber = Class.forName("com.kwpugh.gobber2.Gobber2");
            Object config = gobber.getField("CONFIG").get(null);
            Object general = config.getClass().getField("GENERAL").get(config);
            gobberExperienceSettings = new GobberExperienceSettings(
                general.getClass().getField("enableExpBoost").getBoolean(general),
                general.getClass().getField("effectDurationExpBoost").getInt(general),
                general.getClass().getField("effectDelayExpBoost").getInt(general),
                general.getClass().getField("ExperienceBaseXPPerTick").getInt(general)
            );
        } catch (ReflectiveOperationException | LinkageError ignored) {
            gobberExperienceSettings = fallback;
        }
        return gobberExperienceSettings;
    }

    private record GobberExperienceSettings(boolean enabled, int duration, int delay, int baseExperience) {
    }

    /**
     * Only filled filter slots count, and they are matched by item only. No filters means every
     * stack passes. With filters, whitelist mode needs a match and blacklist mode rejects one.
     */
    private boolean passesFilter(class_1799 stack) {
        boolean hasFilter = false;
        boolean matches = false;
        for (int slot = FILTER_START; slot < FILTER_END; slot++) {
            class_1799 filter = inventory.get(slot);
            if (filter.method_7960()) {
                continue;
            }
            hasFilter = true;
            if (filter.method_7909() == stack.method_7909()) {
                matches = true;
            }
        }
        if (!hasFilter) {
            return true;
        }
        return whitelist == matches;
    }

    /**
     * Mirrors enabled into the block's ACTIVE property, writing the state with flag 3 only when it
     * differs, to avoid needless updates.
     */
    private void updateActiveState(class_3218 world, class_2680 state) {
        boolean wasActive = state.method_11654(MechanicalAttackerBlock.ACTIVE);
        boolean active = enabled;
        if (wasActive != active) {
            world.method_8652(field_11867, state.method_11657(MechanicalAttackerBlock.ACTIVE, active), 3);
        }
    }

    /**
     * The first non-null player becomes owner, and later calls never change it.
     */
    public void claimOwnerIfAbsent(@Nullable class_1657 player) {
        if (ownerUuid == null && player != null) {
            ownerUuid = player.method_5667();
            ownerName = player.method_7334().getName();
            method_5431();
        }
    }

    /**
     * A missing link is refreshed here with chunk loading before the check. Access is granted when
     * there is no owner, to the owner, or to anyone the linked storage's own canAccess admits.
     */
    public boolean canAccess(@Nullable class_1657 player) {
        if (player == null) {
            return false;
        }
        if ((linkedStorage == null || linkedStorage.method_11015()) && field_11863 instanceof class_3218 serverWorld) {
            refreshStorageLink(serverWorld, true);
        }
        return ownerUuid == null
            || ownerUuid.equals(player.method_5667())
            || (linkedStorage != null && !linkedStorage.method_11015() && linkedStorage.canAccess(player));
    }

    /**
     * The AttackerChunkIndex entry is updated on every tick. Tickets change only when enabled
     * differs from chunkTicketActive, so each add pairs with one later removal.
     */
    private void updateChunkTicket(class_3218 world) {
        boolean shouldLoad = enabled;
        AttackerChunkIndex.get(world).setEnabled(field_11867, shouldLoad);
        if (shouldLoad == chunkTicketActive) {
            return;
        }
        if (shouldLoad) {
            addChunkTickets(world);
        } else {
            removeChunkTickets(world);
        }
        chunkTicketActive = shouldLoad;
    }

    /**
     * Covers every chunk the work cube touches. Example: x = 20 with radius 5 spans 15 to 25, so
     * chunks 0 to 1. x = -3 spans -8 to 2, and floorDiv gives chunks -1 to 0.
     */
    private void addChunkTickets(class_3218 world) {
        class_2338 ticketKey = field_11867.method_10062();
        int radius = getWorkAreaRadius();
        int minChunkX = Math.floorDiv(field_11867.method_10263() - radius, 16);
        int maxChunkX = Math.floorDiv(field_11867.method_10263() + radius, 16);
        int minChunkZ = Math.floorDiv(field_11867.method_10260() - radius, 16);
        int maxChunkZ = Math.floorDiv(field_11867.method_10260() + radius, 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                world.method_14178().method_17297(ATTACKER_TICKET, new class_1923(chunkX, chunkZ), 33 - ENTITY_TICKING_TICKET_LEVEL, ticketKey);
            }
        }
    }

    /**
     * Recomputes the same key, level and chunk range as addChunkTickets, so the removal matches
     * the tickets added while the radius is the same.
     */
    private void removeChunkTickets(class_3218 world) {
        class_2338 ticketKey = field_11867.method_10062();
        int radius = getWorkAreaRadius();
        int minChunkX = Math.floorDiv(field_11867.method_10263() - radius, 16);
        int maxChunkX = Math.floorDiv(field_11867.method_10263() + radius, 16);
        int minChunkZ = Math.floorDiv(field_11867.method_10260() - radius, 16);
        int maxChunkZ = Math.floorDiv(field_11867.method_10260() + radius, 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                world.method_14178().method_17300(ATTACKER_TICKET, new class_1923(chunkX, chunkZ), 33 - ENTITY_TICKING_TICKET_LEVEL, ticketKey);
            }
        }
    }

    public boolean hasRangeUpgrade() {
        class_2680 state = this.method_11010();
        return state.method_28498(MechanicalAttackerBlock.RANGE_UPGRADED)
            && state.method_11654(MechanicalAttackerBlock.RANGE_UPGRADED);
    }

    private int getWorkAreaRadius() {
        return BASE_WORK_AREA_BLOCK_RADIUS + (hasRangeUpgrade() ? RANGE_UPGRADE_BONUS : 0);
    }

    /**
     * Removes tickets only if they were added and a server world is present, but always clears the
     * flag.
     */
    private void removeChunkTicket() {
        if (chunkTicketActive && field_11863 instanceof class_3218 serverWorld) {
            removeChunkTickets(serverWorld);
        }
        chunkTicketActive = false;
    }

    public void forgetChunkTicket() {
        removeChunkTicket();
        if (field_11863 instanceof class_3218 serverWorld) {
            AttackerChunkIndex.get(serverWorld).setEnabled(field_11867, false);
        }
    }

    /**
     * Forces the flag to false so the update adds tickets again when enabled, even if they were
     * added before.
     */
    public void ensureChunkTicket() {
        if (field_11863 instanceof class_3218 serverWorld) {
            chunkTicketActive = false;
            updateChunkTicket(serverWorld);
        }
    }

    /**
     * Turning off always works; turning on needs at least 100 energy.
     */
    public void toggleEnabled() {
        if (enabled) {
            enabled = false;
        } else if (energy >= ENERGY_PER_ATTACK) {
            enabled = true;
        }
        method_5431();
    }

    public void toggleFilterMode() {
        whitelist = !whitelist;
        method_5431();
    }

    /**
     * Hands over the entire stored amount in one call and then zeroes it.
     */
    public void giveExperience(class_1657 player) {
        if (storedExperience <= 0) {
            return;
        }
        player.method_7255(storedExperience);
        storedExperience = 0;
        method_5431();
    }

    public class_3913 getProperties() {
        return properties;
    }

    @Override
    public class_2561 method_5476() {
        return class_2561.method_43471("block.ozzz_digital_storage.mechanical_attacker");
    }

    @Override
    @Nullable
    public class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player) {
        return new MechanicalAttackerScreenHandler(syncId, playerInventory, this);
    }

    /**
     * Writes only the block position into the opening buffer.
     */
    @Override
    public void writeScreenOpeningData(class_3222 player, class_2540 buf) {
        buf.method_10807(field_11867);
    }

    /**
     * AttackerDataVersion 2 marks the current slot layout for method_11014. Owner is written only
     * when set.
     */
    @Override
    protected void method_11007(class_2487 nbt) {
        super.method_11007(nbt);
        class_1262.method_5426(nbt, inventory);
        if (ownerUuid != null) {
            nbt.method_25927("Owner", ownerUuid);
        }
        nbt.method_10582("OwnerName", ownerName);
        nbt.method_10556("Enabled", enabled);
        nbt.method_10556("Whitelist", whitelist);
        nbt.method_10544("Energy", energy);
        nbt.method_10569("Experience", storedExperience);
        nbt.method_10569("AttackerDataVersion", 2);
    }

    @Override
    public void method_11014(class_2487 nbt) {
        super.method_11014(nbt);
        class_1262.method_5429(nbt, inventory);
        // Data below version 2 kept filters in slots 1 to 9. They are copied out, slots 1 to 25
        // are emptied, and the filters are placed in 2 to 10. Slot 1 ends empty, while slot 0 is
        // untouched.
        if (nbt.method_10550("AttackerDataVersion") < 2) {
            class_2371<class_1799> legacyFilters = class_2371.method_10213(9, class_1799.field_8037);
            for (int slot = 0; slot < 9; slot++) {
                legacyFilters.set(slot, inventory.get(slot + 1).method_7972());
            }
            for (int slot = 1; slot < inventory.size(); slot++) {
                inventory.set(slot, class_1799.field_8037);
            }
            for (int slot = 0; slot < 9; slot++) {
                inventory.set(FILTER_START + slot, legacyFilters.get(slot));
            }
        }
        ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
        ownerName = nbt.method_10558("OwnerName");
        // Missing switches default to true. Energy is clamped to 0 through 10000, and experience
        // to at least 0.
        enabled = !nbt.method_10545("Enabled") || nbt.method_10577("Enabled");
        whitelist = !nbt.method_10545("Whitelist") || nbt.method_10577("Whitelist");
        energy = Math.max(0L, Math.min(ENERGY_CAPACITY, nbt.method_10537("Energy")));
        storedExperience = Math.max(0, nbt.method_10550("Experience"));
    }

    @Override
    public int method_5439() {
        return inventory.size();
    }

    @Override
    public boolean method_5442() {
        return inventory.stream().allMatch(class_1799::method_7960);
    }

    @Override
    public class_1799 method_5438(int slot) {
        return inventory.get(slot);
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 result = class_1262.method_5430(inventory, slot, amount);
        if (!result.method_7960()) {
            method_5431();
        }
        return result;
    }

    @Override
    public class_1799 method_5441(int slot) {
        class_1799 result = class_1262.method_5428(inventory, slot);
        if (!result.method_7960()) {
            method_5431();
        }
        return result;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        // Stores the given stack, then trims it in place: filter slots keep one item, and other
        // slots are limited to method_5444. Writing the card slot drops the cached link so
        // serverTick relinks on the next tick.
        inventory.set(slot, stack);
        if (slot >= FILTER_START && !stack.method_7960()) {
            stack.method_7939(1);
        } else if (stack.method_7947() > method_5444()) {
            stack.method_7939(method_5444());
        }
        if (slot == LINK_CARD_SLOT) {
            linkedStorage = null;
        }
        method_5431();
    }

    /**
     * Requires access, this exact block entity still at the position, and a method_5707 distance
     * to the block center of at most 64.0.
     */
    @Override
    public boolean method_5443(class_1657 player) {
        return canAccess(player)
            && field_11863 != null
            && field_11863.method_8321(field_11867) == this
            && player.method_5707(class_243.method_24953(field_11867)) <= 64.0D;
    }

    @Override
    public void method_5448() {
        inventory.clear();
        method_5431();
    }

    /**
     * Only the weapon and a bound link card are accepted through this check. Filter slots reject
     * everything here and are filled through setGhostFilter.
     */
    @Override
    public boolean method_5437(int slot, class_1799 stack) {
        if (slot == SWORD_SLOT) {
            return isSupportedWeapon(stack);
        }
        if (slot == LINK_CARD_SLOT) {
            return stack.method_31574(CompactStorageMod.ATTACKER_LINK_CARD) && AttackerLinkCardItem.isBound(stack);
        }
        return false;
    }

    /**
     * Out-of-range slots are ignored. Filters hold stack.method_46651(1), or the empty stack.
     */
    public void setGhostFilter(int slot, class_1799 stack) {
        if (slot < FILTER_START || slot >= FILTER_END) {
            return;
        }
        inventory.set(slot, stack.method_7960() ? class_1799.field_8037 : stack.method_46651(1));
        method_5431();
    }

    /**
     * Drops only the weapon and the link card and empties those slots. Filter slots keep their
     * contents.
     */
    public void dropRealContents(class_3218 world) {
        for (int slot : new int[]{SWORD_SLOT, LINK_CARD_SLOT}) {
            class_1799 stack = inventory.get(slot);
            if (!stack.method_7960()) {
                class_1264.method_5449(world, field_11867.method_10263(), field_11867.method_10264(), field_11867.method_10260(), stack.method_7972());
                inventory.set(slot, class_1799.field_8037);
            }
        }
    }

    /**
     * Tickets are removed before the superclass method runs, while field_11863 is still in place
     * for the class_3218 check.
     */
    @Override
    public void method_11012() {
        removeChunkTicket();
        super.method_11012();
    }
}
