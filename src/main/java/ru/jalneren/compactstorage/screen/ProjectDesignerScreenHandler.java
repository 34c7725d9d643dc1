/*
 * Builds the project designer's screen handler: one designer slot holding a single item, the
 * player's 36 slots, and button ids passed to the block entity as actions. The client path looks
 * up the block entity at the position read from the buffer and casts it to the designer. While the
 * designer reports a job, its slot cannot be emptied by click or by transfer.
 */
package ru.jalneren.compactstorage.screen;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.block.ProjectDesignerBlockEntity;

public final class ProjectDesignerScreenHandler extends class_1703 {
    public final ProjectDesignerBlockEntity designer;

    public ProjectDesignerScreenHandler(int id, class_1661 inventory, class_2540 buf) {
        this(id, inventory, (ProjectDesignerBlockEntity) inventory.field_7546.method_37908().method_8321(buf.method_10811()));
    }

    public ProjectDesignerScreenHandler(int id, class_1661 inventory, ProjectDesignerBlockEntity designer) {
        super(CompactStorageMod.PROJECT_DESIGNER_SCREEN, id);
        this.designer = designer;

        // Handler slot 0 defers validity to the designer's own check for its slot 0. Taking is
        // refused while a job runs, so the item in use stays put.
        method_7621(new class_1735(designer, 0, 18, 42) {
            @Override
            public boolean method_7680(class_1799 stack) {
                return designer.method_5437(0, stack);
            }

            @Override
            public boolean method_7674(class_1657 player) {
                return !designer.hasJob();
            }

            @Override
            public int method_7675() {
                return 1;
            }
        });

        // Main inventory 9 to 35, then hotbar 0 to 8, taking handler indices 1 to 36.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                method_7621(new class_1735(inventory, 9 + row * 9 + col, 79 + col * 18, 178 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            method_7621(new class_1735(inventory, col, 79 + col * 18, 236));
        }
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return designer.method_5443(player);
    }

    /**
     * Ids are forwarded only on the server and only while the player can still use the designer.
     * The return is true either way, so what each id does is up to the designer's action method.
     */
    @Override
    public boolean method_7604(class_1657 player, int id) {
        if (player instanceof class_3222 server && method_7597(player)) {
            designer.action(server, id);
        }
        return true;
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        if (index < 0 || index >= field_7761.size()) {
            return class_1799.field_8037;
        }
        class_1735 slot = field_7761.get(index);
        class_1799 stack = slot.method_7677();
        class_1799 copy = stack.method_7972();
        // The copy is taken before the move, so it reflects the stack as it was. A designer slot
        // locked by a running job, or an empty slot, ends the transfer here.
        if (!slot.method_7674(player) || stack.method_7960()) {
            return class_1799.field_8037;
        }
        // The designer slot moves to the player section, filled from its end first; any player
        // stack is offered to slot 0, where the one-item limit applies.
        if (index == 0) {
            if (!method_7616(stack, 1, field_7761.size(), true)) {
                return class_1799.field_8037;
            }
        } else if (!method_7616(stack, 0, 1, false)) {
            return class_1799.field_8037;
        }
        if (stack.method_7960()) {
            slot.method_53512(class_1799.field_8037);
        } else {
            slot.method_7668();
        }
        return copy;
    }
}
