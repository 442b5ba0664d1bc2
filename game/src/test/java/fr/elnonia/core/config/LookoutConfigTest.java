package fr.elnonia.core.config;

import static fr.elnonia.core.tab.Column.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.tab.TabModel.Sort;
import fr.elnonia.core.threat.ThreatLevel;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LookoutConfigTest {

    private static LookoutConfig loadJson(File dir, String json) throws IOException {
        File f = new File(dir, "config.json");
        Files.write(f.toPath(), json.getBytes(UTF_8));
        return LookoutConfig.load(f);
    }

    @Test
    void missingCorruptAndEmptyFiles(@TempDir File dir) throws IOException {
        LookoutConfig fresh = LookoutConfig.load(new File(dir, "none.json"));
        assertFalse(fresh.heightPanel);
        assertEquals(LookoutConfig.CURRENT_VERSION, fresh.configVersion);
        assertEquals(4, fresh.callouts.size());
        assertEquals(32, fresh.pingKey.length());
        // Unreadable files give repaired defaults, not first-install ones.
        for (String bad : new String[] {"{not json", ""}) {
            LookoutConfig c = loadJson(dir, bad);
            assertTrue(c.heightPanel);
            assertEquals(32, c.installId.length());
        }
    }

    @Test
    void oldFilesAreMigratedOnce(@TempDir File dir) throws IOException {
        LookoutConfig c = loadJson(dir, "{\"configVersion\":1,\"menuKey\":54,\"partyAlert\":false,"
                + "\"partyNicks\":true,\"duelsColumns\":[\"NAME\",\"WINS\"],\"columns\":[\"STAR\",\"NAME\",\"FKDR\"],"
                + "\"rankedColumns\":[\"NAME\",\"RBW_MVPS\",\"TAGS\"],\"chatSummary\":false,\"chatElo\":false,"
                + "\"teamArrowTeamColor\":true,\"teamArrowColor\":\"RED\",\"pinned\":\"Steve\",\"pins\":[\"Alex\"],"
                + "\"levelhead\":\"RANK\",\"teamArmor\":\"ALL\"}");
        assertEquals(0, c.menuKey);
        assertEquals(LookoutConfig.DEFAULT_MENU_KEY, c.effectiveMenuKey());
        assertFalse(c.partyNicks);
        assertEquals(Arrays.asList(TITLE, NAME, WINS), c.duelsColumns);
        assertEquals(Arrays.asList(STAR, NAME, HP, FKDR), c.columns);
        assertEquals(Arrays.asList(NAME, HP, RBW_MVPS, RBW_WS, TAGS), c.rankedColumns);
        assertTrue(c.chatSummary);
        assertEquals("OFF", c.chatTag);
        assertEquals("TEAM", c.teamArrowColor);
        assertEquals(Arrays.asList("Alex", "Steve"), c.pins);
        assertEquals("BR_RANK", c.levelheadFormat);
        assertTrue(c.teamShowHelmet && c.teamShowBoots);
        assertEquals(4, c.callouts.size());
        assertEquals(LookoutConfig.CURRENT_VERSION, c.configVersion);
        // Saved and read again, no one-time step runs a second time.
        c.menuKey = 54;
        c.callouts.clear();
        c.columns.remove(HP);
        c.save(new File(dir, "config.json"));
        LookoutConfig again = LookoutConfig.load(new File(dir, "config.json"));
        assertEquals(54, again.menuKey);
        assertTrue(again.callouts.isEmpty());
        assertFalse(again.columns.contains(HP));
    }

    @Test
    void saveAndReload(@TempDir File dir) throws IOException {
        LookoutConfig c = LookoutConfig.load(new File(dir, "none.json"));
        c.language = "fr";
        c.accent = "PINK";
        c.heightLabel = "Höhe";
        c.sort = Sort.STAR;
        c.panelBg.put("team", 40);
        File f = new File(dir, "sub/config.json");
        c.save(f);
        c.save(f);
        assertFalse(new File(dir, "sub/config.json.tmp").exists());
        LookoutConfig back = LookoutConfig.load(f);
        assertEquals("fr", back.language);
        assertEquals("PINK", back.accent);
        assertEquals("Höhe", back.heightLabel);
        assertEquals(Sort.STAR, back.sort);
        assertEquals(40, back.bg("team"));
        assertEquals(c.pingKey, back.pingKey);
    }

    @Test
    void sanitizedRepairsBadValues(@TempDir File dir) throws IOException {
        LookoutConfig c = loadJson(dir, "{\"configVersion\":6,\"hpOnce\":true,\"rbwWsOnce\":true,\"tabScale\":999,"
                + "\"hudX\":-5,\"apiBaseUrl\":\"https://api.overlay.example/\",\"accent\":\"pink\","
                + "\"accentCustom\":\"zz\",\"theme\":\"NOPE\",\"language\":\"xx\",\"nickLevel\":\"UNKNOWN\","
                + "\"threatPreset\":\"HARD\",\"customT1\":300,\"customT2\":100,\"customT3\":50,"
                + "\"columns\":[\"FKDR\",null,\"FKDR\"],\"rankedColumns\":[\"NAME\",\"FKDR\",\"RBW_ELO\"],"
                + "\"pins\":[\"a\",\"bad name\",\"b\",\"c\",\"d\",\"e\"],\"pingKey\":\"short\","
                + "\"heightLabel\":\"\\u00a7cLabel\\u0001 that is far too long to keep\","
                + "\"panelBg\":{\"team\":300,\"party\":null},"
                + "\"callouts\":[{\"key\":3,\"text\":\"  \"},{\"key\":4,\"text\":\" Go\\u00a7 \"}],"
                + "\"customPresets\":[null,{\"name\":\"  \"},{\"name\":\"Mine\"}]}");
        assertEquals(LookoutConfig.TAB_SCALE.max, c.tabScale);
        assertEquals(0, c.hudX);
        assertEquals(LookoutConfig.DEFAULT_API, c.apiBaseUrl);
        assertEquals("PINK", c.accent);
        assertEquals("#55FFFF", c.accentCustom);
        assertEquals("CLEAN", c.theme);
        assertEquals("auto", c.language);
        assertEquals(ThreatLevel.MEDIUM, c.nickLevel);
        assertEquals("CASUAL", c.threatPreset);
        assertEquals(Arrays.asList(300, 301, 302), Arrays.asList(c.customT1, c.customT2, c.customT3));
        assertEquals(Arrays.asList(FKDR, NAME), c.columns);
        assertEquals(Arrays.asList(NAME, RBW_ELO), c.rankedColumns);
        assertEquals(Arrays.asList("a", "b", "c", "d"), c.pins);
        assertTrue(c.pingKey.matches("[0-9a-f]{32}"));
        assertEquals("cLabel that is far too l", c.heightLabel);
        assertEquals(1, c.panelBg.size());
        assertEquals(100, c.bg("team"));
        assertEquals(1, c.callouts.size());
        assertEquals("Go", c.callouts.get(0).text);
        assertEquals(2, c.customPresets.size());
        assertEquals("Preset 1", c.customPresets.get(0).name);
        assertEquals("Mine", c.customPresets.get(1).name);
    }

    @Test
    void presets() {
        LookoutConfig c = new LookoutConfig();
        assertEquals(0, c.addPreset("Preset"));
        assertEquals(1, c.addPreset("Preset"));
        assertEquals("Preset 2", c.customPresets.get(1).name);
        c.presetRanked = "preset 1";
        assertFalse(c.renamePreset(0, "PRESET 2"));
        assertFalse(c.renamePreset(0, " \u00a7 "));
        assertFalse(c.renamePreset(2, "Other"));
        assertTrue(c.renamePreset(0, "Ranked"));
        assertTrue(c.renamePreset(0, "RANKED"));
        assertEquals("RANKED", c.presetRanked);
        assertSame(c.customPresets.get(0), c.presetFor(true));
        assertNull(c.presetFor(false));

        c.sort = Sort.THREAT;
        c.toggleColumn(BBLR);
        assertFalse(c.presetFor(true).matches(c));
        c.updatePreset(0);
        assertTrue(c.presetFor(true).matches(c));
        c.resetColumns();
        c.sort = Sort.TEAM;
        c.presetFor(true).apply(c);
        assertEquals(Sort.THREAT, c.sort);
        // The config gets its own copy: changing it leaves the preset as saved.
        c.toggleColumn(BBLR);
        assertTrue(c.presetFor(true).columns.contains(BBLR));

        c.deletePreset(0);
        assertNull(c.presetFor(true));
        for (int i = 0; i < 9; i++) c.addPreset("P");
        assertEquals(-1, c.addPreset("P"));
    }

    @Test
    void columnMovesAndResets() {
        LookoutConfig c = new LookoutConfig();
        c.toggleColumn(NAME);
        assertTrue(c.columns.contains(NAME));
        c.toggleColumn(GameMode.SKYWARS, FKDR);
        assertEquals(FKDR, c.skywarsColumns.get(c.skywarsColumns.size() - 1));
        c.moveColumn(STAR, -1);
        c.moveColumn(STAR, 5);
        assertEquals(Arrays.asList(NAME, STAR, HP), c.columns.subList(0, 3));
        c.moveColumnTo(GameMode.BEDWARS, STAR, 99);
        assertEquals(STAR, c.columns.get(c.columns.size() - 1));
        assertSame(c.rankedColumns, c.columnsFor(GameMode.RANKED));
        c.resetColumns();
        assertEquals(BEDWARS_DEFAULT, c.columns);
        // The reset list is a copy, so it can grow without touching the defaults.
        c.toggleColumn(KILLS);
        assertFalse(BEDWARS_DEFAULT.contains(KILLS));
    }

    @Test
    void themeMatchesUntilOneOfItsValuesChanges() {
        LookoutConfig c = new LookoutConfig();
        assertTrue(Theme.CLEAN.matches(c));
        c.applyTheme(Theme.GLASS);
        assertSame(Theme.GLASS, c.theme());
        assertTrue(Theme.GLASS.matches(c));
        c.cornerRadius++;
        assertFalse(Theme.GLASS.matches(c));
    }
}
