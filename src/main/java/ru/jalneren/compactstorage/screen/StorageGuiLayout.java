/*
 * Holds shared layout numbers for the storage and processing screens. Only two of them are
 * computed, both from the width.
 */
package ru.jalneren.compactstorage.screen;

/** Shared coordinates for the storage interfaces. */
public final class StorageGuiLayout {
    public static final int WIDTH = 660;
    public static final int STORAGE_HEIGHT = 460;
    public static final int PROCESS_HEIGHT = 460;

    public static final int NAV_X = 8;
    public static final int NAV_Y = 32;
    public static final int NAV_WIDTH = 130;

    public static final int STORAGE_PLAYER_X = 152;
    public static final int STORAGE_PLAYER_Y = 280;
    public static final int STORAGE_HOTBAR_Y = 338;

    /**
     * Derived from the width: 660 - 134 = 526, so the module column keeps its distance from the
     * right edge if WIDTH changes; the link column shares this x.
     */
    public static final int MODULE_X = WIDTH - 134;
    public static final int MODULE_Y = 82;
    public static final int LINK_X = MODULE_X;
    public static final int LINK_Y = 180;

    public static final int PROCESS_PLAYER_X = 152;
    public static final int PROCESS_PLAYER_Y = 266;
    public static final int PROCESS_HOTBAR_Y = 324;

    public static final int MACHINE_UPGRADE_X = 456;
    public static final int MACHINE_UPGRADE_Y = 72;

    /**
     * Private, so the constants class is never instantiated.
     */
    private StorageGuiLayout() {}
}
