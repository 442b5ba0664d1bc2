package fr.elnonia.game.gui;

import fr.elnonia.core.i18n.I18n;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.lwjgl.input.Keyboard;

import unnamed.afh;
import unnamed.avn;
import unnamed.avp;
import unnamed.axu;
import unnamed.zw;
import unnamed.zx;

/**
 * One row of a config screen — a name plus its control, so a screen just lists rows rather than
 * re-drawing anything.
 *
 * <p>A widget owns its geometry (set by the screen before drawing) and its interaction: {@link
 * #click} for a press, {@link #drag} while held, {@link #key} when a keyboard-capture row is
 * listening. All drawing goes through {@link Draw} so every row renders alike.
 */
public abstract class Widget {
    public static final int HEIGHT = 20;
    /** Width of the right-hand side (control, or a one-line status) — the rest of the row is label. */
    static final int CONTROL_W = 92;

    final String label;
    public int x, y, w;

    /** Optional right-hand button label; a dynamic button falls back to its constructor label. */
    Supplier<String> buttonLabel;

    Widget(String label) {
        this.label = label;
    }

    /** Set the text of a single-button row (action) from a {@link Supplier}. */
    public Widget withButton(Supplier<String> text) {
        this.buttonLabel = text;
        return this;
    }

    /** The row's leading icon — the item a setting refers to (null = no icon). */
    zx icon;
    /** Pixel size of the leading icon — the 16px item rendered at 0.75x. */
    static final int ICON_W = 15;

    /** Show an item as the row's leading icon (an item or a block); null removes it. */
    public Widget icon(zw item) {
        icon = item == null ? null : new zx(item);
        return this;
    }

    public Widget icon(afh block) {
        icon = block == null ? null : new zx(block);
        return this;
    }

    /** Variant carrying a specific item stack. */
    public Widget icon(zx stack) {
        icon = stack;
        return this;
    }

    /**
     * Master switch for the per-widget leading icons. Off by default. Gating at this one point
     * covers every widget icon without threading the flag through each control.
     */
    public static boolean icons = false;
    /** Tooltip text hovered during the current frame, for the screen to draw. */
    public static String hoverTip;
    /** Width of the expander arrow column at the right end of the label. */
    static final int EXPANDER_W = 14;

    /** Pixel width the icon occupies this frame — its ICON_W, or 0 when there's no icon or icons
     *  are switched off. Used to know how far the icon pushes the label. */
    int iconW() {
        // An icon set while icons are switched off takes no width, so the label doesn't shift.
        return (icon != null && icons) ? ICON_W : 0;
    }

    public String label() {
        return label;
    }

    /** Height matches the label's wrapped line count, never shorter than one {@link #HEIGHT}, so
     *  empty rows keep the rhythm. */
    public int height() {
        // Each wrapped line is 10px plus 6px padding. Three lines give 36px; one line gives 16 and
        // is raised to 20.
        return Math.max(HEIGHT, labelLines().size() * 10 + 6);
    }

    /** How many pixels wide the label is allowed to be for THIS widget — the row minus the
     *  control column, a small gap, the expander column, and the icon. */
    int labelWidth() {
        // Example: w = 300 on a group with an icon gives 300 - 92 - 6 - 14 - 15 = 173px. The 40px
        // floor keeps very narrow rows from wrapping every word.
        return Math.max(40, w - CONTROL_W - 6 - (expandable() ? EXPANDER_W : 0) - iconW());
    }

    // ---- sub-settings: a group row with nested children ----------------------------------------

    /** Open groups, keyed by each group's open id (its key, else its label). Static so a group keeps
     *  its open/closed state across widget instances. */
    private static final Set<String> OPEN = new HashSet<>();

    /** The rows nested under this group — drawn in place when open. Empty = not a group. */
    private List<Widget> children = Collections.emptyList();
    /** How deep this row is nested; children sit one level below their group. */
    public int depth;

    /** Make this a group row that holds {@code kids}; clicking the label area opens/closes it. */
    public Widget with(Widget... kids) {
        // Children take this row's depth + 1 at the moment of the call. Changing this row's depth
        // afterwards leaves the children's depth as it was.
        this.children = Arrays.asList(kids);
        for (Widget k : kids) k.depth = depth + 1;
        return this;
    }

    public List<Widget> children() {
        return children;
    }

    public boolean expandable() {
        return !children.isEmpty();
    }

    /** Pin this group's open/closed identity to a stable key. Without it the group is tracked by its
     *  label, so two groups that share a label would open and close together. */
    public Widget key(String key) {
        this.openKey = key;
        return this;
    }

    private String openKey;
    /** Optional tooltip, shown through an info badge after the label. */
    public String tip;

    private String openId() {
        return openKey != null ? openKey : label;
    }

    public boolean expanded() {
        return OPEN.contains(openId());
    }

    public void setExpanded(boolean open) {
        if (open) OPEN.add(openId());
        else OPEN.remove(openId());
    }

    /** True over the label area left of the control column — a click there toggles the group;
     *  anywhere else on the row goes to the control. */
    public boolean overExpander(int mouseX, int mouseY) {
        // The hit area is the whole label column, icon included, up to 2px before the control, in
        // both wrapped and single-line rows.
        return expandable()
                && Draw.inside(mouseX, mouseY, x, y, w - CONTROL_W - 2, height());
    }

    /** The open/closed arrow at the right end of the label column, lit on hover or when open. */
    private void drawExpander(int mouseX, int mouseY) {
        boolean hover = overExpander(mouseX, mouseY);
        if (hover) Draw.roundedRect(x - 4, y + 1, x + w - CONTROL_W - 2, y + height() - 1, 3, Draw.SURFACE_HOVER);
        int color = hover || expanded() ? Draw.ACCENT : Draw.TEXT_MUTED;
        // The arrow is 7px wide, starting 3px into the expander column. ay centres its 7px height
        // on the row.
        int ax = x + w - CONTROL_W - EXPANDER_W + 3;
        int ay = y + height() / 2 - 3;
        // Four 1px steps per side form the chevron: right-pointing steps go outward then back,
        // down-pointing ones meet in the middle.
        for (int i = 0; i < 4; i++) {
            if (expanded()) {
                // Pointing down.
                avp.a(ax + i, ay + 1 + i, ax + i + 1, ay + 2 + i, color);
                avp.a(ax + 6 - i, ay + 1 + i, ax + 7 - i, ay + 2 + i, color);
            } else {
                // Pointing right.
                avp.a(ax + 1 + i, ay + i, ax + 2 + i, ay + 1 + i, color);
                avp.a(ax + 1 + i, ay + 6 - i, ax + 2 + i, ay + 7 - i, color);
            }
        }
    }

    /** Wrap the label through the same shared width policy every row uses. */
    List<String> labelLines() {
        avn font = CleanFont.get();
        // Before the font is ready or the screen has set a width, the label stays on one unwrapped
        // line; a null label becomes "".
        if (font == null || w <= 0 || label == null) return Collections.singletonList(label == null ? "" : label);
        return font.c(label, labelWidth());
    }

    /** True for section header rows. */
    public boolean isHeader() {
        return false;
    }

    /** True for note rows. */
    public boolean isNote() {
        return false;
    }

    /**
     * Draw the row: the expander arrow for a group, the optional icon, the label wrapped to the label
     * column, an info badge after the first line when the row carries a tooltip, then the control.
     */
    public void draw(avn font, int mouseX, int mouseY) {
        if (expandable()) drawExpander(mouseX, mouseY);
        List<String> lines = labelLines();
        // Centres the label block vertically; the +1 nudges it down a pixel.
        int ty = y + (height() - lines.size() * 10) / 2 + 1;
        if (icon != null && icons) {
            // Leading icon at 0.75x (12px), vertically centred on the row.
            Draw.item(icon, x, y + (height() - 12) / 2f, 0.75f);
        }
        int firstY = ty;
        for (String line : lines) {
            Draw.text(font, line, x + iconW(), ty, Draw.TEXT, Draw.menuShadow);
            ty += 10;
        }
        if (tip != null && !lines.isEmpty()) {
            // The badge follows the label's FIRST line, however many lines the label wrapped to.
            int bx = x + iconW() + font.a(lines.get(0)) + 4;
            // The hover box is 13x12, slightly larger than the badge, drawn 1px above the first
            // line.
            boolean over = Draw.inside(mouseX, mouseY, bx - 2, firstY - 2, 13, 12);
            Draw.infoBadge(font, bx, firstY - 1, over);
            // hoverTip is only ever set here and in note; nothing in this class clears it between
            // frames.
            if (over) hoverTip = tip;
        }
        // The control is centred in tall rows. For a 36px row it sits at y + 8 + 3.
        drawControl(font, mouseX, mouseY, x + w - CONTROL_W, y + (height() - HEIGHT) / 2 + 3);
    }

    /** The row's right-hand control, drawn at (cx, cy). */
    abstract void drawControl(avn font, int mouseX, int mouseY, int cx, int cy);

    /**
     * A press landed on this row. Returns true when the row consumed it — by activating the control,
     * or by starting a drag or an edit.
     */
    public boolean click(int mouseX, int mouseY) {
        return false;
    }

    /** While a button is held, every widget is offered the drag — ones that care about it track. */
    public void drag(int mouseX, int mouseY) {
    }

    /** The button was released. */
    public void release() {
    }

    /** True while this widget is tracking a held drag. */
    public boolean dragging() {
        return false;
    }

    /** A typed character; by default only the key code is passed on to {@link #key}. */
    public boolean typed(char character, int keyCode) {
        // Only the key code goes to key, so rows that use the character override this.
        return key(keyCode);
    }

    public boolean key(int lwjglKey) {
        return false;
    }

    /** True when the press is over this row's control. */
    boolean overControl(int mouseX, int mouseY) {
        return Draw.inside(mouseX, mouseY, x + w - CONTROL_W, y + (height() - HEIGHT) / 2 + 3,
                CONTROL_W, HEIGHT - 6);
    }

    // ---- factories -----------------------------------------------------------------------------

    /** An on/off switch — a 24x10 sliding track, knob left/right by state. */
    public static Widget toggle(String label, BooleanSupplier get, Consumer<Boolean> set) {
        return new Widget(label) {
            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
                boolean on = get.getAsBoolean();
                int sx = cx + CONTROL_W - 24;
                Draw.roundedRect(sx, cy + 2, sx + 24, cy + 12, 1, on ? Draw.ACCENT : Draw.TRACK);
                int knob = on ? sx + 15 : sx + 1;
                Draw.roundedRect(knob, cy + 3, knob + 8, cy + 11, 1, on ? 0xFFFFFFFF : 0xFFB8B8C0);
            }

            @Override
            public boolean click(int mx, int my) {
                // Only a small margin around the track hits, not the whole control column.
                int sx = x + w - 24;
                int sy = y + (height() - HEIGHT) / 2 + 3;
                // The hit box is the 24px track plus 1px each side, 12px tall, so clicks on the
                // empty left of the control column fall through.
                if (!Draw.inside(mx, my, sx - 1, sy + 1, 26, HEIGHT - 8)) return false;
                set.accept(!get.getAsBoolean());
                return true;
            }

        };
    }

    /** An integer drag-slider with a live "value+unit" readout. */
    public static Widget slider(String label, int min, int max, String unit,
            IntSupplier get, IntConsumer set) {
        return new Widget(label) {
            private boolean dragging;

            @Override
            public boolean dragging() {
                return dragging;
            }

            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
                String value = get.getAsInt() + unit;
                int trackW = 62;
                int trackRight = cx + CONTROL_W;
                // The fill and thumb follow the current value's fraction of the range, e.g. 25 in
                // 0..100 sits at 62 * 0.25 ≈ 16px.
                float t = (float) (get.getAsInt() - min) / (max - min);
                Draw.roundedRect(cx, cy + 6, cx + trackW, cy + 9, 1, Draw.TRACK);
                Draw.roundedRect(cx, cy + 6, cx + Math.round(trackW * t), cy + 9, 1, Draw.ACCENT);
                int knob = cx + Math.round(trackW * t) - 3;
                boolean hot = dragging || overControl(mx, my);
                // The thumb brightens to white on hover/drag.
                Draw.roundedRect(knob - 1, cy + 4, knob + 7, cy + 12, 4, hot ? 0xFFFFFFFF : Draw.TEXT);
                Draw.text(font, value, trackRight - font.a(value), cy + 3,
                        Draw.TEXT_MUTED, Draw.menuShadow);
            }

            @Override
            public boolean click(int mx, int my) {
                if (!overControl(mx, my)) return false;
                dragging = true;
                // Applying the drag at once lets a single click set the value where the player
                // pressed.
                drag(mx, my);
                return true;
            }

            @Override
            public void drag(int mx, int my) {
                if (!dragging) return;
                int cx = x + w - CONTROL_W;
                // The drag maps the 62px track linearly and clamps outside it. With min 0, max 100
                // and the mouse at cx + 31: t = 0.5, value 50.
                float t = Math.max(0f, Math.min(1f, (mx - cx) / 62f));
                set.accept(min + Math.round(t * (max - min)));
            }

            @Override
            public void release() {
                dragging = false;
            }

        };
    }

    /** Pick one of {@code values}. Up to three short names draw as side-by-side pills; otherwise a
     *  value readout with arrows — a click on the left side steps back, elsewhere steps forward. */
    public static <T> Widget choice(String label, T[] values, Supplier<T> get, Consumer<T> set,
            Function<T, String> name) {
        return new Widget(label) {
            /** Gap between pills. */
            private static final int GAP = 2;

            private int index() {
                int i = 0;
                while (i < values.length && !values[i].equals(get.get())) i++;
                // When the current value is not in the array, the row shows and steps from the
                // first value instead of failing.
                return i < values.length ? i : 0;
            }

            /** Pills need three or fewer values, each name fitting its segment at 0.8 scale. */
            private boolean pills(avn font) {
                if (values.length > 3 || font == null) return false;
                int seg = segW();
                for (T v : values)
                    if (font.a(name.apply(v)) * 0.8f > seg - 4) return false;
                return true;
            }

            private int segW() {
                // With 3 values: (92 - 2*2) / 3 = 29px per pill.
                return (CONTROL_W - (values.length - 1) * GAP) / values.length;
            }

            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
                int at = index();
                if (pills(font)) {
                    int seg = segW();
                    for (int i = 0; i < values.length; i++) {
                        int sx = cx + i * (seg + GAP);
                        boolean on = (i == at);
                        boolean hover = Draw.inside(mx, my, sx, cy, seg, 14);
                        int fill = on ? Draw.ACCENT : (hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
                        Draw.roundedRect(sx, cy, sx + seg, cy + 14, 3, fill);
                        Draw.fitted(font, name.apply(values[i]), sx + 2, cy + 3, seg - 4,
                                on ? Draw.ACCENT_INK : Draw.TEXT_MUTED, false, true);
                    }
                    return;
                }
                boolean hover = overControl(mx, my);
                Draw.roundedRect(cx, cy, cx + CONTROL_W, cy + 14, 3, hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
                // ‹ / › arrows — the left one lights when the click would step back.
                boolean leftHover = hover && mx < cx + 14;
                Draw.text(font, "‹", cx + 4, cy + 3, leftHover ? Draw.ACCENT : Draw.TEXT_MUTED,
                        Draw.menuShadow);
                Draw.text(font, "›", cx + CONTROL_W - 8, cy + 3,
                        hover && !leftHover ? Draw.ACCENT : Draw.TEXT_MUTED, Draw.menuShadow);
                // Up to 12 values get a row of dots under the name, the current one lit.
                boolean dots = values.length <= 12;
                // The name is fitted to 68px, between the arrows; it sits a pixel higher when dots
                // follow.
                Draw.fitted(font, name.apply(values[at]), cx + 12, cy + (dots ? 2 : 3), 68,
                        Draw.TEXT, false, true);
                if (dots) {
                    int total = values.length * 3 - 1;
                    // The dots are 2px wide with 1px gaps: 12 values need 12*3 - 1 = 35px,
                    // starting at cx + (92 - 35) / 2 = cx + 28.
                    int dx = cx + (CONTROL_W - total) / 2;
                    for (int i = 0; i < values.length; i++)
                        avp.a(dx + i * 3, cy + 11, dx + i * 3 + 2, cy + 12,
                                i == at ? Draw.ACCENT : Draw.TRACK);
                }
            }

            @Override
            public boolean click(int mx, int my) {
                if (!overControl(mx, my)) return false;
                int cx = x + w - CONTROL_W;
                // The click has no font argument, so it asks for the font here. The pill test must
                // come out the same way as in drawing, or the click would read the layout the
                // player doesn't see. With no font, both fall back to arrow mode.
                avn font = CleanFont.get();
                // Pills: the click lands ON its segment, so the pixel x picks the value directly.
                if (pills(font)) {
                    int seg = segW();
                    // The gap pixels after a pill count toward that pill. With 3 values each
                    // segment is (92 - 2*2) / 3 = 29, so an offset of 30 gives 30 / 31 = 0 and an
                    // offset of 31 gives 1. The clamp keeps clicks past the last segment on the
                    // last value.
                    int i = Math.min(values.length - 1, Math.max(0, (mx - cx) / (seg + GAP)));
                    set.accept(values[i]);
                    return true;
                }
                // Left side of the arrows steps back, right side (and anywhere else) steps forward.
                int step = (mx < cx + 14) ? values.length - 1 : 1;
                // Adding length - 1 instead of subtracting 1 keeps the modulo non-negative, so
                // stepping back from the first value wraps to the last. With 5 values at index 0,
                // (0 + 4) % 5 = 4.
                set.accept(values[(index() + step) % values.length]);
                return true;
            }
        };
    }

    /** A keybind row: click the button to arm it, then the next key press (Escape cancels) sticks. */
    public static Widget keyPicker(String label, IntSupplier get, IntConsumer set) {
        return new Widget(label) {
            private boolean waiting;

            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
                button(font, waiting ? I18n.t("ui.press_key") : keyName(get.getAsInt()),
                        cx, cy, overControl(mx, my), waiting);
            }

            @Override
            public boolean click(int mx, int my) {
                // A click outside the control disarms the picker and returns false, so an armed
                // row never keeps capturing after the player clicks elsewhere.
                waiting = overControl(mx, my);
                return waiting;
            }

            @Override
            public boolean key(int lwjglKey) {
                if (!waiting) return false;
                waiting = false;
                // Escape ends the wait without touching the binding. It is still consumed, so the
                // screen doesn't also react to it.
                if (lwjglKey != Keyboard.KEY_ESCAPE) set.accept(lwjglKey);
                return true;
            }

        };
    }

    /** An action button — one click fires the callback. */
    public static Widget action(String label, String buttonText, Runnable run) {
        return new Widget(label) {
            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
                button(font, buttonLabel != null ? buttonLabel.get() : buttonText,
                        cx, cy, overControl(mx, my), false);
            }

            @Override
            public boolean click(int mx, int my) {
                if (!overControl(mx, my)) return false;
                run.run();
                return true;
            }
        };
    }

    /**
     * A secret row: the control shows {@code savedMasked} (or {@code hint} when that is empty). Click
     * it and it turns into an empty input that shows only bullets; Enter saves the trimmed entry,
     * Escape or a click elsewhere drops it. The entry is never drawn in clear.
     */
    public static Widget secretField(String label, Supplier<String> savedMasked, String hint,
                                     Consumer<String> save) {
        return new Widget(label) {
            private boolean editing;
            private final StringBuilder buffer = new StringBuilder();

            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
                boolean hover = overControl(mx, my);
                Draw.roundedRect(cx, cy, cx + CONTROL_W, cy + 14, 3,
                        editing ? Draw.SURFACE_HOVER : (hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED));
                if (editing)
                    Draw.roundedRect(cx, cy + 13, cx + CONTROL_W, cy + 14, 0, Draw.ACCENT);
                String text;
                int color = Draw.TEXT;
                if (editing) {
                    StringBuilder dots = new StringBuilder();
                    // At most 14 bullets are drawn whatever the length, so the bullet count shows
                    // length only up to 14.
                    for (int i = 0; i < Math.min(buffer.length(), 14); i++) dots.append('•');
                    text = dots + "_";
                } else {
                    String saved = savedMasked.get();
                    // savedMasked must not return null; an empty string selects the dimmed hint.
                    if (saved.isEmpty()) { text = hint; color = Draw.TEXT_MUTED; }
                    else text = saved;
                }
                Draw.text(font, text, cx + 5, cy + 3, color, Draw.menuShadow);
            }

            // A click on the control starts a fresh entry; a click anywhere else ends editing unsaved.
            @Override
            public boolean click(int mx, int my) {
                // Every click clears the buffer, even a click on the control while already
                // editing. Partial entry is never kept across clicks.
                editing = overControl(mx, my);
                buffer.setLength(0);
                return editing;
            }

            @Override
            public boolean typed(char character, int keyCode) {
                if (!editing) return false;
                if (keyCode == Keyboard.KEY_ESCAPE) {
                    editing = false; // cancel the entry — saved value untouched
                } else if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
                    editing = false;
                    save.accept(buffer.toString().trim());
                } else if (keyCode == Keyboard.KEY_BACK) {
                    if (buffer.length() > 0) buffer.setLength(buffer.length() - 1);
                } else if (keyCode == Keyboard.KEY_V && axu.q()) {
                    // Ctrl+V pastes the clipboard.
                    String clip = axu.o();
                    if (clip != null) buffer.append(clip.trim());
                } else {
                    // Only typed characters are held to the 128 limit; control characters and DEL
                    // are dropped.
                    if (character >= 32 && character != 127 && buffer.length() < 128)
                        buffer.append(character);
                }
                return true; // absorb everything while editing
            }
        };
    }

    /**
     * An editable text row: the control SHOWS the value, click to edit in place, Enter commits.
     * Unlike {@link #secretField} the value is displayed in clear. Control characters and the
     * section sign are kept out at entry; the result is handed to {@code save}, whose return value
     * says whether it was accepted (a refusal keeps the field open with a red underline).
     */
    public static Widget textField(String label, Supplier<String> value, int maxLength,
                                   Predicate<String> save) {
        return new Widget(label) {
            private boolean editing;
            private boolean refused;
            private final StringBuilder buffer = new StringBuilder();

            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
                boolean hover = overControl(mx, my);
                Draw.roundedRect(cx, cy, cx + CONTROL_W, cy + 14, 3,
                        editing ? Draw.SURFACE_HOVER : (hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED));
                if (editing)
                    Draw.roundedRect(cx, cy + 13, cx + CONTROL_W, cy + 14, 0,
                            refused ? 0xFFFF5555 : Draw.ACCENT);
                // The cursor shows in alternate half-second windows: millis / 500 flips parity
                // every 500 ms.
                String text = editing ? buffer + (System.currentTimeMillis() / 500L % 2L == 0L ? "_" : "")
                        : value.get();
                // Keep the END visible while typing — the tail is what the player is writing.
                while (text.length() > 0 && font.a(text) > CONTROL_W - 10) text = text.substring(1);
                Draw.text(font, text, cx + 5, cy + 3, Draw.TEXT, Draw.menuShadow);
            }

            @Override
            public boolean click(int mx, int my) {
                boolean on = overControl(mx, my);
                // Clicking away while editing tries to commit, where the secret row would discard.
                // A refused value keeps the field open and the click still goes elsewhere.
                if (editing && !on) commit();
                if (on && !editing) {
                    editing = true;
                    refused = false;
                    buffer.setLength(0);
                    buffer.append(value.get());
                }
                return on; // clicking INTO the field takes the click
            }

            private void commit() {
                if (save.test(buffer.toString())) {
                    editing = false;
                    refused = false;
                } else refused = true; // reject and stay in edit mode
            }

            @Override
            public boolean typed(char character, int keyCode) {
                if (!editing) return false;
                // Any key clears the red underline, so a refusal only shows until the next
                // keystroke.
                refused = false;
                // Escape leaves without saving. The buffer keeps the text, but the next click-in
                // reloads it from value.
                if (keyCode == Keyboard.KEY_ESCAPE) editing = false;
                else if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) commit();
                else if (keyCode == Keyboard.KEY_BACK) {
                    if (buffer.length() > 0) buffer.setLength(buffer.length() - 1);
                } else if (keyCode == Keyboard.KEY_V && axu.q()) {
                    String clip = axu.o();
                    if (clip != null) buffer.append(clip.replaceAll("[\\p{Cntrl}§]", "").trim());
                } else if (character >= 32 && character != 127 && character != '§') {
                    // Printable characters, minus the section sign that starts formatting codes.
                    buffer.append(character);
                }
                // The cap applies after every key, including a paste. Anything past maxLength is
                // cut from the end, so a long paste keeps only its head.
                if (buffer.length() > maxLength) buffer.setLength(maxLength);
                return true;
            }

            /** Arms the field without a click — typing goes to it like a click-edit. */
            @Override
            public void focus() {
                editing = true;
                buffer.setLength(0);
                buffer.append(value.get());
            }
        };
    }

    /** Arms this row for keyboard entry — only the editable {@link #textField} reacts. */
    public void focus() {
    }

    /** Two buttons splitting the control column — for paired actions, so both share a single row. */
    public static Widget twoButtons(String label, Supplier<String> first, Runnable runFirst,
            String second, Runnable runSecond) {
        return new Widget(label) {
            private static final int GAP = 3;

            private int split() {
                // Splitting the column at 53px leaves 92 - 53 - 3 = 36px for the fixed second
                // label.
                return 53;
            }

            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
                int firstW = split();
                small(font, first.get(), cx, cy, firstW, Draw.inside(mx, my, cx, cy, firstW, 14));
                small(font, second, cx + firstW + GAP, cy, CONTROL_W - firstW - GAP,
                        Draw.inside(mx, my, cx + firstW + GAP, cy, CONTROL_W - firstW - GAP, 14));
            }

            private void small(avn font, String text, int bx, int by,
                               int bw, boolean hover) {
                Draw.roundedRect(bx, by, bx + bw, by + 14, 3, hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
                // Text is centred in each half. The first label is read every frame, so it can
                // change live.
                Draw.text(font, text, bx + (bw - font.a(text)) / 2, by + 3,
                        Draw.TEXT, Draw.menuShadow);
            }

            @Override
            public boolean click(int mx, int my) {
                if (!overControl(mx, my)) return false;
                int cx = x + w - CONTROL_W;
                // The gap between the buttons, [cx+53, cx+56), is a dead zone. The click is
                // consumed but runs neither action.
                if (mx < cx + split()) runFirst.run();
                else if (mx >= cx + split() + GAP) runSecond.run();
                return true;
            }
        };
    }

    /** A full-width live status line with no control column. */
    public static Widget status(Supplier<String> text) {
        return new Widget("") {
            @Override
            public void draw(avn font, int mouseX, int mouseY) {
                // Only the text is drawn, at full width, with no label, icon or badge.
                Draw.text(font, text.get(), x, y + 6, Draw.TEXT, Draw.menuShadow);
            }

            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
            }
        };
    }

    /** A quiet group header: no control, just its dimmed label. */
    public static Widget header(String text) {
        return new Widget(text) {
            @Override
            public void draw(avn font, int mouseX, int mouseY) {
                // Drawn 4px left of the row so headers stand out from the rows under them.
                Draw.text(font, label, x - 4, y + 9, Draw.TEXT_MUTED, Draw.menuShadow);
            }

            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
            }

            @Override
            public int height() {
                // Fixed at 20px, since the header label is never wrapped.
                return 20;
            }

            @Override
            public boolean isHeader() {
                return true;
            }
        };
    }

    /** A row of colour swatches (RGB ints), with the active one ringed — click to choose. The dots
     *  are sized to the control column and spaced between-not-after, so exactly N colours fill it
     *  with no dangling gap at the right. */
    public static Widget swatches(String label, int[] colors, IntSupplier selected, IntConsumer pick) {
        return new Widget(label) {
            /** Swatch edge length, capped so a small palette doesn't bloat. */
            private int size() {
                // Each edge is capped at 9px; otherwise it fills the column. With 8 colours: (92 -
                // 7*2) / 8 = 9, and the total width is 8*9 + 14 = 86.
                return Math.min(9, (CONTROL_W - (colors.length - 1) * 2) / colors.length);
            }

            /** Left edge of swatch {@code i}, right-aligned so the group hugs the column edge. */
            private int swatchX(int cx, int i) {
                int total = colors.length * size() + (colors.length - 1) * 2;
                // The group is right-aligned: with 8 colours it starts at cx + 92 - 86 = cx + 6.
                return cx + CONTROL_W - total + i * (size() + 2);
            }

            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
                int s = size();
                int top = cy + (14 - s) / 2;
                for (int i = 0; i < colors.length; i++) {
                    int sx = swatchX(cx, i);
                    boolean hover = Draw.inside(mx, my, sx, top, s, s);
                    // selected is an index into colors, not a colour value.
                    if (i == selected.getAsInt()) Draw.roundedRect(sx - 1, top - 1, sx + s + 1, top + s + 1, 2, 0xFFFFFFFF);
                    else if (hover) Draw.roundedRect(sx - 1, top - 1, sx + s + 1, top + s + 1, 2, Draw.TEXT_MUTED);
                    // Forcing alpha to FF lets callers pass plain 0xRRGGBB values.
                    Draw.roundedRect(sx, top, sx + s, top + s, 2, 0xFF000000 | colors[i]);
                }
            }

            @Override
            public boolean click(int mx, int my) {
                if (!overControl(mx, my)) return false;
                int cx = x + w - CONTROL_W;
                for (int i = 0; i < colors.length; i++) {
                    int sx = swatchX(cx, i);
                    // The hit area is 1px wider each side, matching the hover ring. A click
                    // between swatches still returns true below, so it never falls through to
                    // another row.
                    if (mx >= sx - 1 && mx < sx + size() + 1) { pick.accept(i); return true; }
                }
                return true;
            }
        };
    }

    /**
     * Toggle + reorder: a switch to include/exclude the entry, plus up/down arrows to move it in the
     * list. {@code get} may be null for an entry that can't be excluded (just the arrows).
     */
    public static Widget ordered(String label, BooleanSupplier get, Consumer<Boolean> set, Runnable up, Runnable down) {
        return new Widget(label) {
            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
                // Layout from the right edge: up, down, then the switch.
                int ax = cx + CONTROL_W - 30; // up-arrow left edge
                arrow(font, "^", ax, cy, mx, my);
                arrow(font, "v", ax + 16, cy, mx, my);
                if (get == null) return;

                boolean on = get.getAsBoolean();
                int sx = ax - 30;
                Draw.roundedRect(sx, cy + 2, sx + 24, cy + 12, 1, on ? Draw.ACCENT : Draw.TRACK);
                int knob = on ? sx + 15 : sx + 1;
                Draw.roundedRect(knob, cy + 3, knob + 8, cy + 11, 1, on ? 0xFFFFFFFF : 0xFFB8B8C0);
            }

            private void arrow(avn font, String glyph, int x, int y, int mx, int my) {
                boolean hover = Draw.inside(mx, my, x, y, 14, 14);
                Draw.roundedRect(x, y, x + 14, y + 14, 2, hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
                Draw.text(font, glyph, x + (14 - font.a(glyph)) / 2, y + 3, Draw.TEXT, Draw.menuShadow);
            }

            @Override
            public boolean click(int mx, int my) {
                if (!overControl(mx, my)) return false;
                // This resolves to x + w - 30, the same up-arrow edge as in drawing. The down
                // arrow sits 16px right and the switch 30px left of it.
                int ax = x + w - CONTROL_W + CONTROL_W - 30;
                if (Draw.inside(mx, my, ax, y + 3, 14, 14)) up.run();
                else if (Draw.inside(mx, my, ax + 16, y + 3, 14, 14)) down.run();
                else if (get != null && Draw.inside(mx, my, ax - 30, y + 3, 26, 14)) set.accept(!get.getAsBoolean());
                return true;
            }

        };
    }

    /** A pure-text nav row: the label wraps onto however many lines it needs and the whole row is
     *  the hit area, with a chevron at the right end. */
    public static Widget link(String text, Runnable run) {
        return new Widget(text) {
            @Override
            int labelWidth() {
                // Only 10px is held back for the chevron, as a link has no control column.
                return Math.max(40, w - 10);
            }

            @Override
            public void draw(avn font, int mouseX, int mouseY) {
                boolean hover = Draw.inside(mouseX, mouseY, x - 2, y, w, height());
                if (hover) Draw.roundedRect(x - 3, y + 1, x + w, y + height() - 1, 3, Draw.SURFACE_HOVER);
                int ty = y + (height() - labelLines().size() * 10) / 2 + 1;
                for (String line : labelLines()) {
                    Draw.text(font, line, x, ty, Draw.TEXT, Draw.menuShadow);
                    ty += 10;
                }
                // The section-sign code brightens the chevron on hover. It sits 7px from the right
                // edge, inside the 10px that labelWidth leaves free.
                Draw.text(font, hover ? "§f›" : "§8›", x + w - 7, y + (height() - 8) / 2, Draw.TEXT,
                        Draw.menuShadow);
            }

            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
            }

            @Override
            public boolean click(int mx, int my) {
                if (!Draw.inside(mx, my, x - 2, y, w, height())) return false;
                run.run();
                return true;
            }
        };
    }

    /** A one-line note row: an info badge and the first line of the text. A longer note is cut with
     *  an ellipsis and shows in full as the hover tooltip. */
    public static Widget note(String text) {
        return new Widget(text) {
            @Override
            int labelWidth() {
                return Math.max(40, w - 13);
            }

            @Override
            public int height() {
                // The height is fixed at 14px however far the text wraps; the extra lines only
                // show in the tooltip.
                return HEIGHT - 6;
            }

            @Override
            public boolean isNote() {
                return true;
            }

            @Override
            public void draw(avn font, int mouseX, int mouseY) {
                boolean hover = Draw.inside(mouseX, mouseY, x - 2, y, w, height());
                List<String> lines = labelLines();
                boolean folded = lines.size() > 1;
                Draw.infoBadge(font, x, y + 2, hover && folded);
                String first = lines.isEmpty() ? "" : lines.get(0);
                if (folded) {
                    // The first line is shortened a character at a time until it plus the ellipsis
                    // fits, stopping at one character.
                    while (first.length() > 1 && font.a(first + "…") > labelWidth())
                        first = first.substring(0, first.length() - 1);
                    first = first.trim() + "…";
                    if (hover) hoverTip = label;
                }
                Draw.text(font, first, x + 13, y + 3,
                        hover && folded ? Draw.TEXT : Draw.TEXT_MUTED, Draw.menuShadow);
            }

            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
            }

        };
    }

    /** A free-flowing paragraph: wraps across as many full-width lines as it needs and draws no
     *  control column at all. */
    public static Widget paragraph(String text) {
        return new Widget(text) {
            @Override
            int labelWidth() {
                // The full row width wraps the text, since no control column is drawn.
                return Math.max(40, w);
            }

            @Override
            public int height() {
                return Math.max(HEIGHT, labelLines().size() * 10 + 6);
            }

            @Override
            public void draw(avn font, int mouseX, int mouseY) {
                // Lines start 6px down, matching the 6px padding in height().
                int ty = y + 6;
                for (String line : labelLines()) {
                    Draw.text(font, line, x, ty, Draw.TEXT_MUTED, Draw.menuShadow);
                    ty += 10;
                }
            }

            @Override
            void drawControl(avn font, int mx, int my, int cx, int cy) {
            }
        };
    }

    // ---- shared button -------------------------------------------------------------------------

    /** The shared small rounded button — neutral card, filled when {@code active}, lifting on hover. */
    public static void button(avn font, String text, int cx, int cy,
            boolean hover, boolean active) {
        Draw.roundedRect(cx, cy, cx + CONTROL_W, cy + 14, 3,
                active ? Draw.ACCENT : (hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED));
        int color = active ? Draw.ACCENT_INK : Draw.TEXT;
        // The text is fitted to the button's inner width.
        Draw.fitted(font, text, cx + 3, cy + 3, CONTROL_W - 6, color, false, true);
    }

    /** A friendly label for a bound key (modifiers translated, the rest title-cased). */
    public static String keyName(int lwjglKey) {
        String name = Keyboard.getKeyName(lwjglKey);
        // A null name maps to the "none" text rather than a blank button.
        if (name == null) return I18n.t("ui.none");
        switch (name) {
            case "RSHIFT": case "LSHIFT": case "RCONTROL": case "LCONTROL":
            case "RMENU":  case "LMENU":
                // Shift, control and menu keys on either side get translated names under "key." +
                // the raw name.
                return I18n.t("key." + name);
            default:
                // Single-character names are kept as they are; longer ones are title-cased, e.g.
                // "SPACE" becomes "Space".
                return name.length() == 1 ? name : name.charAt(0) + name.substring(1).toLowerCase();
        }
    }
}
