/*
 * Renders a project designer's remaining structure cells as a hologram and, while it works, a
 * small block flying from the designer to its next target. Cells from the cursor onward are drawn
 * at their targets through the hologram wrapper. Cells whose block has an entity use preview
 * entities cached per designer until the plan object changes. The flying block uses the normal
 * vertices and light and appears only when the designer is running, not preparing and holding
 * enough energy.
 */
package ru.jalneren.compactstorage.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_827;

import ru.jalneren.compactstorage.block.ProjectDesignerBlockEntity;
import ru.jalneren.compactstorage.project.StructurePlan;

@Environment(EnvType.CLIENT)
public final class ProjectDesignerRenderer implements class_827<ProjectDesignerBlockEntity> {
    @Environment(EnvType.CLIENT)
    private static final class Preview {
        final StructurePlan plan;
        final Map<class_2338, class_2586> entities = new HashMap<>();

        Preview(StructurePlan plan) {
            this.plan = plan;
        }
    }

    private final Map<ProjectDesignerBlockEntity, Preview> previews = new WeakHashMap<>();

    public ProjectDesignerRenderer(class_5614.class_5615 context) {
    }

    @Override
    public boolean method_3563(ProjectDesignerBlockEntity designer) {
        // Returns true so the preview is not culled with the designer block's own bounds, since
        // the structure can reach well beyond it.
        return true;
    }

    public int method_33893() {
        return 256;
    }

    @Override
    public void method_3569(ProjectDesignerBlockEntity designer, float tickDelta, class_4587 matrices, class_4597 vertices, int light, int overlay) {
        if (designer.plan() == null) return;
        class_4597 hologram = HologramVertices.wrap(vertices);

        class_310 client = class_310.method_1551();
        Preview preview = previews.get(designer);
        // The comparison is by reference, so a new plan object, even one with equal contents,
        // discards the cached preview entities.
        if (preview == null || preview.plan != designer.plan()) {
            preview = new Preview(designer.plan());
            previews.put(designer, preview);
        }

        List<StructurePlan.Cell> cells = designer.plan().cells();
        // Only cells from the cursor to the end of the plan are drawn; earlier indices are
        // skipped.
        for (int index = designer.cursor(); index < cells.size(); index++) {
            StructurePlan.Cell cell = designer.orderedCell(index);
            class_2338 target = designer.target(cell);
            class_2338 position = target.method_10059(designer.method_11016());
            class_2680 state = designer.targetState(cell);
            matrices.method_22903();
            matrices.method_46416(position.method_10263(), position.method_10264(), position.method_10260());

            if (state.method_26217() == class_2464.field_11458) {
                // 0xF000F0 is the packed full-bright light value, the same one the hologram
                // wrapper forces on each vertex.
                client.method_1541().method_3353(state, matrices, hologram, 0xF000F0,
                        overlay);
            } else if (state.method_26204() instanceof class_2343 provider) {
                // One preview entity is kept per target position and reused across frames; a null
                // result is not stored, so creation is tried again on the next frame.
                class_2586 entity = preview.entities.computeIfAbsent(target,
                        pos -> provider.method_10123(pos, state));
                if (entity != null) {
                    entity.method_31662(designer.method_10997());
                    class_827<class_2586> renderer =
                            client.method_31975().method_3550(entity);
                    if (renderer != null) {
                        renderer.method_3569(entity, tickDelta, matrices, hologram,
                                0xF000F0, overlay);
                    }
                }
            }
            matrices.method_22909();
        }

        // The energy needed scales with speed: speed 2 needs at least 200.
        if (designer.running() && !designer.preparing()
                && designer.energy() >= 100 * designer.speed()
                && designer.cursor() < cells.size() && designer.method_10997() != null) {
            StructurePlan.Cell cell = designer.orderedCell(designer.cursor());
            // The period is ticks per placement and time is the fraction of it elapsed: with speed
            // 2 the period is 10, and world time 1234 with tickDelta 0.5 gives 1234.5 % 10 = 4.5,
            // so time is 0.45.
            double period = 20.0D / designer.speed();
            double time = ((designer.method_10997().method_8510() + tickDelta) % period) / period;
            class_243 target = class_243.method_24954(designer.target(cell)
                    .method_10059(designer.method_11016()));
            matrices.method_22903();
            // Moves along the straight line from the designer to the target, while sin(time * pi)
            // lifts the block in an arc that peaks one block up at the midpoint.
            matrices.method_22904(target.field_1352 * time, target.field_1351 * time + Math.sin(time * Math.PI), target.field_1350 * time);
            // The quarter offset comes before halving the scale so the half-size block sits
            // centred in its cell.
            matrices.method_22904(0.25D, 0.25D, 0.25D);
            matrices.method_22905(0.5F, 0.5F, 0.5F);
            class_310.method_1551().method_1541().method_3353(
                    designer.targetState(cell), matrices, vertices, light, overlay);
            matrices.method_22909();
        }
    }
}
