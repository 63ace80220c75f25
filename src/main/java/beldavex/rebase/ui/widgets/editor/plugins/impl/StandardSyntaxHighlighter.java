/*
 * Turns one line of text into coloured spans chosen by language name: xml/html and markdown have
 * their own scanners, and every other name is looked up in a table of per-language settings and
 * run through one generic scanner. Each call sees only its own line, so no state carries between
 * lines, and multi-line block comments are guessed from how a line starts. Spans are appended left
 * to right. The generic scanner may add token spans inside a key span it added first, so spans can
 * overlap there.
 */
package beldavex.rebase.ui.widgets.editor.plugins.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import beldavex.rebase.ui.widgets.editor.plugins.SyntaxHighlighter;

/**
 * Line-by-line highlighting for the languages the file editor detects: java, kotlin, javascript, typescript,
 * python, shell, batch, json, yaml, toml, ini, properties, css, xml, html and markdown. Block comments are
 * recognised within a line and on continuation lines that start with '*'.
 */
public class StandardSyntaxHighlighter implements SyntaxHighlighter {
    /**
     * One shared palette; the markup and markdown scanners reuse these meanings loosely, giving
     * entities NUMBER and links TAG.
     */
    public static final int KEYWORD = 0xFF569CD6, STRING = 0xFFCE9178, NUMBER = 0xFFB5CEA8, COMMENT = 0xFF6A9955,
            KEY = 0xFF9CDCFE, TAG = 0xFF4EC9B0, ANNOTATION = 0xFFDCDCAA;

    /** quotes: string delimiters; keyColon: a name before ':' is a key; keyEquals: text before '=' is a key. */
    private record Lang(List<String> lineComments, boolean blockComments, String quotes, Set<String> keywords,
            boolean keyColon, boolean keyEquals, boolean ignoreCase) {
    }

    /**
     * Keyword sets are matched exactly against whole words. For a language with ignoreCase the
     * word is lowercased first, so a set used that way must hold lowercase entries only.
     */
    private static final Set<String> JAVA = Set.of("abstract", "assert", "boolean", "break", "byte", "case", "catch",
            "char", "class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "final",
            "finally", "float", "for", "if", "implements", "import", "instanceof", "int", "interface", "long", "new",
            "package", "private", "protected", "public", "return", "short", "static", "super", "switch", "this",
            "throw", "throws", "try", "void", "volatile", "while", "var", "record", "yield", "true", "false", "null");
    private static final Set<String> KOTLIN = Set.of("fun", "val", "var", "class", "object", "interface", "if",
            "else", "when", "for", "while", "do", "return", "import", "package", "private", "public", "internal",
            "protected", "override", "open", "data", "sealed", "companion", "is", "as", "in", "null", "true", "false",
            "this", "super", "try", "catch", "finally", "throw", "lateinit", "suspend", "enum", "typealias");
    private static final Set<String> JS = Set.of("function", "var", "let", "const", "if", "else", "for", "while",
            "do", "return", "class", "extends", "new", "this", "super", "import", "export", "from", "default", "async",
            "await", "try", "catch", "finally", "throw", "switch", "case", "break", "continue", "typeof", "instanceof",
            "in", "of", "null", "undefined", "true", "false", "interface", "type", "enum", "implements", "public",
            "private", "protected", "readonly", "as", "string", "number", "boolean", "any", "void");
    private static final Set<String> PYTHON = Set.of("def", "class", "if", "elif", "else", "for", "while", "return",
            "import", "from", "as", "try", "except", "finally", "raise", "with", "lambda", "yield", "pass", "break",
            "continue", "and", "or", "not", "in", "is", "None", "True", "False", "global", "async", "await");
    private static final Set<String> SHELL = Set.of("if", "then", "else", "elif", "fi", "for", "while", "do", "done",
            "case", "esac", "function", "return", "in", "export", "local", "echo", "exit", "cd", "set", "source");
    private static final Set<String> BATCH = Set.of("echo", "set", "if", "else", "goto", "call", "exit", "for", "in",
            "do", "not", "exist", "defined", "errorlevel", "setlocal", "endlocal", "pause", "cd", "start", "off");
    /**
     * Data formats use these as their keywords, so a bare yes, on or null value is coloured
     * KEYWORD.
     */
    private static final Set<String> LITERALS = Set.of("true", "false", "null", "yes", "no", "on", "off");

    /**
     * javascript and typescript share this one instance; the backtick counts as a quote, so
     * template strings are coloured as strings, but only up to the end of the line.
     */
    private static final Lang C_LIKE_JS = new Lang(List.of("//"), true, "\"'`", JS, false, false, false);
    /**
     * Map.ofEntries rejects duplicate keys when the class loads. properties has no quote
     * characters, which makes the key step fall back to ':'; the batch prefix "rem " keeps its
     * space so that a word such as "remark" does not start a comment.
     */
    private static final Map<String, Lang> LANGS = Map.ofEntries(
            Map.entry("java", new Lang(List.of("//"), true, "\"'", JAVA, false, false, false)),
            Map.entry("kotlin", new Lang(List.of("//"), true, "\"'", KOTLIN, false, false, false)),
            Map.entry("javascript", C_LIKE_JS), Map.entry("typescript", C_LIKE_JS),
            Map.entry("css", new Lang(List.of(), true, "\"'", Set.of(), true, false, false)),
            Map.entry("json", new Lang(List.of(), false, "\"", LITERALS, true, false, false)),
            Map.entry("yaml", new Lang(List.of("#"), false, "\"'", LITERALS, true, false, false)),
            Map.entry("toml", new Lang(List.of("#"), false, "\"'", LITERALS, false, true, false)),
            Map.entry("ini", new Lang(List.of(";", "#"), false, "\"", LITERALS, false, true, false)),
            Map.entry("properties", new Lang(List.of("#", "!"), false, "", Set.of(), false, true, false)),
            Map.entry("python", new Lang(List.of("#"), false, "\"'", PYTHON, false, false, false)),
            Map.entry("shell", new Lang(List.of("#"), false, "\"'", SHELL, false, false, false)),
            Map.entry("batch", new Lang(List.of("rem ", "::", "@rem "), false, "\"", BATCH, false, false, true)));

    @Override
    public List<ColorSpan> highlight(String line, int lineIndex, String language) {
        // A fresh list on each call; an unknown language returns it empty.
        List<ColorSpan> out = new ArrayList<>();
        // Switching on a null String throws NullPointerException, so a language name is required.
        switch (language) {
            case "xml", "html" -> markup(line, out);
            case "markdown" -> markdown(line, out);
            default -> {
                Lang lang = LANGS.get(language);
                if (lang != null)
                    code(line, lang, out);
            }
        }
        return out;
    }

    private static void code(String line, Lang lang, List<ColorSpan> out) {
        int n = line.length();
        String trimmed = line.trim();
        if (lang.blockComments && (trimmed.startsWith("*") || trimmed.startsWith("/*") && !trimmed.contains("*/"))) {
            out.add(new ColorSpan(0, n, COMMENT));
            return;
        }
        if (lang.keyEquals) {
            // Section headers such as "[server]" are coloured whole as TAG.
            if (trimmed.startsWith("[")) {
                out.add(new ColorSpan(0, n, TAG));
                return;
            }
            // The key runs up to the first '='; e.g. "a.b = c" gets KEY over "a.b ".
            int eq = line.indexOf('=');
            // Only a language with no quote characters (properties in the table) falls back to ':'
            // as the separator, since "key: value" is also a property line.
            if (eq < 0 && lang.quotes.isEmpty())
                eq = line.indexOf(':');
            // eq > 0 leaves a line that starts with '=' without a key, and a commented line, even
            // an indented one, gets none either.
            if (eq > 0 && !startsComment(trimmed, 0, lang))
                out.add(new ColorSpan(0, eq, KEY));
        }
        // The lowercased copy is used for comment prefixes and keyword lookup, so in batch "REM"
        // and "Echo" match; character classes and span offsets still come from the line itself.
        String lower = lang.ignoreCase ? line.toLowerCase(Locale.ROOT) : line;
        int i = 0;
        while (i < n) {
            char c = line.charAt(i);
            // A comment prefix counts only at the start or after a non-alphanumeric character, so
            // in batch "lorem ipsum" is not a comment while "x rem y" is.
            if (startsComment(lower, i, lang) && (i == 0 || !Character.isLetterOrDigit(line.charAt(i - 1)))) {
                out.add(new ColorSpan(i, n, COMMENT));
                return;
            }
            if (lang.blockComments && line.startsWith("/*", i)) {
                int end = line.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                out.add(new ColorSpan(i, end, COMMENT));
                i = end;
            } else if (lang.quotes.indexOf(c) >= 0) {
                int end = i + 1;
                // A backslash skips the next character. For `"ab\` (n = 4) end goes 1, 2, 3 and
                // then jumps to 5, and Math.min brings end + 1 back to 4. An unterminated string
                // runs to the end of the line.
                while (end < n && line.charAt(end) != c)
                    end += line.charAt(end) == '\\' ? 2 : 1;
                end = Math.min(n, end + 1);
                // In key-colon languages a string followed by optional spaces and ':' is a key,
                // e.g. `"name" : 1` in json.
                out.add(new ColorSpan(i, end, lang.keyColon && nextIs(line, end, ':') ? KEY : STRING));
                i = end;
            } else if (Character.isDigit(c)) {
                int end = i;
                // A number takes in the letters, digits and dots that follow, so 0x1F, 1.5 and 10L
                // are each one span, but "1e-3" stops at the '-'.
                while (end < n && (Character.isLetterOrDigit(line.charAt(end)) || line.charAt(end) == '.'))
                    end++;
                out.add(new ColorSpan(i, end, NUMBER));
                i = end;
            } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '$' || c == '%') {
                int end = i + 1;
                // '-' joins a word only in key-colon languages (css, json, yaml), so "font-size"
                // is one key there.
                while (end < n && (Character.isLetterOrDigit(line.charAt(end)) || line.charAt(end) == '_'
                        || line.charAt(end) == '-' && lang.keyColon))
                    end++;
                // A batch variable includes its closing percent: for "%PATH%" the loop takes
                // "%PATH" and this step adds the final '%'.
                if (c == '%' && end < n && line.charAt(end) == '%')
                    end++;
                String word = lower.substring(i, end);
                // The first match wins: '@' makes an annotation; '$' or '%' makes a variable
                // coloured as KEY; then a word before ':' in key-colon languages; then the keyword
                // set. Anything else gets 0, meaning no span.
                int color = c == '@' ? ANNOTATION : c == '$' || c == '%' ? KEY
                        : lang.keyColon && nextIs(line, end, ':') ? KEY
                        : lang.keywords.contains(word) ? KEYWORD : 0;
                // A lone '%' (end == i + 1) gets no span, while "%1" does.
                if (color != 0 && end > i + (c == '%' ? 1 : 0))
                    out.add(new ColorSpan(i, end, color));
                // Skipping the whole word, coloured or not, stops keywords from matching inside
                // longer identifiers such as "format".
                i = end;
            } else {
                i++;
            }
        }
    }

    /**
     * True when any of the language's line-comment prefixes starts at the given offset.
     */
    private static boolean startsComment(String text, int from, Lang lang) {
        for (String p : lang.lineComments)
            if (text.startsWith(p, from))
                return true;
        return false;
    }

    /**
     * Only spaces are skipped before the character, not tabs.
     */
    private static boolean nextIs(String line, int from, char ch) {
        while (from < line.length() && line.charAt(from) == ' ')
            from++;
        return from < line.length() && line.charAt(from) == ch;
    }

    /** XML and HTML: tags, attribute names, attribute values, comments and entities. */
    private static void markup(String line, List<ColorSpan> out) {
        int n = line.length();
        int i = 0;
        // inTag lives for this line only, so attributes on a line after one that opened a tag are
        // not recognised.
        boolean inTag = false;
        while (i < n) {
            char c = line.charAt(i);
            // The comment test comes before the '<' test so that "<!--" is not read as a tag name.
            if (line.startsWith("<!--", i)) {
                int end = line.indexOf("-->", i);
                end = end < 0 ? n : end + 3;
                out.add(new ColorSpan(i, end, COMMENT));
                i = end;
            } else if (c == '<') {
                int end = i + 1;
                // The tag name accepts "/?!:-_.", so "</a", "<?xml" and "<!DOCTYPE" each become
                // one TAG span.
                while (end < n && (Character.isLetterOrDigit(line.charAt(end)) || "/?!:-_.".indexOf(line.charAt(end)) >= 0))
                    end++;
                out.add(new ColorSpan(i, end, TAG));
                inTag = true;
                i = end;
            } else if (inTag && (c == '>' || line.startsWith("/>", i))) {
                // '>' closes with one character and "/>" with two.
                int end = c == '>' ? i + 1 : i + 2;
                out.add(new ColorSpan(i, end, TAG));
                inTag = false;
                i = end;
            } else if (inTag && (c == '"' || c == '\'')) {
                // A quoted attribute value ends at the same quote character or runs to the end of
                // the line.
                int end = line.indexOf(c, i + 1);
                end = end < 0 ? n : end + 1;
                out.add(new ColorSpan(i, end, STRING));
                i = end;
            } else if (inTag && Character.isLetter(c)) {
                int end = i;
                while (end < n && (Character.isLetterOrDigit(line.charAt(end)) || ":-_".indexOf(line.charAt(end)) >= 0))
                    end++;
                out.add(new ColorSpan(i, end, KEY));
                i = end;
            } else if (c == '&' && line.indexOf(';', i) > i) {
                int end = line.indexOf(';', i) + 1;
                out.add(new ColorSpan(i, end, NUMBER));
                i = end;
            } else {
                i++;
            }
        }
    }

    /** Markdown: headings, fences, quotes, list markers, inline code and links. */
    private static void markdown(String line, List<ColorSpan> out) {
        int n = line.length();
        String t = line.stripLeading();
        // The width of the leading whitespace, used to place the list marker span.
        int indent = n - t.length();
        // Headings and fence lines are coloured whole; the lines between fences are not tracked
        // and get the inline rules.
        if (t.startsWith("#") || t.startsWith("```")) {
            out.add(new ColorSpan(0, n, t.startsWith("#") ? KEYWORD : STRING));
            return;
        }
        if (t.startsWith(">")) {
            out.add(new ColorSpan(0, n, COMMENT));
            return;
        }
        // A list marker is '-', '*', '+' or digits ending in '.' or ')', followed by whitespace.
        // For "  12. item", indent is 2 and t.indexOf(' ') is 3, giving a span from 2 to 5 over
        // "12.".
        if (t.matches("([-*+]|\\d+[.)])\\s.*"))
            out.add(new ColorSpan(indent, indent + t.indexOf(' '), KEYWORD));
        for (int i = 0; i < n; i++) {
            char c = line.charAt(i);
            int end = c == '`' ? line.indexOf('`', i + 1) : c == '[' ? line.indexOf(')', i) : -1;
            if (c == '[' && (end < 0 || !line.substring(i, end).contains("](")))
                end = -1;
            if (end > i) {
                // The span includes the closing character, and setting i to end lets the loop's
                // i++ resume right after it; with no closing character end is -1 and nothing is
                // added.
                out.add(new ColorSpan(i, end + 1, c == '`' ? STRING : TAG));
                i = end;
            }
        }
    }
}
