/*
 * Lists the remote storage targets held by its handler as buttons, seven per page. Clicking one
 * sends that target through StorageClientNetworking. Init builds a button for every target along
 * with the two arrow buttons. setPage then shows only the current page's slice and enables each
 * arrow only when there is a page in its direction. The foreground draws a page counter only when
 * there is more than one page.
 */
package ru.jalneren.compactstorage.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_465;

import ru.jalneren.compactstorage.client.StorageClientNetworking;
import ru.jalneren.compactstorage.remote.RemoteStorageTarget;
import ru.jalneren.compactstorage.screen.RemoteStorageSelectionScreenHandler;

@Environment(EnvType.CLIENT)
public final class RemoteStorageSelectionScreen extends class_465<RemoteStorageSelectionScreenHandler> {
    private static final int PER_PAGE = 7;
    private final List<class_4185> storageButtons = new ArrayList<>();
    private class_4185 previousButton;
    private class_4185 nextButton;
    private int page;

    public RemoteStorageSelectionScreen(final RemoteStorageSelectionScreenHandler handler, final class_1661 inventory, final class_2561 title) {
        super(handler, inventory, title);
        this.field_2792 = 280;
        this.field_2779 = 210;
        this.field_25270 = 10000;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Title drawn at a fixed panel-relative spot, used by the foreground draw below.
        this.field_25267 = 12;
        this.field_25268 = 10;
        // A button is created for every target up front; paging only toggles visibility. A resize
        // runs this again, so the old buttons are dropped first.
        this.storageButtons.clear();
        final List<RemoteStorageTarget> targets = this.field_2797.getTargets();
        for (int i = 0; i < targets.size(); i++) {
            final RemoteStorageTarget target = targets.get(i);
            final class_2338 pos = target.pos();
            // A blank name falls back to a translated entry built from the 1-based index, the
            // dimension id and the x, y, z position.
            final class_4185 button = class_4185.method_46430(class_2561.method_43470(target.name().isBlank()
                            ? class_2561.method_43469("gui.ozzz_digital_storage.storage_entry", i + 1,
                            target.dimension().method_29177(), pos.method_10263(), pos.method_10264(), pos.method_10260()).getString() : target.name()),
                            ignored -> StorageClientNetworking.selectRemote(target))
                    .method_46434(this.field_2776 + 12, this.field_2800 + 30 + i % PER_PAGE * 22, 256, 20).method_46431();
            this.storageButtons.add(this.method_37063(button));
        }
        this.previousButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), ignored -> this.setPage(this.page - 1))
                .method_46434(this.field_2776 + 96, this.field_2800 + 187, 38, 18).method_46431());
        this.nextButton = this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), ignored -> this.setPage(this.page + 1))
                .method_46434(this.field_2776 + 146, this.field_2800 + 187, 38, 18).method_46431());
        // Must come after both arrow buttons exist, because setPage sets their flags.
        this.setPage(0);
    }

    private void setPage(final int newPage) {
        // With 15 targets, (15 − 1) / 7 gives last page 2. With none, Java's truncation gives 0,
        // so page 0 is always valid.
        final int lastPage = Math.max(0, (this.storageButtons.size() - 1) / PER_PAGE);
        this.page = Math.max(0, Math.min(lastPage, newPage));
        for (int i = 0; i < this.storageButtons.size(); i++) {
            // Only buttons whose index / 7 equals the page are visible.
            this.storageButtons.get(i).field_22764 = i / PER_PAGE == this.page;
        }
        // Arrows are hidden when everything fits on one page, and disabled at either end.
        this.previousButton.field_22764 = lastPage > 0;
        this.nextButton.field_22764 = lastPage > 0;
        this.previousButton.field_22763 = this.page > 0;
        this.nextButton.field_22763 = this.page < lastPage;
    }

    @Override
    protected void method_2389(final class_332 context, final float delta,
                               final int mouseX, final int mouseY) {
        context.method_25294(this.field_2776, this.field_2800,
                this.field_2776 + this.field_2792, this.field_2800 + this.field_2779,
                0xFF20242B);
        context.method_25294(this.field_2776 + 6, this.field_2800 + 25,
                this.field_2776 + this.field_2792 - 6,
                this.field_2800 + this.field_2779 - 27,
                0xFF15191F);
    }

    @Override
    protected void method_2388(final class_332 context, final int mouseX, final int mouseY) {
        context.method_51439(this.field_22793, this.field_22785,
                this.field_25267, this.field_25268, 0xFFE9EEF5, false);
        if (this.storageButtons.size() > PER_PAGE) {
            // Ceiling division: 15 targets make 3 pages, shown as "1 / 3" on the first page.
            final int pages = (this.storageButtons.size() + PER_PAGE - 1) / PER_PAGE;
            final String pageText = (this.page + 1) + " / " + pages;
            context.method_25300(this.field_22793, pageText, this.field_2792 / 2, 175, 0xFFB8C1CC);
        }
    }

    @Override
    public void method_25394(final class_332 context, final int mouseX, final int mouseY, final float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // The hover tooltip is drawn after super so it sits above the buttons and slots.
        this.method_2380(context, mouseX, mouseY);
    }
}
