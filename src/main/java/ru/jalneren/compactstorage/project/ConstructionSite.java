/*
 * Clears the cells of a designer's plan area one block group at a time and moves the drops into a
 * storage block. position() maps a cell index onto the world. remove() takes a cell and expands it
 * to its paired block with group(). It vets every member with contains() and check(), then asks
 * dependencies() whether any neighbour would lose support. Only after that does it snapshot
 * states, block entity data and loot and clear the blocks inside the storage's acceptClearingLoot
 * callback. The returned Removal says whether the group was cleared, must be retried later, or was
 * refused with a Russian message.
 */
package ru.jalneren.compactstorage.project;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2320;
import net.minecraft.class_2338;
import net.minecraft.class_2346;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2496;
import net.minecraft.class_2586;
import net.minecraft.class_2587;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2756;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_4538;
import net.minecraft.class_5552;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.block.ProjectDesignerBlockEntity;

/**
 * Holds only static helpers; the private constructor blocks instantiation.
 */
public final class ConstructionSite {
    private ConstructionSite() {
    }

    /**
     * Cell count is the product of the three size components, so a zero in any of them gives 0.
     */
    public static int volume(ProjectDesignerBlockEntity designer) {
        var size = designer.plan().size();
        return size.method_10263() * size.method_10264() * size.method_10260();
    }

    /** Индекс обходит ячейки по X, затем по Z, слоями сверху вниз. */
    public static class_2338 position(ProjectDesignerBlockEntity designer, int index) {
        var size = designer.plan().size();
        // Example with size components 3, 2, 4: layer is 12, so index 13 gives local (13 % 3, 2 -
        // 1 - 13 / 12, 13 / 3 % 4) = (1, 0, 0), and index 0 gives (0, 1, 0) in the top layer;
        // designer.target then maps the local cell to the world.
        int layer = size.method_10263() * size.method_10260();
        return designer.target(new StructurePlan.Cell(new class_2338(
                index % size.method_10263(),
                size.method_10264() - 1 - index / layer,
                index / size.method_10263() % size.method_10260()
        ), class_2246.field_10124.method_9564()));
    }

    /**
     * Tests whether pos lies in the box spanned by the world positions of the first and last
     * index. The first and third coordinates use min/max so the box is found whichever way target
     * orders those corners. The second coordinate takes b as the lower bound and a as the upper
     * one, relying on index 0 lying in the top layer.
     */
    private static boolean contains(ProjectDesignerBlockEntity designer, class_2338 pos) {
        var a = position(designer, 0);
        var b = position(designer, volume(designer) - 1);
        return pos.method_10263() >= Math.min(a.method_10263(), b.method_10263())
                && pos.method_10263() <= Math.max(a.method_10263(), b.method_10263())
                && pos.method_10264() >= b.method_10264()
                && pos.method_10264() <= a.method_10264()
                && pos.method_10260() >= Math.min(a.method_10260(), b.method_10260())
                && pos.method_10260() <= Math.max(a.method_10260(), b.method_10260());
    }

    /**
     * Returns an empty string when the player may clear pos, otherwise the message for the first
     * failed rule. Rules are tested in order: world bounds, loaded chunk, permission, then
     * properties of the block present. A block whose method_26215 is true passes right after the
     * permission checks.
     */
    public static String check(class_3218 world, class_3222 player, class_2338 pos) {
        if (!world.method_24794(pos) || !world.method_8621().method_11952(pos)) {
            return "Вне границ мира";
        }
        if (!world.method_22340(pos)) {
            return "Участок не загружен";
        }
        if (!world.method_8505(player, pos) || player.method_7325() || !player.method_31549().field_7476) {
            return "Нет права изменять участок";
        }

        var state = world.method_8320(pos);
        if (state.method_26215()) {
            return "";
        }
        // A negative method_26214 result, or a class_5552 or class_2496 block, marks the block as
        // protected.
        if (state.method_26214(world, pos) < 0f
                || state.method_26204() instanceof class_5552
                || state.method_26204() instanceof class_2496) {
            return "Защищённый блок";
        }
        if (!state.method_26227().method_15769()) {
            return "Сначала уберите жидкость";
        }

        var entity = world.method_8321(pos);
        if (entity != null) {
            // Only block entities whose class is in the net.minecraft. package and is a class_1263
            // or class_2587 may be cleared; any other class has to be removed by hand.
            boolean vanilla = entity.getClass().getName().startsWith("net.minecraft.");
            boolean managedInventory = vanilla
                    && (entity instanceof class_1263 || entity instanceof class_2587);
            if (!managedInventory) {
                return "Служебный блок: уберите вручную";
            }
            // A LootTable key in the saved data, or a class_1263 whose method_5442 is false,
            // refuses the block so that its contents are not lost.
            if (entity.method_38244().method_10545("LootTable")
                    || entity instanceof class_1263 inventory && !inventory.method_5442()) {
                return "Контейнер не пуст";
            }
        }
        // Listeners on Fabric's BEFORE break event can veto the clearing here, as they would for a
        // player breaking the block.
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(world, player, pos, state, entity)) {
            return "Разрушение запрещено приватом";
        }
        // Listeners may run any code, so the state, the identity of the block entity and its
        // inventory are read again; any change since the first read aborts.
        if (!world.method_8320(pos).equals(state)
                || world.method_8321(pos) != entity
                || entity instanceof class_1263 inventory && !inventory.method_5442()) {
            return "Блок изменился во время проверки";
        }
        return "";
    }

    /**
     * Returns pos together with its paired cell when the block occupies two positions. The partner
     * comes from StructurePlan.Cell.partner(); for class_2320 it is replaced using field_12533,
     * where field_12609 picks method_10074 of pos and any other value picks method_10084. An
     * unloaded partner is still included so that check() refuses the pair instead of clearing half
     * of it. A loaded partner holding a different block is left out.
     */
    private static List<class_2338> group(class_3218 world, class_2338 pos) {
        var state = world.method_8320(pos);
        var partner = new StructurePlan.Cell(pos, state).partner();
        if (state.method_26204() instanceof class_2320) {
            partner = state.method_11654(class_2741.field_12533) == class_2756.field_12609
                    ? pos.method_10074() : pos.method_10084();
        }
        if (partner != null
                && (!world.method_22340(partner) || world.method_8320(partner).method_27852(state.method_26204()))) {
            return List.of(pos, partner);
        }
        return List.of(pos);
    }

    /**
     * Проверяет, держатся ли соседние блоки на группе: вид мира без группы подставляется через прокси.
     * Возвращает null, если снос нужно отложить до удаления зависимых блоков.
     */
    private static String dependencies(class_3218 world, ProjectDesignerBlockEntity designer, List<class_2338> group) {
        // The proxy answers single-argument calls on a group position as if the cell were already
        // cleared: it returns the field_10124 default state, the field_15906 fluid and no block
        // entity. Default interface methods run on the proxy, so their internal lookups see the
        // same view. Every other call is forwarded to the real world.
        class_4538 without = (class_4538) Proxy.newProxyInstance(
                class_4538.class.getClassLoader(), new Class<?>[]{class_4538.class}, (proxy, method, args) -> {
            if (args != null && args.length == 1 && group.contains(args[0])) {
                if (method.getReturnType() == class_2680.class) {
                    return class_2246.field_10124.method_9564();
                }
                if (method.getReturnType() == class_3610.class) {
                    return class_3612.field_15906.method_15785();
                }
                if (method.getReturnType() == class_2586.class) {
                    return null;
                }
            }
            return method.isDefault()
                    ? InvocationHandler.invokeDefault(proxy, method, args)
                    : method.invoke(world, args);
        });
        // defer marks a dependent neighbour inside the plan; the scan goes on so that a dependent
        // outside the plan still produces an error.
        boolean defer = false;
        for (var pos : group) {
            for (var direction : class_2350.values()) {
                var adjacent = pos.method_10093(direction);
                if (group.contains(adjacent)) continue;
                // A neighbour in an unloaded chunk cannot be evaluated, so the whole removal is
                // refused.
                if (!world.method_22340(adjacent)) return "Соседний участок не загружен";
                var state = world.method_8320(adjacent);
                if (state.method_26215()) continue;
                boolean depends;
                try {
                    // && binds before ||, so there are two separate cases: a class_2346 block on
                    // the field_11036 side, or a block for which method_26184 holds in the real
                    // world but fails in the view without the group.
                    depends = direction == class_2350.field_11036
                            && state.method_26204() instanceof class_2346
                            || state.method_26184(world, adjacent) && !state.method_26184(without, adjacent);
                } catch (RuntimeException unsupportedRule) {
                    // A rule that throws against the proxied view is reported as a failed check,
                    // not treated as independent.
                    return "Не удалось проверить соседнюю опору";
                }
                if (depends) {
                    // A dependent inside the plan only postpones the removal, since it can be
                    // cleared first. One outside the plan would be left without its support, so
                    // the error names its position.
                    if (!contains(designer, adjacent)) {
                        return "Опора блока за границей схемы: " + adjacent.method_23854();
                    }
                    defer = true;
                }
            }
        }
        // null means retry later; an empty string means no neighbour depends on the group.
        return defer ? null : "";
    }

    /**
     * removed is the number of cleared positions and is 0 on any refusal or deferral. deferred
     * asks the caller to retry once the dependents are gone. error stays empty unless the attempt
     * was refused.
     */
    public record Removal(int removed, boolean deferred, String error) {
    }

    /**
     * Any refusal before acceptClearingLoot leaves the world untouched.
     */
    public static Removal remove(class_3218 world, class_3222 player, ProjectDesignerBlockEntity designer,
            CompactStorageBlockEntity storage, class_2338 pos) {
        var positions = group(world, pos);
        // The designer must hold 100 × speed per position; for example, speed 2 and a two-block
        // group need 400. This method only compares the value and subtracts nothing.
        if (designer.energy() < 100 * designer.speed() * positions.size()) {
            return new Removal(0, false, "Ожидание энергии проектировщика");
        }
        for (var p : positions) {
            if (!contains(designer, p)) return new Removal(0, false, "Парный блок выходит за границы схемы");
            var error = check(world, player, p);
            if (!error.isEmpty()) return new Removal(0, false, error);
        }
        // Runs only after every member has passed check(), so the neighbour analysis sees the
        // blocks that will actually be cleared.
        var dependency = dependencies(world, designer, positions);
        if (dependency == null) return new Removal(0, true, "");
        if (!dependency.isEmpty()) return new Removal(0, false, dependency);

        // Snapshots are taken before clearing. states keeps insertion order for restore(), data
        // holds each block entity's saved data, and loot collects the drops of every member.
        var states = new LinkedHashMap<class_2338, class_2680>();
        var data = new HashMap<class_2338, class_2487>();
        var loot = new ArrayList<class_1799>();
        for (var p : positions) {
            var state = world.method_8320(p);
            states.put(p, state);
            var entity = world.method_8321(p);
            if (entity != null) data.put(p, entity.method_38244());
            // Добыча рассчитывается с инструментом, подходящим по тегу блока.
            var tool = state.method_26164(class_3481.field_33713) ? class_1802.field_22025
                    : state.method_26164(class_3481.field_33716) ? class_1802.field_22023
                    : state.method_26164(class_3481.field_33714) ? class_1802.field_22026 : class_1802.field_22024;
            // Drops are computed from the snapshot state and block entity, with the chosen tool
            // and the player, before anything is removed.
            loot.addAll(class_2248.method_9609(state, world, p, entity, player, new class_1799(tool)));
        }
        // The callback first re-verifies every snapshot and only then writes the field_10124
        // state. If the world has changed, it returns false at once without writing anything. If a
        // write returns false, it restores the snapshot and reports false. An exception is
        // rethrown after restoring.
        boolean accepted = storage.acceptClearingLoot(loot, () -> {
            for (var p : positions) {
                if (!world.method_8320(p).equals(states.get(p))) return false;
                var entity = world.method_8321(p);
                if (data.containsKey(p) && (entity == null || !data.get(p).equals(entity.method_38244()))) {
                    return false;
                }
            }
            boolean replaced = true;
            try {
                for (var p : positions) {
                    // Writing stops at the first failure; restore() then rewrites every snapshot
                    // position, including the ones already cleared.
                    replaced = world.method_8652(p, class_2246.field_10124.method_9564(), 18);
                    if (!replaced) break;
                }
            } catch (RuntimeException failure) {
                restore(world, states, data);
                throw failure;
            }
            if (!replaced) {
                restore(world, states, data);
                return false;
            }
            return true;
        });
        if (!accepted) return new Removal(0, false, "Нет места/энергии на складе или блок изменился");
        // Runs only after a successful clear, once per cleared position: method_8408 with the old
        // block, and method_20290 with code 2001 and the method_9507 value of the old state.
        for (var p : positions) {
            world.method_8408(p, states.get(p).method_26204());
            world.method_20290(2001, p, class_2248.method_9507(states.get(p)));
        }
        return new Removal(positions.size(), false, "");
    }

    /**
     * Writes the saved states back first, so that block entities exist again, then loads their
     * saved data with method_11014 and calls method_5431. A position with no block entity after
     * the rewrite is skipped.
     */
    private static void restore(class_3218 world, Map<class_2338, class_2680> states, Map<class_2338, class_2487> data) {
        states.forEach((pos, state) -> world.method_8652(pos, state, 18));
        data.forEach((pos, nbt) -> {
            var entity = world.method_8321(pos);
            if (entity != null) {
                entity.method_11014(nbt);
                entity.method_5431();
            }
        });
    }
}
