package fr.elnonia.game;

import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.config.Theme;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;
import fr.elnonia.game.gui.Logo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import unnamed.axu;
import unnamed.bfl;

/**
 * First-run setup wizard: language, accent, theme, tags and account link,
 * then a choice between finishing and the settings tour.
 *
 * <p>One drawn panel, scaled by hand to fit the screen.
 */
final class WizardScreen extends axu {

    private static final int PANEL_W = 340;
    private static final int PANEL_H = 214;
    private static final int STEPS = 5;
    /** The last step, a finish/tour choice rather than a question. */
    private static final int DONE = STEPS;

    /** Selectable languages, plus "auto". */
    private static final String[] LANGUAGES = {"auto", "en", "fr", "es", "de", "pt", "ko", "ja", "zh"};

    /** Wide enough for the longest label in the current language. */
    private int buttonW = 72;
    private static final int BUTTON_H = 16;

    private final LookoutGame game;
    /** The step being shown. */
    private int step;
    /** Show only the link step. */
    private boolean linkOnly;
    // Panel geometry, recomputed for the current GUI scale in b().
    private int px, py, panelH;
    private float scale = 1f;
    /** Polled link status; null until the first poll answers. */
    private Boolean linkedNow;
    /** True once the link page was opened, so the screen can say "waiting". */
    private boolean opened;
    /**
     * True while a link check is outstanding, so at most one runs at a time.
     */
    private boolean asking;
    /**
     * Counted only after the first answer has arrived.
     */
    private int ticks;

    WizardScreen(LookoutGame game) { this.game = game; }

    /**
     * The account-link step on its own, ending with a finish button.
     */
    static WizardScreen linkStep(LookoutGame game) {
        WizardScreen screen = new WizardScreen(game);
        // Step 4 is the link step. linkOnly hides the progress bars and "Previous", and turns the
        // primary button into "finish".
        screen.step = 4;
        screen.linkOnly = true;
        return screen;
    }

    private LookoutConfig config() { return game.config(); }

    /**
     * {@inheritDoc}
     *
     * <p>The panel is laid out in scaled units so the same coordinates work at
     * every GUI scale; {@link #a} scales the pose and divides the mouse to match.
     */
    @Override
    public void b() {
        // Size the navigation buttons for the current language, then fit the
        // panel into the screen.
        buttonW = 72;
        // The width is reset first, so it follows only the current labels instead of keeping the
        // widest ever seen. Each label gets 14 units of padding.
        for (String key : new String[] {"wizard.next", "wizard.back", "wizard.finish", "wizard.tour"}) {
            buttonW = Math.max(buttonW, CleanFont.get().a(I18n.t(key)) + 14);
        }
        // The scale only shrinks the panel, never enlarges it, and keeps 8 units of margin. With l
        // = 300 and a large m, scale = 292 / 340 ≈ 0.86.
        scale = Math.min(1f, Math.min((l - 8) / (float) PANEL_W, (m - 8) / (float) PANEL_H));
        panelH = PANEL_H;
        // Centred in scaled units. With l = 300 and scale ≈ 0.86, (int)(300 / 0.86) = 349, so px =
        // (349 - 340) / 2 = 4.
        px = ((int) (l / scale) - PANEL_W) / 2;
        py = ((int) (m / scale) - panelH) / 2;
    }

    @Override
    public void a(int realMouseX, int realMouseY, float partialTicks) {
        // Dim the whole screen behind the panel.
        a(0, 0, l, m, Integer.MIN_VALUE);

        // Mouse positions are divided by the same scale as the pose, so hit tests use panel
        // coordinates. The click handler must do the same.
        int mouseX = (int) (realMouseX / scale);
        int mouseY = (int) (realMouseY / scale);

        bfl.E();
        bfl.a(scale, scale, 1f);

        Draw.roundedRect(px, py, px + PANEL_W, py + panelH, 6, Draw.SURFACE_SOLID);

        // Header: the mark and the title.
        Logo.drawMark(px + 14, py + 9, 2);
        CleanFont.get().a(
                "\u00a7l" + I18n.t("wizard.title"),
                px + 14 + Logo.MARK_WIDTH * 2 + 8, py + 14, Draw.TEXT, false);
        // The counter is shown 1-based, as in "1 of 5".
        if (step < DONE && !linkOnly) {
            CleanFont.get().a(
                    I18n.t("wizard.step", step + 1, STEPS),
                    px + 14 + Logo.MARK_WIDTH * 2 + 8, py + 26, Draw.TEXT_MUTED, false);
            drawProgress();
        }

        int top = py + 50;
        switch (step) {
            case 0 -> drawLanguage(top, mouseX, mouseY);
            case 1 -> drawAccents(top, mouseX, mouseY);
            case 2 -> drawThemes(top, mouseX, mouseY);
            case 3 -> drawText(I18n.t("wizard.tags"), I18n.t("wizard.tags_text"), top);
            case 4 -> drawLink(top, mouseX, mouseY);
            default -> drawText(I18n.t("wizard.done"), I18n.t("wizard.done_text")
                    + " " + I18n.t("wizard.tour_text"), top);
        }

        int by = py + panelH - BUTTON_H - 10;
        // "Previous" is only offered while going through the whole wizard, not
        // on the link step shown on its own.
        if (step > 0 && step < DONE && !linkOnly) {
            button(I18n.t("wizard.back"), px + 12, by, mouseX, mouseY, false);
        }
        if (step < DONE && !linkOnly) drawSkip(I18n.t("wizard.skip"), mouseX, mouseY, by);
        // The final step has two doors: finishing, or the tour.
        if (step == DONE) {
            button(I18n.t("wizard.finish"), px + PANEL_W - 12 - buttonW * 2 - 6, by, mouseX, mouseY, false);
        }
        button(linkOnly ? I18n.t("wizard.finish")
                : (step < DONE ? I18n.t("wizard.next") : I18n.t("wizard.tour")),
                px + PANEL_W - 12 - buttonW, by, mouseX, mouseY, true);

        bfl.F();
    }

    /** Draws the step bars; past and current steps are lit. */
    private void drawProgress() {
        for (int i = 0; i < STEPS; i++) {
            // The bars are right-aligned. The last one (i = 4) spans px + 308 to px + 322, 18
            // units from the panel edge.
            int x = px + PANEL_W - 14 - (STEPS - i) * 18;
            Draw.roundedRect(x, py + 17, x + 14, py + 20, 1, i <= step ? Draw.ACCENT : Draw.TRACK);
        }
    }

    private void heading(String text, int top) {
        CleanFont.get().a(text, px + 14, top, Draw.TEXT, false);
    }

    private void drawLanguage(int top, int mouseX, int mouseY) {
        heading(I18n.t("wizard.language"), top);
        for (int i = 0; i < LANGUAGES.length; i++) {
            int[] r = languageRect(i, top);
            boolean selected = LANGUAGES[i].equals(config().language);
            option(I18n.t("lang." + LANGUAGES[i]), r[0], r[1], r[2], 20, selected,
                    Draw.inside(mouseX, mouseY, r[0], r[1], r[2], 20));
        }
    }

    /** x, y and width of a language option. */
    private int[] languageRect(int i, int top) {
        int w = 100;
        // Three columns of 100 with 6-unit gaps, 24 units per row. For i = 4: x = px + 14 + 106, y
        // = top + 16 + 24.
        return new int[] {px + 14 + (i % 3) * (w + 6), top + 16 + (i / 3) * 24, w};
    }

    private void drawAccents(int top, int mouseX, int mouseY) {
        String title = I18n.t("wizard.accent");
        heading(title, top);
        // The named swatches: every enum entry but the last, Custom.
        Accent[] accents = presets();
        // The name shown beside the heading: the hovered swatch, else the current accent.
        Accent named = Accent.current();
        for (int i = 0; i < accents.length; i++) {
            int[] b = accentBox(i, top);
            Accent accent = accents[i];
            boolean selected = Accent.current() == accent;
            boolean hover = Draw.inside(mouseX, mouseY, b[0], b[1], b[2], b[3]);
            if (hover) named = accent;
            Draw.roundedRect(b[0] - 1, b[1] - 1, b[0] + b[2] + 1, b[1] + b[3] + 1, 4,
                    selected ? -1 : (hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED));
            Draw.roundedRect(b[0], b[1], b[0] + b[2], b[1] + b[3], 3, -15000800);
            // The colour filling the whole card.
            Draw.roundedRect(b[0] + 3, b[1] + 3, b[0] + b[2] - 3, b[1] + b[3] - 3, 2, accent.argb());
        }
        // Only reached with CUSTOM when the current accent is custom and nothing is hovered.
        // CUSTOM has no name shown.
        if (named != Accent.CUSTOM) {
            CleanFont.get().a(I18n.t("accent." + named.name()),
                    px + 14 + CleanFont.get().a(title) + 8, top, named.argb(), false);
        }
        // Placed below the two swatch rows, 2 * 28 = 56.
        CleanFont.get().a(I18n.t("wizard.accent_note"),
                px + 14, top + 14 + 56 + 4, Draw.TEXT_MUTED, false);
    }

    /** Everything but {@link Accent#CUSTOM}. */
    private static Accent[] presets() {
        // Drops the last enum constant, so this relies on CUSTOM being declared last in Accent.
        return Arrays.copyOf(Accent.values(), Accent.values().length - 1);
    }

    /** x, y, width and height of an accent swatch. */
    private int[] accentBox(int i, int top) {
        int w = 57;
        // Five per row: 5 * 57 + 4 * 6 = 309, inside the 312 units between the 14-unit side
        // margins.
        return new int[] {px + 14 + (i % 5) * (w + 6), top + 14 + (i / 5) * 28, w, 22};
    }

    private void drawThemes(int top, int mouseX, int mouseY) {
        heading(I18n.t("wizard.theme"), top);
        Theme[] themes = Theme.values();
        for (int i = 0; i < themes.length; i++) {
            int[] b = themeBox(i, top);
            Theme t = themes[i];
            boolean selected = config().theme() == t;
            boolean hover = Draw.inside(mouseX, mouseY, b[0], b[1], b[2], b[3]);
            Draw.roundedRect(b[0] - 1, b[1] - 1, b[0] + b[2] + 1, b[1] + b[3] + 1, 4,
                    selected ? Draw.ACCENT : (hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED));
            Draw.roundedRect(b[0], b[1], b[0] + b[2], b[1] + b[3], 3, -11904454);
            // A miniature of the real tab, so what is being chosen is seen.
            int tx = b[0] + (b[2] - 70) / 2;
            Draw.roundedRect(tx, b[1] + 5, tx + 70, b[1] + 29, t.cornerRadius,
                    Draw.tinted(t.tint, t.tabOpacity));
            Draw.text(CleanFont.get(), "FKDR  WLR", tx + 6, b[1] + 8, 0xFF000000 | t.header, t.textShadow);
            Draw.text(CleanFont.get(), "\u00a7c4.60  \u00a7e1.90", tx + 6, b[1] + 18, -1, t.textShadow);
            String name = I18n.t("theme." + t.name());
            Draw.text(CleanFont.get(), name, b[0] + (b[2] - CleanFont.get().a(name)) / 2,
                    b[1] + b[3] - 12, -1, true);
        }
    }

    /** x, y, width and height of a theme card. */
    private int[] themeBox(int i, int top) {
        int w = 152;
        int h = 46;
        // Two columns: 2 * 152 + 8 = 312, the full inner width.
        return new int[] {px + 14 + (i % 2) * (w + 8), top + 14 + (i / 2) * (h + 6), w, h};
    }

    private void drawText(String title, String text, int top) {
        heading(title, top);
        List<String> lines = CleanFont.get().c(text, PANEL_W - 28);
        for (int i = 0; i < lines.size(); i++) {
            CleanFont.get().a(lines.get(i), px + 14, top + 18 + i * 11, Draw.TEXT_MUTED, false);
        }
    }

    /**
     * The account-link step: a button that opens the link page, and a status
     * line fed by polling whether the account got linked.
     */
    private void drawLink(int top, int mouseX, int mouseY) {
        drawText(I18n.t("wizard.link"), I18n.t("wizard.link_text"), top);

        int[] b = linkBox(top);
        boolean hover = Draw.inside(mouseX, mouseY, b[0], b[1], b[2], b[3]);
        Draw.roundedRect(b[0], b[1], b[0] + b[2], b[1] + b[3], 3, Draw.ACCENT);
        // A translucent white layer lightens the button on hover.
        if (hover) Draw.roundedRect(b[0], b[1], b[0] + b[2], b[1] + b[3], 3, 0x30FFFFFF);
        String label = I18n.t("wizard.link_button");
        CleanFont.get().a(label, b[0] + (b[2] - CleanFont.get().a(label)) / 2, b[1] + 5,
                Draw.ACCENT_INK, false);

        String status;
        if (Boolean.TRUE.equals(linkedNow)) {
            // j.h being null gives an empty argument rather than a failure.
            status = "\u00a7a\u2714 "
                    + I18n.t("wizard.link_done", j.h == null ? "" : j.h.e_());
        } else if (opened) {
            status = "\u00a77" + I18n.t("link.waiting")
                    + "...".substring(0, (int) ((System.currentTimeMillis() / 400) % 4));
        } else {
            status = "\u00a77"
                    + I18n.t("wizard.link_how", j.h == null ? "" : j.h.e_());
        }
        int sy = b[1] + b[3] + 6;
        for (String line : CleanFont.get().c(status, PANEL_W - 28)) {
            CleanFont.get().a(line, px + 14, sy, -1, false);
            sy += 10;
        }
    }

    /** Polls the link status on the link step: at once, then every 40 ticks until linked. */
    @Override
    public void e() {
        // Polls only on the link step, and stops for good once linked. While a check is
        // outstanding, "asking" blocks a second one. The first poll runs at once because a null
        // linkedNow short-circuits before ticks is counted. After that, only every 40th tick gets
        // through.
        if (step != 4 || Boolean.TRUE.equals(linkedNow) || asking
                || linkedNow != null && ++ticks % 40 != 0) return;
        asking = true;
        game.checkLinked(answer -> {
            asking = false;
            // A null answer is stored as false. That keeps the 40-tick spacing; otherwise the next
            // tick would ask again at once.
            linkedNow = answer == null ? Boolean.FALSE : answer;
        });
    }

    /** x, y, width and height of the link button, sized to fit its label. */
    private int[] linkBox(int top) {
        int lines = CleanFont.get().c(I18n.t("wizard.link_text"), PANEL_W - 28).size();
        int w = Math.max(120, CleanFont.get().a(I18n.t("wizard.link_button")) + 24);
        // Uses the same wrap width as drawText, so the button sits under the wrapped text. Lines
        // start at top + 18 and take 11 each, which leaves a 6-unit gap.
        return new int[] {px + 14, top + 24 + lines * 11, w, 18};
    }

    private void option(String text, int x, int y, int w, int h, boolean selected, boolean hover) {
        Draw.roundedRect(x, y, x + w, y + h, 3, selected ? Draw.SURFACE_HOVER : (hover ? Draw.SURFACE_RAISED : -15000800));
        if (selected) Draw.roundedRect(x, y + 5, x + 2, y + h - 5, 1, Draw.ACCENT);
        CleanFont.get().a(text, x + 10, y + (h - 8) / 2, selected ? Draw.TEXT : Draw.TEXT_MUTED, false);
    }

    private void button(String text, int x, int y, int mouseX, int mouseY, boolean primary) {
        boolean hover = Draw.inside(mouseX, mouseY, x, y, buttonW, BUTTON_H);
        int bg = primary ? Draw.ACCENT : (hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
        Draw.roundedRect(x, y, x + buttonW, y + BUTTON_H, 3, bg);
        if (primary && hover) Draw.roundedRect(x, y, x + buttonW, y + BUTTON_H, 3, 0x30FFFFFF);
        // Fitted so a long label stays inside the button.
        Draw.fitted(CleanFont.get(), text, x + 2, y + 4, buttonW - 4,
                primary ? Draw.ACCENT_INK : Draw.TEXT, false, true);
    }

    /** Where the skip link sits - left of the primary button. */
    private int skipX() { return px + PANEL_W - 12 - buttonW - 12 - CleanFont.get().a(I18n.t("wizard.skip")); }

    private void drawSkip(String text, int mouseX, int mouseY, int by) {
        boolean hover = overSkip(mouseX, mouseY, by);
        CleanFont.get().a(text, skipX(), by + 4, hover ? Draw.TEXT : Draw.TEXT_MUTED, false);
    }

    private boolean overSkip(int mouseX, int mouseY, int by) {
        // The hit area extends 2 units past the text on each side.
        return Draw.inside(mouseX, mouseY, skipX() - 2, by,
                CleanFont.get().a(I18n.t("wizard.skip")) + 4, BUTTON_H);
    }

    @Override
    protected void a(int realMouseX, int realMouseY, int button) throws IOException {
        if (button != 0) return;
        int mouseX = (int) (realMouseX / scale);
        int mouseY = (int) (realMouseY / scale);
        // Must equal the button row computed when drawing.
        int by = py + panelH - BUTTON_H - 10;

        // The primary button is tested first. On the final step it starts the tour; everywhere
        // else it advances.
        if (Draw.inside(mouseX, mouseY, px + PANEL_W - 12 - buttonW, by, buttonW, BUTTON_H)) {
            if (step == DONE) startTour(); else next();
            return;
        }
        // Must match where the finish button is drawn: one button width plus 6 left of the primary
        // button.
        if (step == DONE && Draw.inside(mouseX, mouseY, px + PANEL_W - 12 - buttonW * 2 - 6, by, buttonW, BUTTON_H)) {
            finish();
            return;
        }
        // Mirrors the condition under which "Previous" is drawn.
        if (step > 0 && step < DONE && !linkOnly
                && Draw.inside(mouseX, mouseY, px + 12, by, buttonW, BUTTON_H)) {
            step--;
            return;
        }
        if (step < DONE && !linkOnly && overSkip(mouseX, mouseY, by)) { finish(); return; }

        int top = py + 50;
        if (step == 0) {
            for (int i = 0; i < LANGUAGES.length; i++) {
                int[] r = languageRect(i, top);
                if (Draw.inside(mouseX, mouseY, r[0], r[1], r[2], 20)) {
                    config().language = LANGUAGES[i];
                    game.applyLanguage();
                }
            }
        } else if (step == 1) {
            Accent[] accents = presets();
            for (int i = 0; i < accents.length; i++) {
                int[] b = accentBox(i, top);
                if (Draw.inside(mouseX, mouseY, b[0], b[1], b[2], b[3])) game.setAccent(accents[i]);
            }
        } else if (step == 4) {
            int[] b = linkBox(top);
            if (Draw.inside(mouseX, mouseY, b[0], b[1], b[2], b[3])) {
                Links.openLinkPage();
                opened = true;
            }
        } else if (step == 2) {
            Theme[] themes = Theme.values();
            for (int i = 0; i < themes.length; i++) {
                int[] b = themeBox(i, top);
                if (Draw.inside(mouseX, mouseY, b[0], b[1], b[2], b[3])) {
                    config().applyTheme(themes[i]);
                    game.tabChanged();
                }
            }
        }
    }

    /**
     * Leads to the next step, or out of the wizard. The link step shown on its
     * own closes at once.
     */
    private void next() {
        // Checked first, so the lone link step closes instead of moving on to the final step.
        if (linkOnly) finish();
        else if (step < DONE) step++;
        else finish();
    }

    /**
     * The final step's second door: mark the wizard done, then open the
     * settings screen with its tour.
     */
    private void startTour() {
        config().wizardDone = true;
        SettingsScreen settings = new SettingsScreen(game);
        settings.startTutorial();
        j.a(settings);
    }

    private void finish() {
        config().wizardDone = true;
        j.a((axu) null);
    }

    @Override
    protected void a(char typedChar, int keyCode) throws IOException {
        // Key code 28 goes through next(). On the final step it therefore finishes, while a click
        // on the primary button starts the tour.
        if (keyCode == 1) finish();
        else if (keyCode == 28) next();
    }

    @Override
    public boolean d() { return false; }

    @Override
    public void m() {
        // Closing by any route marks the wizard done.
        config().wizardDone = true;
        // The link step counts as seen once the wizard has reached it.
        if (linkOnly || step >= DONE - 1) config().linkStepSeen = true;
        game.saveConfig();
    }

    /** Jumps to a step. */
    void showStep(int s) { step = s; }
}
