/*
 * Drives each import path end to end. A linked designer gets either SNBT through its screen or the
 * quoted path of a structure file written into a JUnit temp folder, and the resulting plan is then
 * read back. cells checks that the client's block entity holds the same plan as the server's
 * designer before listing it as "x, y, z state" lines through ProjectRulesTest.cells, so every
 * assertion also checks sync. importFile requires every file to yield exactly four blocks.
 */
package ru.jalneren.compactstorage.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2507;
import net.minecraft.class_2522;
import net.minecraft.class_2540;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jalneren.compactstorage.TestHost;
import ru.jalneren.compactstorage.block.ProjectDesignerBlockEntity;

/** One import a format: the player types SNBT, or the path of a small structure file the test writes. */
class ProjectImportTest {
    /** The torch row as the server reads it and the client's copy shows it. */
    static final List<String> ROW_CELLS = List.of("0, 0, 0 Block{minecraft:stone}", "1, 0, 0 Block{minecraft:stone}",
            "2, 0, 0 Block{minecraft:stone}", "1, 1, 0 Block{minecraft:torch}");

    /**
     * Static, so JUnit gives the whole class one temporary directory; file names resolve inside
     * it, and reusing a name such as row.schem overwrites the earlier file.
     */
    @TempDir
    static Path folder;

    /** The cells of the server's plan, which the client's copy of the designer must hold too, as "x, y, z state". */
    static List<String> cells(class_310 client) {
        ProjectDesignerBlockEntity copy = (ProjectDesignerBlockEntity) client.field_1687.method_8321(ProjectDesignerTest.DESIGNER);
        // Any import that leaves the client's copy out of step with the server's designer fails
        // here, before any cell is compared.
        assertEquals(ProjectDesignerTest.designer(client).plan(), copy.plan());
        return ProjectRulesTest.cells(copy.plan());
    }

    /** Writes the SNBT as a gzip NBT file and imports its path. */
    static List<String> importFile(class_310 client, String name, String snbt) throws IOException {
        Path file = folder.resolve(name);
        class_2507.method_30614(class_2522.method_10718(snbt), file);
        // The absolute path is sent wrapped in quotes; a relative path is refused, as the first
        // test shows.
        ProjectDesignerTest.upload(client, "\"" + file + "\"", "Загрузить");
        // Every file fixture in this class is built to give four cells, so this status holds for
        // all of them.
        assertEquals("Проекция готова: 4 блоков", ProjectDesignerTest.designer(client).status());
        return cells(client);
    }

    @Test
    void snbtFromTheFieldOrTheClipboardWithWarningsAndErrorsShown() {
        class_310 client = ProjectDesignerTest.linkedDesigner();
        ProjectDesignerTest.upload(client, ProjectDesignerTest.ROW, "Загрузить");
        assertEquals(ROW_CELLS, cells(client));
        assertTrue(client.renderScreen(0, 0).drawnStrings().contains("Проекция готова: 4 блоков"));

        // Two-cell plan whose second palette entry names a block that does not exist, so only the
        // glass is kept and one skipped block is reported.
        client.field_1774.method_1455("{size:[2,1,1],palette:[{Name:'minecraft:glass'},{Name:'minecraft:no_such_block'}],"
                + "blocks:[{pos:[0,0,0],state:0},{pos:[1,0,0],state:1}]}");
        TestHost.press(client, "SNBT из буфера");
        client.tick(20);
        assertEquals(List.of("0, 0, 0 Block{minecraft:glass}"), cells(client));
        assertTrue(client.renderScreen(0, 0).drawnStrings().contains("Предупреждение: пропущено блоков — 1"));
        // The warnings also reach the player as chat messages: first the skipped total, then one
        // line per cause with its count after ×.
        assertEquals(List.of("Предупреждение: пропущено блоков — 1", "Неизвестный блок: minecraft:no_such_block ×1"),
                client.field_1724.getMessages().stream().map(message -> message.getString()).toList());

        // Both refused uploads, a side of length 0 and a relative path, leave the earlier glass
        // plan in place.
        ProjectDesignerTest.upload(client, "{size:[0,1,1],palette:[{Name:'minecraft:glass'}],blocks:[]}", "Загрузить");
        assertTrue(client.renderScreen(0, 0).drawnStrings().contains("Размер каждой стороны: от 1 до 128 блоков"));
        ProjectDesignerTest.upload(client, "structures/house.nbt", "Загрузить");
        assertTrue(client.renderScreen(0, 0).drawnStrings().contains("Нужен полный путь к NBT/SCHEM/SCHEMATIC/LITEMATIC"));
        assertEquals(List.of("0, 0, 0 Block{minecraft:glass}"), cells(client));

        // The server checks the plan again, so a client that skips its own check changes nothing.
        class_2540 tampered = PacketByteBufs.create();
        // Builds the upload packet by hand and sends it straight to the server, so the client's
        // own check never runs on this PackedCells value.
        tampered.method_10804(client.field_1724.field_7512.field_7763);
        tampered.method_10794(class_2522.method_10718("{size:[1,1,1],palette:[{Name:'minecraft:glass'}],PackedCells:[I;1,0]}"));
        ClientPlayNetworking.send(ProjectNetworking.UPLOAD, tampered);
        client.tick(2);
        // The server's refusal lands in the designer status and the glass plan survives.
        assertEquals("Координаты вне структуры или повторяются", ProjectDesignerTest.designer(client).status());
        assertEquals(List.of("0, 0, 0 Block{minecraft:glass}"), cells(client));
    }

    @Test
    void vanillaStructureFile() throws IOException {
        class_310 client = ProjectDesignerTest.linkedDesigner();
        // The head is listed before its foot, the head is occupied, and the chest pair is split
        // between chest and copper_chest.
        List<String> cells = importFile(client, "beds.nbt", "{DataVersion:3700,size:[3,1,2],entities:[],palette:["
                + "{Name:'minecraft:red_bed',Properties:{facing:'south',part:'foot',occupied:'false'}},"
                + "{Name:'minecraft:red_bed',Properties:{facing:'south',part:'head',occupied:'true'}},"
                + "{Name:'minecraft:chest',Properties:{facing:'south',type:'right'}},"
                + "{Name:'minecraft:copper_chest',Properties:{facing:'south',type:'left',waterlogged:'false'}}],"
                + "blocks:[{pos:[0,0,1],state:1},{pos:[0,0,0],state:0},{pos:[2,0,0],state:3},{pos:[1,0,0],state:2}]}");
        // The foot now comes before its head, occupied is reset to false, copper_chest becomes
        // chest, and both chests gain waterlogged=false; positions and the chests' right/left
        // types stay as written.
        assertEquals(List.of("0, 0, 0 Block{minecraft:red_bed}[facing=south,part=foot,occupied=false]",
                "0, 0, 1 Block{minecraft:red_bed}[facing=south,part=head,occupied=false]",
                "2, 0, 0 Block{minecraft:chest}[facing=south,type=left,waterlogged=false]",
                "1, 0, 0 Block{minecraft:chest}[facing=south,type=right,waterlogged=false]"), cells);
        // The substitution is reported in chat with its count.
        assertTrue(client.field_1724.getMessages().stream().anyMatch(message -> message.getString()
                .equals("Замена: minecraft:copper_chest → minecraft:chest ×1")));
    }

    @Test
    void spongeSchematicsOfEachVersion() throws IOException {
        class_310 client = ProjectDesignerTest.linkedDesigner();
        // The palette maps names to indices, and the byte array holds one index per cell with x
        // varying fastest: with Width 3 and Length 1, bytes 0,0,0 fill y=0 with double slabs and
        // 2,1,2 put air, torch, air on y=1, which gives the torch at 1, 1, 0.
        String blocks = "Palette:{'minecraft:oak_slab[type=double]':0,'minecraft:torch':1,'minecraft:air':2},%s:[B;0,0,0,2,1,2]";
        // Versions 1 and 2 keep BlockData at the top level, while version 3 nests it as Data under
        // Schematic.Blocks; all three must decode alike.
        for (String snbt : List.of("{Version:1,Width:3s,Height:2s,Length:1s," + blocks.formatted("BlockData") + "}",
                "{Version:2,DataVersion:3700,Width:3s,Height:2s,Length:1s," + blocks.formatted("BlockData") + "}",
                "{Schematic:{Version:3,DataVersion:3700,Width:3s,Height:2s,Length:1s,Blocks:{" + blocks.formatted("Data") + "}}}")) {
            // ROW_CELLS with stone swapped for the double slab, which comes out with its default
            // waterlogged=false added.
            assertEquals(ROW_CELLS.stream().map(cell -> cell.replace("Block{minecraft:stone}",
                    "Block{minecraft:oak_slab}[type=double,waterlogged=false]")).toList(), importFile(client, "row.schem", snbt));
        }
    }

    @Test
    void litematicaRegions() throws IOException {
        class_310 client = ProjectDesignerTest.linkedDesigner();
        // Two regions merge into one plan. Region a, three cells wide, must decode its single long
        // to stone in every cell. Region b, at position 1, 1, 0 with a y size of -1, gives the one
        // torch cell there. Air entries add no cells.
        assertEquals(ROW_CELLS, importFile(client, "row.litematic", "{Version:6,Regions:{"
                + "a:{Position:{x:0,y:0,z:0},Size:{x:3,y:1,z:1},BlockStatePalette:[{Name:'minecraft:air'},{Name:'minecraft:stone'}],BlockStates:[L;21L]},"
                + "b:{Position:{x:1,y:1,z:0},Size:{x:1,y:-1,z:1},BlockStatePalette:[{Name:'minecraft:air'},{Name:'minecraft:torch'}],BlockStates:[L;1L]}}}"));
    }

    @Test
    void legacySchematicWithItsDoorHalvesJoined() throws IOException {
        class_310 client = ProjectDesignerTest.linkedDesigner();
        // Ids run x first, then y: 1,1 give two stones on y=0, and 64 gives door halves at 0, 1, 0
        // and 0, 2, 0. The halves' data values are combined, so both come out with the same facing
        // and hinge.
        assertEquals(List.of("0, 0, 0 Block{minecraft:stone}", "1, 0, 0 Block{minecraft:stone}",
                "0, 1, 0 Block{minecraft:oak_door}[facing=south,half=lower,hinge=right,open=false,powered=false]",
                "0, 2, 0 Block{minecraft:oak_door}[facing=south,half=upper,hinge=right,open=false,powered=false]"),
                importFile(client, "door.schematic", "{Width:2s,Height:3s,Length:1s,Materials:'Alpha',Blocks:[B;1,1,64,0,64,0],Data:[B;0,0,1,0,9,0]}"));
    }
}
