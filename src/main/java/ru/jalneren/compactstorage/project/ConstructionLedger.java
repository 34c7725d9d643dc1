/*
 * Keeps, with the world's saved data, which construction job owns each block position and which
 * jobs are marked abandoned. Positions are stored as the long from method_10063. Each mutator
 * calls method_80 only when the content actually changed. read and method_75 mirror each other
 * through the "Owned" and "Abandoned" lists of compound entries, so any new field must be added to
 * both.
 */
package ru.jalneren.compactstorage.project;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;

/** Владение блоками строек, сохраняемое вместе с данными мира. */
public final class ConstructionLedger extends class_18 {
    /**
     * Pairs the no-argument constructor, used for fresh data, with read, used to load existing
     * data.
     */
    private static final class_18.class_8645<ConstructionLedger> TYPE =
            new class_18.class_8645<>(ConstructionLedger::new, ConstructionLedger::read, null);

    /**
     * One job per position; claiming an owned position again replaces the previous owner.
     */
    private final Map<Long, UUID> owned = new HashMap<>();

    /** Стройки, владельцам которых нужно сообщить, что стройка снята. */
    private final Set<UUID> abandoned = new HashSet<>();

    public void abandon(UUID job) {
        // A null job is ignored, and re-adding an already abandoned job does not call method_80
        // again.
        if (job != null && abandoned.add(job)) method_80();
    }

    public boolean isAbandoned(UUID job) {
        return abandoned.contains(job);
    }

    /** Снимает пометку о снятой стройке. */
    public void acknowledge(UUID job) {
        if (abandoned.remove(job)) method_80();
    }

    public static ConstructionLedger get(class_3218 world) {
        // Data is looked up under this name; renaming it would stop earlier saved entries from
        // being found.
        return world.method_17983().method_17924(TYPE, "ozzz_construction_ledger");
    }

    public void claim(class_2338 pos, UUID job) {
        owned.put(pos.method_10063(), job);
        method_80();
    }

    public boolean owns(class_2338 pos, UUID job) {
        // job must be non-null; a position with no owner gives false.
        return job.equals(owned.get(pos.method_10063()));
    }

    public void changed(class_2338 pos) {
        // Drops the claim at pos whatever job held it; an unowned position causes no method_80
        // call.
        if (owned.remove(pos.method_10063()) != null) method_80();
    }

    public void release(UUID job) {
        // Removes every position held by the job in one pass, e.g. a job owning three positions
        // loses all three with a single method_80 call.
        if (owned.values().removeIf(job::equals)) method_80();
    }

    private static ConstructionLedger read(class_2487 nbt) {
        ConstructionLedger ledger = new ConstructionLedger();
        // 10 — тип составного тега
        class_2499 notices = nbt.method_10554("Abandoned", 10);
        for (int i = 0; i < notices.size(); i++) {
            if (notices.method_10602(i).method_25928("Job")) {
                ledger.abandoned.add(notices.method_10602(i).method_25926("Job"));
            }
        }
        class_2499 list = nbt.method_10554("Owned", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = list.method_10602(i);
            if (entry.method_25928("Job")) {
                // Pos is read back as the same long that method_75 writes with method_10544.
                ledger.owned.put(entry.method_10537("Pos"), entry.method_25926("Job"));
            }
        }
        return ledger;
    }

    @Override
    public class_2487 method_75(class_2487 nbt) {
        class_2499 list = new class_2499();
        // Entry order follows HashMap iteration and carries no meaning; read only rebuilds the
        // map.
        owned.forEach((pos, job) -> {
            class_2487 entry = new class_2487();
            entry.method_10544("Pos", pos);
            entry.method_25927("Job", job);
            list.add(entry);
        });
        nbt.method_10566("Owned", list);
        class_2499 notices = new class_2499();
        abandoned.forEach(job -> {
            class_2487 entry = new class_2487();
            entry.method_25927("Job", job);
            notices.add(entry);
        });
        nbt.method_10566("Abandoned", notices);
        return nbt;
    }
}
