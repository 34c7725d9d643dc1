/*
 * Registers server receivers for three packets tied to ProjectDesignerScreenHandler: a plan
 * upload, a clearance answer and a materials request. Each receiver bounds the packet size and
 * parses it on the networking thread, then hands the work to the server thread with
 * server.execute. There it acts only if the player's open screen handler is a
 * ProjectDesignerScreenHandler whose field_7763 equals the packet's syncId and whose method_7597
 * accepts the player. It then calls the matching designer method.
 */
package ru.jalneren.compactstorage.project;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import ru.jalneren.compactstorage.screen.ProjectDesignerScreenHandler;

public final class ProjectNetworking {
    /**
     * Channel identifiers under which the three receivers in register() are installed.
     */
    public static final class_2960 UPLOAD =
            new class_2960("ozzz_digital_storage", "project_upload");
    public static final class_2960 CLEARANCE =
            new class_2960("ozzz_digital_storage", "project_clearance");
    public static final class_2960 MATERIALS =
            new class_2960("ozzz_digital_storage", "project_materials");

    public static void register() {
        // Схема приходит одним NBT-тегом с ограничением размера.
        ServerPlayNetworking.registerGlobalReceiver(UPLOAD, (server, player, handler, buf, response) -> {
            // Payloads over 1048576 readable bytes (1 MiB) are dropped silently before parsing;
            // the NBT read below has its own limit built from 8388608.
            if (buf.readableBytes() > 1048576) return;
            int syncId = buf.method_10816();
            class_2487 tag;
            try {
                var raw = buf.method_30616(class_2505.method_53899(8388608L));
                // A root that is not a class_2487 is turned into an exception so that it takes the
                // same error path.
                if (!(raw instanceof class_2487 compound)) throw new IllegalArgumentException("Not a compound");
                tag = compound;
            } catch (RuntimeException exception) {
                // The message to the player is sent from the server thread, not the networking
                // thread.
                server.execute(() -> player.method_7353(class_2561.method_43470(
                        "Не удалось прочитать схему: повреждённые данные или превышен лимит"), false));
                return;
            }
            if (tag == null) return;
            // The syncId check ties the upload to the screen the player still has open; a stale or
            // foreign id is ignored.
            server.execute(() -> {
                if (player.field_7512 instanceof ProjectDesignerScreenHandler screen
                        && screen.field_7763 == syncId && screen.method_7597(player)) {
                    screen.designer.upload(player, tag);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(CLEARANCE, (server, player, handler, buf, response) -> {
            // Пакет подтверждения мал; всё длиннее отбрасывается.
            if (buf.readableBytes() > Long.BYTES * 4) return;
            try {
                int syncId = buf.method_10816();
                UUID request = buf.method_10790();
                boolean accepted = buf.readBoolean();
                // Trailing bytes mark the packet as malformed, so it is dropped.
                if (buf.isReadable()) return;
                server.execute(() -> {
                    if (player.field_7512 instanceof ProjectDesignerScreenHandler screen
                            && screen.field_7763 == syncId && screen.method_7597(player)) {
                        screen.designer.confirmClearance(player, request, accepted);
                    }
                });
            } catch (RuntimeException ignored) {
                // Повреждённый пакет отбрасывается без изменения состояния.
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(MATERIALS, (server, player, handler, buf, response) -> {
            // Пакет содержит только syncId в VarInt (до 5 байт).
            if (buf.readableBytes() > Integer.BYTES + Byte.BYTES) return;
            try {
                int syncId = buf.method_10816();
                // Any byte after the syncId makes the packet invalid.
                if (buf.isReadable()) return;
                server.execute(() -> {
                    if (player.field_7512 instanceof ProjectDesignerScreenHandler screen
                            && screen.field_7763 == syncId && screen.method_7597(player)) {
                        screen.designer.inspectMaterials(player);
                    }
                });
            } catch (RuntimeException ignored) {
                // Повреждённый пакет отбрасывается без изменения состояния.
            }
        });
    }
}
