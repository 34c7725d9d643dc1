/*
 * Checks the rules beneath the mechanical attacker's work on a world the test host builds. It
 * covers which positions the box reaches for each facing and with the range upgrade, and how the
 * item filter treats drops in each mode. It also covers how experience is split between mending
 * and a store that saturates, how energy moves between storage, block and an electric weapon, how
 * older saved data is moved into the current slot layout, and whether each listed mixin names
 * methods its target class declares. Each test starts a fresh world, drives it through the shared
 * helpers of MechanicalAttackerTest, and reads results from block entities, world entities or text
 * drawn on the open screen.
 */
package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalneren.compactstorage.MechanicalAttackerTest.*;
import static ru.jalneren.compactstorage.TestHost.give;
import static ru.jalneren.compactstorage.TestHost.onServer;
import static ru.jalneren.compactstorage.TestHost.press;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_1303;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.block.MechanicalAttackerBlockEntity;
import ru.jalneren.compactstorage.block.StoredEntry;

import techreborn.init.TRContent;

/** The rules under the attacker's jobs: its box, its filter, experience, energy, old data and the mixin targets. */
class MechanicalAttackerRulesTest {
    @Test
    void theAttackBoxLiesInFrontOfTheFacingAndTheUpgradeWidensIt() {
        // Every loop turn places a new attacker, all linked to the single storage placed here.
        class_310 client = TestHost.newWorld("Alex");
        placeStorage(client, 0);
        // Yaw 0, 90, 180 and 270 face south, west, north and east.
        for (int yaw = 0; yaw < 360; yaw += 90) {
            for (int upgrade = 0; upgrade <= 2; upgrade += 2) {
                // Positions never overlap: x steps by three per facing and z picks one row per
                // upgrade state, e.g. yaw 270 with the upgrade gives x = 3 * 3 - 4 = 5, z = 3.
                class_2338 pos = new class_2338(yaw / 90 * 3 - 4, 0, upgrade == 0 ? -3 : 3);
                class_1799 item = new class_1799(CompactStorageMod.MECHANICAL_ATTACKER_ITEM);
                // The block state tag makes the placed block take the upgraded state.
                if (upgrade > 0) item.method_7911("BlockStateTag").method_10582("range_upgraded", "true");
                // The placed block takes its facing from the player, so the client and server
                // copies of the player are both turned to the same yaw.
                client.field_1724.method_36456(yaw);
                onServer(client).method_36456(yaw);
                MechanicalAttackerBlockEntity attacker = arm(client, pos, item);
                // The plain box reaches five blocks forward and the upgraded one seven; a probe
                // half a block short of that depth must be inside and one half a block past it
                // outside.
                int depth = 5 + upgrade;
                String where = "yaw " + yaw + ", upgrade " + upgrade;
                // Both inner probes must be covered: one near the far edge in line with the block,
                // and one a block and a half to the other side of the corner.
                assertTrue(covers(attacker, yaw, depth - 0.5, 0.5, 0) && covers(attacker, yaw, 0.5, -1.5, 0), where);
                // A mob 1.5 blocks behind the front face is never covered, upgrade or not.
                assertFalse(covers(attacker, yaw, depth + 0.5, 0.5, 0) || covers(attacker, yaw, -1.5, 0.5, 0), where);
                // Sideways 3.5 and upwards 3.5 are covered only with the upgrade, so the upgrade
                // widens the box across and upwards, not just in depth.
                assertEquals(upgrade > 0, covers(attacker, yaw, 2.5, 3.5, 0), where);
                assertEquals(upgrade > 0, covers(attacker, yaw, 2.5, 0.5, 3.5), where);
                // arm leaves the screen open; it is closed before the next placement.
                client.field_1755.method_25419();
            }
        }
    }

    @Test
    void dropsPassWithNoFilterByTypeInWhitelistModeAndTheRestInBlacklistMode() {
        class_310 client = TestHost.newWorld();
        class_3218 world = armedAttacker(client, new class_1799(class_1802.field_8802), 10_000);
        CompactStorageBlockEntity storage = (CompactStorageBlockEntity) world.method_8321(STORAGE);
        // No filter slot is set yet, so the flower pot is taken and nothing is left on the ground.
        drop(world, new class_1799(class_1802.field_8074));
        client.tick(6);
        assertEquals(List.of(), drops(world));

        // filterScrap imprints scrap in the first filter slot while the mode is still whitelist,
        // the mode the button test in MechanicalAttackerTest shows first.
        filterScrap(client);
        class_1799 named = new class_1799(TRContent.SCRAP);
        // A custom name does not stop the scrap from matching: after the ticks only the pot is
        // left on the ground.
        named.method_7911("display").method_10582("Name", "\"Shiny\"");
        drop(world, new class_1799(class_1802.field_8074));
        drop(world, named);
        client.tick(6);
        assertEquals(List.of("minecraft:flower_pot"), drops(world));

        // The button is labelled with the current mode, so pressing it switches to blacklist; now
        // a matching scrap stays behind.
        press(client, "Whitelist");
        drop(world, new class_1799(TRContent.SCRAP));
        client.tick(6);
        assertEquals(List.of("techreborn:scrap"), drops(world));
        assertEquals(List.of(1L, 2L), storage.getEntries().stream().map(StoredEntry::count).sorted().toList());
    }

    @Test
    void experienceMendsTheWeaponFirstAndTheStoreSaturatesAtTheLargestInt() {
        class_310 client = TestHost.newWorld();
        // Mending plus 10 points of damage makes the orb's experience go to repair before anything
        // is stored.
        class_1799 sword = enchanted(new class_1799(class_1802.field_8802), "minecraft:mending");
        sword.method_7974(10);
        class_3218 world = armedAttacker(client, sword, 10_000);
        // 14 points: 10 durability cost 5 of them, 9 are stored.
        world.method_8649(new class_1303(world, 2.5, 0, 3.5, 14));
        client.tick(6);
        assertEquals(0, attacker(client, ATTACKER).method_5438(0).method_7919());
        assertTrue(shows(client, "XP: 9"));
        // 9 + (Integer.MAX_VALUE - 5) would pass Integer.MAX_VALUE by four; the store stops at
        // Integer.MAX_VALUE instead of wrapping to a negative number.
        world.method_8649(new class_1303(world, 2.5, 0, 3.5, Integer.MAX_VALUE - 5));
        client.tick(6);
        assertTrue(shows(client, "XP: 2147483647"));
    }

    @Test
    void chargingAnElectricWeaponKeepsTheAttackCostAndAnAttackBelowItSwitchesTheAttackerOff() {
        class_310 client = TestHost.newWorld();
        // The storage holds 450 in all, which bounds what the block and the saber can take between
        // them.
        class_3218 world = armedAttacker(client, new class_1799(TRContent.NANOSABER), 450);
        client.tick(3);
        // received adds the 100 the block keeps for itself, shown as Energy: 100, to what went
        // into the saber; e.g. a saber holding 300 gives 400.
        long received = TRContent.NANOSABER.getStoredEnergy(attacker(client, ATTACKER).method_5438(0)) + 100;
        assertTrue(received > 100 && received <= 450);
        assertTrue(shows(client, "Energy: 100") && shows(client, "On"));

        class_1308 mob = mob(world, 2.5, 3.5, class_1799.field_8037);
        client.tick(25);
        // One attack takes 1 health from 20.
        assertEquals(19.0F, mob.method_6032());
        // The 100 kept for the attack are spent, and with nothing left for the next attack the
        // block switches itself off.
        assertTrue(shows(client, "Energy: 0") && shows(client, "Off"));
        // The saber's own charge is what it was before the attack, so the attack was paid from the
        // block's 100 and not from the weapon.
        assertEquals(received - 100, TRContent.NANOSABER.getStoredEnergy(attacker(client, ATTACKER).method_5438(0)));
    }

    @Test
    void dataOlderThanVersionTwoMovesItsFiltersUpOneSlotAndLoadedEnergyIsClamped() {
        class_310 client = TestHost.newWorld("Alex");
        placeStorage(client, 0);
        class_2338 old = new class_2338(2, 0, 0);
        class_2338 current = new class_2338(2, 0, 3);
        // Both items carry the same three stacks in slots 0 to 2 and 50,000 energy; only the
        // version differs.
        TestHost.hold(client, withData(1, 50_000L));
        TestHost.useOn(client, old);
        TestHost.hold(client, withData(2, 50_000L));
        TestHost.useOn(client, current);
        MechanicalAttackerBlockEntity migrated = attacker(client, old);
        MechanicalAttackerBlockEntity kept = attacker(client, current);
        // Version 1: the sword stays in slot 0 and everything from slot 1 up moves one slot
        // higher, leaving slot 1 empty.
        assertEquals(List.of("minecraft:diamond_sword", "", "techreborn:scrap", "minecraft:flower_pot", ""), slots(migrated));
        // Version 2 is loaded slot for slot.
        assertEquals(List.of("minecraft:diamond_sword", "techreborn:scrap", "minecraft:flower_pot", "", ""), slots(kept));
        // An empty hand opens the migrated block's screen, which reports the saved 50,000 as
        // 10.0K, so the value was clamped on load.
        TestHost.hold(client, class_1799.field_8037);
        TestHost.useOn(client, old);
        assertTrue(shows(client, "Energy: 10.0K"));
    }

    @Test
    void theMixinConfigAndRefmapNameTargetsThatDeclareTheMethodsTheAttackerMixinsInjectInto() throws Exception {
        // The config and the refmap it names are read from the test class path; json fails the
        // test if either is absent.
        JsonObject config = json("ozzz_digital_storage.mixins.json");
        JsonObject refmap = json(config.get("refmap").getAsString()).getAsJsonObject("mappings");
        List<String> listed = new ArrayList<>();
        config.getAsJsonArray("mixins").forEach(name -> listed.add(name.getAsString()));
        config.getAsJsonArray("client").forEach(name -> listed.add(name.getAsString()));
        // Each of these eight names must appear in the server list or the client list.
        for (String mixin : List.of("MobEntityDespawnMixin", "ServerWorldIdleMixin", "SufferingMedallionEnchantabilityMixin", "SufferingMedallionEnchantingMixin",
                "SufferingMedallionTickMixin", "SufferingMedallionTooltipMixin", "StableStatusEffectOrderMixin", "GobberPlayerEquipUtilMixin")) {
            assertTrue(listed.contains(mixin), mixin);
            // Builds the internal class name, e.g. package a.b and mixin M give a/b/M, which
            // serves both as the resource path and as the refmap key.
            String name = config.get("package").getAsString().replace('.', '/') + "/" + mixin;
            ClassNode node = new ClassNode();
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(name + ".class")) {
                // SKIP_CODE reads signatures and annotations only, which is all this check needs.
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            // @Mixin is kept in the class file but not at run time, so it sits among the invisible
            // annotations; its value is a list of Type, and the first entry is taken as the
            // target.
            Type target = ((List<?>) value(annotation(node.invisibleAnnotations, "Mixin"), "value")).stream().map(Type.class::cast).findFirst().orElseThrow();
            Class<?> targetClass = Class.forName(target.getClassName());
            for (MethodNode method : node.methods) {
                // Only @Inject and @Redirect methods are checked; other methods are skipped.
                AnnotationNode injector = annotation(method.visibleAnnotations, "Inject", "Redirect");
                if (injector == null) continue;
                for (Object reference : (List<?>) value(injector, "method")) {
                    // The refmap groups entries by the mixin's internal name, then by the
                    // reference exactly as the annotation writes it.
                    JsonElement mapped = refmap.has(name) ? refmap.getAsJsonObject(name).get((String) reference) : null;
                    // Without a refmap entry the name is the target mod's own and stays as written.
                    String wanted = mapped == null ? (String) reference : mapped.getAsString();
                    // A mapped reference must name the target class as its owner, as in
                    // Lpkg/Target;tick()V.
                    assertTrue(mapped == null || wanted.startsWith(target.getDescriptor()), mixin + " " + wanted);
                    // Everything after the first ';' is the member: Lpkg/Target;tick()V gives
                    // tick()V, and a reference with no ';' gives indexOf -1, so the whole string
                    // is kept.
                    String member = wanted.substring(wanted.indexOf(';') + 1);
                    // A bare name must match a declared method's name, and a name with a
                    // descriptor must match name and JVM descriptor together; only methods the
                    // target class declares itself count.
                    assertTrue(Arrays.stream(targetClass.getDeclaredMethods()).anyMatch(declared -> member.equals(declared.getName())
                            || member.equals(declared.getName() + Type.getMethodDescriptor(declared))), mixin + " " + wanted);
                }
            }
        }
    }

    /**
     * Does what armedAttacker does at a chosen position: it recharges the storage to 20,000 on
     * each call, places the given item, shift-clicks in the card from hotbar 0 and a sword from
     * hotbar 1, and switches the block on by pressing its Off label.
     */
    private static MechanicalAttackerBlockEntity arm(class_310 client, class_2338 pos, class_1799 item) {
        chargeStorage(client, 20_000);
        TestHost.hold(client, item);
        TestHost.useOn(client, pos);
        bindCard(client);
        give(client, 1, new class_1799(class_1802.field_8802));
        TestHost.useOn(client, pos);
        shiftClick(client, HOTBAR);
        shiftClick(client, HOTBAR + 1);
        client.tick(2);
        press(client, "Off");
        return attacker(client, pos);
    }

    /** Whether the attacker's box reaches a mob (1.8 high, 0.6 wide) standing forward blocks out from its front face, side blocks across from its corner and up blocks above its floor. */
    private static boolean covers(MechanicalAttackerBlockEntity attacker, int yaw, double forward, double side, double up) {
        // South and east faces lie at z + 1 and x + 1, north and west at z and x, so only two
        // cases add 1; side runs along the other axis from the block's lowest corner. Example: yaw
        // 0, block at z = -3, forward 4.5 puts the mob at z = 2.5.
        class_2338 pos = attacker.method_11016();
        double x = pos.method_10263();
        double z = pos.method_10260();
        class_1308 mob = switch (yaw) {
            case 0 -> mob((class_3218) attacker.method_10997(), x + side, z + 1 + forward, class_1799.field_8037);
            case 90 -> mob((class_3218) attacker.method_10997(), x - forward, z + side, class_1799.field_8037);
            case 180 -> mob((class_3218) attacker.method_10997(), x + side, z - forward, class_1799.field_8037);
            default -> mob((class_3218) attacker.method_10997(), x + 1 + forward, z + side, class_1799.field_8037);
        };
        // Lifts the mob to up blocks above the block's own y, keeping its x and z.
        mob.method_5814(mob.method_23317(), pos.method_10264() + up, mob.method_23321());
        // The despawn-protection rule applies the box test, so it serves here as the coverage
        // probe.
        boolean covered = attacker.protectsFromDistanceDespawn(mob);
        mob.method_31472();
        return covered;
    }

    private static void drop(class_3218 world, class_1799 stack) {
        // Drops land at x 3.5, z 2.5, in front of the block at ATTACKER when it faces south.
        world.method_8649(new class_1542(world, 3.5, 0, 2.5, stack));
    }

    /** An attacker item carrying saved data of the given version: a sword in slot 0, scrap and a flower pot in slots 1 and 2. */
    private static class_1799 withData(int version, long energy) {
        class_2499 items = new class_2499();
        class_1799[] stacks = {new class_1799(class_1802.field_8802), new class_1799(TRContent.SCRAP), new class_1799(class_1802.field_8074)};
        for (int slot = 0; slot < stacks.length; slot++) {
            // Each stack is saved into its own compound and tagged with its slot as a byte.
            class_2487 entry = stacks[slot].method_7953(new class_2487());
            entry.method_10567("Slot", (byte) slot);
            items.add(entry);
        }
        class_1799 item = new class_1799(CompactStorageMod.MECHANICAL_ATTACKER_ITEM);
        class_2487 data = item.method_7911("BlockEntityTag");
        data.method_10566("Items", items);
        // The version decides whether loading moves the filter slots; the energy is written as a
        // long.
        data.method_10569("AttackerDataVersion", version);
        data.method_10544("Energy", energy);
        return item;
    }

    private static List<String> slots(MechanicalAttackerBlockEntity attacker) {
        List<String> ids = new ArrayList<>();
        // Only the first five slots are compared: the weapon, the card and the first three filter
        // slots.
        for (int slot = 0; slot < 5; slot++) {
            class_1799 stack = attacker.method_5438(slot);
            ids.add(stack.method_7960() ? "" : class_7923.field_41178.method_10221(stack.method_7909()).toString());
        }
        return ids;
    }

    private static JsonObject json(String resource) throws Exception {
        InputStream in = MechanicalAttackerRulesTest.class.getClassLoader().getResourceAsStream(resource);
        // A missing resource fails with its name instead of a null reader.
        assertNotNull(in, resource);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String... simpleNames) {
        // A class or method with no annotations of this kind has a null list, read as no match.
        if (annotations == null) return null;
        for (AnnotationNode annotation : annotations) {
            // Matching "/Name;" at the end of the descriptor takes whole simple names only, so
            // "Inject" cannot match a longer name that ends in Inject.
            for (String simpleName : simpleNames) if (annotation.desc.endsWith("/" + simpleName + ";")) return annotation;
        }
        return null;
    }

    private static Object value(AnnotationNode annotation, String key) {
        // ASM keeps annotation values as a flat list alternating name and value, so names sit at
        // even indexes.
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        }
        // A key absent from the annotation fails the test and names that key.
        throw new AssertionError(key);
    }
}
