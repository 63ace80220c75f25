// Stand-in for BeldaVex's ReScreen framework (not published): renders simple markdown (headings, rules, lists,
// quotes, code, emphasis and links as text) wrapped to its width; scrolls when taller than its height, and
// without a height it grows to fit its text.
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

public class MarkdownWidget extends AnimatedWidget {
    private static final int LINE = 11;
    private static final Map<String, List<Line>> CACHE = new ConcurrentHashMap<>();
    private String text;
    private final boolean autoHeight;
    private int scroll;
    boolean plain;

    /** kind: 0 text, 1 heading, 2 rule, 3 quote or code. */
    private record Line(String text, int indent, int kind) {
    }

    public MarkdownWidget(String markdown, int x, int y, int width, int height) {
        super(x, y, width, height, "");
        this.autoHeight = height <= 0;
        setText(markdown);
    }

    public static void clearCaches() {
        CACHE.clear();
    }

    public void setText(String markdown) {
        this.text = markdown == null ? "" : markdown;
        scroll = 0;
        fit();
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        fit();
    }

    private void fit() {
        if (autoHeight) setHeight(lines().size() * LINE + 4);
    }

    private List<Line> lines() {
        int w = Math.max(40, width - 4);
        if (CACHE.size() > 500) CACHE.clear();
        return CACHE.computeIfAbsent(w + (plain ? "p" : "m") + "\0" + text, k -> parse(text, w, plain));
    }

    private static List<Line> parse(String text, int w, boolean plain) {
        List<Line> out = new ArrayList<>();
        boolean code = false;
        for (String raw : text.replace("\r", "").split("\n", -1)) {
            String s = raw.stripTrailing();
            int indent = 0, kind = 0;
            if (!plain) {
                String t = s.strip();
                if (t.startsWith("```")) {
                    code = !code;
                    continue;
                }
                if (code) kind = 3;
                else if (t.matches("(-{3,}|\\*{3,}|_{3,})")) {
                    out.add(new Line("", 0, 2));
                    continue;
                } else if (t.matches("#{1,6} .*")) {
                    s = t.replaceFirst("#+ ", "");
                    kind = 1;
                } else if (t.matches("[-*+] .*")) {
                    s = "\u2022 " + t.substring(2);
                    indent = 6;
                } else if (t.startsWith(">")) {
                    s = t.replaceFirst(">\\s?", "");
                    indent = 6;
                    kind = 3;
                }
                if (!code) s = s.replaceAll("!?\\[([^]]*)]\\([^)]*\\)", "$1").replaceAll("(\\*\\*|__|`)", "")
                        .replaceAll("<[^>]+>", "");
            }
            wrap(out, s, indent, kind, w);
        }
        return out;
    }

    private static void wrap(List<Line> out, String s, int indent, int kind, int w) {
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ", -1)) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && TextRenderer.tr.getWidth(next) > w - indent) {
                out.add(new Line(line.toString(), indent, kind));
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        out.add(new Line(line.toString(), indent, kind));
    }

    @Override
    protected void drawBackground(IDrawContext ctx) {
    }

    @Override
    protected void drawBorder(IDrawContext ctx) {
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        List<Line> lines = lines();
        scroll = Math.max(0, Math.min(scroll, lines.size() * LINE + 4 - height));
        ctx.enableScissor(x, y, x + width, y + height);
        int ly = y + 2 - scroll;
        for (Line l : lines) {
            if (ly + LINE > y && ly < y + height) {
                if (l.kind == 2) {
                    ctx.fill(x, ly + 5, x + width, ly + 6, ThemeManager.getColor(ThemeColor.innerBorder));
                } else {
                    int color = ThemeManager.getColor(l.kind == 1 ? ThemeColor.textHover : l.kind == 3 ? ThemeColor.textDark : ThemeColor.text);
                    ctx.drawText(l.text, x + 2 + l.indent, ly + 1, color, Config.shadow);
                    if (l.kind == 1) ctx.fill(x + 2, ly + 10, x + 2 + TextRenderer.tr.getWidth(l.text), ly + 11, color);
                }
            }
            ly += LINE;
        }
        ctx.disableScissor();
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        if (autoHeight || !visible || !isMouseOver(mouseX, mouseY) || lines().size() * LINE + 4 <= height) return false;
        scroll = Math.max(0, Math.min(lines().size() * LINE + 4 - height, scroll - (int) (amount * LINE)));
        return true;
    }
}
