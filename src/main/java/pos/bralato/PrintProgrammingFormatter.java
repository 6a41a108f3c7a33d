/*
 * Expands the printer programming commands embedded in text as dollar-delimited tokens, using only
 * static methods and no shared state. The main loop copies plain text and unknown tokens to the
 * output and keeps two running values: the current column count, set by style tokens, and the
 * width already written on the current line, which enter or intro tokens reset. A guarda token
 * starts capturing text into a separate buffer. The next centrar, width or repeat token then
 * centers, aligns or repeats that text. Widths given as "-" or a negative number fill what is left
 * of the line, after subtracting what the rest of the line will still print, estimated by
 * futureConsumption.
 */
package pos.bralato;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traductor puro de la programacion de impresora.
 *
 * Los textos llevan comandos propios entre dolares:
 * $letrap$, $letrag$, $centrar$, $guarda$TEXTO$#$c#...$ etc. Esta clase ejecuta
 * estilo (columnas), centrado, repeticion/ancho y guardado; los tokens que no
 * reconoce se conservan tal cual entre dolares.
 */
public final class PrintProgrammingFormatter {
    /**
     * Column counts for each style and for its wide variant, used by the overloads that take no
     * explicit counts.
     */
    private static final int DEFAULT_LETRAG_COLUMNS = 32;
    private static final int DEFAULT_LETRAGW_COLUMNS = 16;
    private static final int DEFAULT_LETRAP_COLUMNS = 42;
    private static final int DEFAULT_LETRAPW_COLUMNS = 21;

    /**
     * Optional u, h and w flags must appear in that order, and only group 4 (w) changes the
     * result. For example "$LetraGW$" selects letrag wide, which gives 16 columns.
     */
    private static final Pattern STYLE_PATTERN = Pattern.compile("\\$(letra[pg])(u)?(h)?(w)?\\$", Pattern.CASE_INSENSITIVE);
    /**
     * An empty pair "$$" is not a token and stays as text. Because the closing dollar is consumed,
     * "$a$b$" yields the token "a" followed by the plain text "b$".
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\$([^$]+)\\$");
    /**
     * These patterns are tested with matches(), so the prefix must begin the token exactly: c#
     * aligns right, i# aligns left, centra# centers and r# repeats.
     */
    private static final Pattern RIGHT_WIDTH_PATTERN = Pattern.compile("c#(.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern LEFT_WIDTH_PATTERN = Pattern.compile("i#(.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CENTER_WIDTH_PATTERN = Pattern.compile("centra#(.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern REPEAT_PATTERN = Pattern.compile("r#(.+)", Pattern.CASE_INSENSITIVE);

    private PrintProgrammingFormatter() {
    }

    /**
     * Only the first style token found anywhere in the input decides the result. With no style
     * token, fallbackColumns is returned exactly as given, without the at-least-1 clamp that the
     * formatter applies.
     */
    public static int resolveColumns(String input, int fallbackColumns) {
        return resolveColumns(
                input,
                fallbackColumns,
                DEFAULT_LETRAP_COLUMNS,
                DEFAULT_LETRAG_COLUMNS,
                DEFAULT_LETRAPW_COLUMNS,
                DEFAULT_LETRAGW_COLUMNS);
    }

    public static int resolveColumns(String input,
                                     int fallbackColumns,
                                     int letrapColumns,
                                     int letragColumns,
                                     int letrapwColumns,
                                     int letragwColumns) {
        String source = input;
        Matcher matcher = STYLE_PATTERN.matcher(source);
        // fallbackColumns is passed as the current value, so a non-positive configured count falls
        // back to it. For example "$letrap$" gives 42 with the defaults.
        if (matcher.find()) {
            return columnsForStyle(
                    matcher.group(1),
                    matcher.group(4) != null,
                    fallbackColumns,
                    letrapColumns,
                    letragColumns,
                    letrapwColumns,
                    letragwColumns);
        }
        return fallbackColumns;
    }

    public static String applyProgrammingCommands(String input, int fallbackColumns) {
        return applyProgrammingCommands(
                input,
                fallbackColumns,
                DEFAULT_LETRAP_COLUMNS,
                DEFAULT_LETRAG_COLUMNS,
                DEFAULT_LETRAPW_COLUMNS,
                DEFAULT_LETRAGW_COLUMNS);
    }

    public static String applyProgrammingCommands(String input,
                                                  int fallbackColumns,
                                                  int letrapColumns,
                                                  int letragColumns,
                                                  int letrapwColumns,
                                                  int letragwColumns) {
        String source = input;
        StringBuilder output = new StringBuilder();
        StringBuilder saved = new StringBuilder();
        // One-element arrays act as mutable holders for the column count, the current line width
        // and the saving flag. The column count starts clamped to at least 1.
        int[] columns = new int[] {Math.max(1, fallbackColumns)};
        int[] outputWidth = new int[] {0};
        boolean[] saving = new boolean[] {false};

        Matcher matcher = TOKEN_PATTERN.matcher(source);
        int previousEnd = 0;
        while (matcher.find()) {
            String before = source.substring(previousEnd, matcher.start());
            // Text captured while saving is not counted toward the line width until the command
            // that closes the capture renders it.
            if (saving[0]) {
                appendText(saved, before);
            } else {
                appendText(output, before);
                outputWidth[0] += before.length();
            }

            String token = matcher.group(1);
            if (isSaveToken(token)) {
                // The guarda token itself is never emitted, and a second guarda discards any text
                // already captured.
                saved.setLength(0);
                saving[0] = true;
            } else if (isStyleToken(token)) {
                // The style token stays in the text so the printer still receives it. It adds
                // nothing to the tracked width and goes into the capture buffer when saving is
                // active.
                columns[0] = columnsForStyle(
                        token,
                        columns[0],
                        letrapColumns,
                        letragColumns,
                        letrapwColumns,
                        letragwColumns);
                appendDollarToken(saving[0] ? saved : output, token);
            } else if (saving[0] && isCenterToken(token)) {
                String piece = center(saved.toString(), columns[0]);
                output.append(piece);
                outputWidth[0] += piece.length();
                saved.setLength(0);
                saving[0] = false;
            } else if (saving[0] && isWidthToken(token)) {
                // The text after this token is passed in so the fill width can leave room for the
                // rest of the line. For example "$guarda$TOTAL$c#-$12.50" at 32 columns gives
                // 32-0-5=27, so TOTAL is right-aligned in 27 characters and the line totals 32.
                int width = resolveWidth(token, columns[0], outputWidth[0], source.substring(matcher.end()));
                String piece = renderWithWidth(saved.toString(), token, width);
                output.append(piece);
                outputWidth[0] += piece.length();
                saved.setLength(0);
                saving[0] = false;
            } else if (saving[0] && isRepeatToken(token)) {
                // For example "$guarda$-$r#0$" at 42 columns prints 42 dashes, because a zero
                // count means the full column count.
                int count = resolveRepeatCount(token, columns[0], outputWidth[0], source.substring(matcher.end()));
                String piece = repeat(saved.toString(), count);
                output.append(piece);
                outputWidth[0] += piece.length();
                saved.setLength(0);
                saving[0] = false;
            } else {
                appendDollarToken(saving[0] ? saved : output, token);
                // A line break resets the tracked width only outside a capture. Inside one, it
                // simply becomes part of the captured text.
                if (!saving[0] && ("enter".equalsIgnoreCase(token.trim()) || "intro".equalsIgnoreCase(token.trim()))) {
                    outputWidth[0] = 0;
                }
            }

            previousEnd = matcher.end();
        }

        String rest = source.substring(previousEnd);
        if (saving[0]) {
            appendText(saved, rest);
        } else {
            appendText(output, rest);
        }
        // A capture that is never closed is flushed as raw text at the end, still without its
        // guarda token.
        if (saving[0] && saved.length() > 0) {
            output.append(saved);
        }
        return output.toString();
    }

    private static boolean isWidthToken(String token) {
        // The token is not trimmed here, unlike in the guarda and centrar checks, so a leading
        // space stops it from matching.
        return RIGHT_WIDTH_PATTERN.matcher(safe(token)).matches()
                || LEFT_WIDTH_PATTERN.matcher(safe(token)).matches()
                || CENTER_WIDTH_PATTERN.matcher(safe(token)).matches();
    }

    private static boolean isSaveToken(String token) {
        return "guarda".equalsIgnoreCase(safe(token).trim());
    }

    private static boolean isCenterToken(String token) {
        return "centrar".equalsIgnoreCase(safe(token).trim());
    }

    private static boolean isRepeatToken(String token) {
        return REPEAT_PATTERN.matcher(safe(token)).matches();
    }

    private static boolean isStyleToken(String token) {
        // The token is wrapped in dollars so STYLE_PATTERN can be reused for a whole-token match.
        return STYLE_PATTERN.matcher("$" + safe(token) + "$").matches();
    }

    private static int columnsForStyle(String token, int currentColumns) {
        return columnsForStyle(
                token,
                currentColumns,
                DEFAULT_LETRAP_COLUMNS,
                DEFAULT_LETRAG_COLUMNS,
                DEFAULT_LETRAPW_COLUMNS,
                DEFAULT_LETRAGW_COLUMNS);
    }

    private static int columnsForStyle(String token,
                                       int currentColumns,
                                       int letrapColumns,
                                       int letragColumns,
                                       int letrapwColumns,
                                       int letragwColumns) {
        // A token that is not a style keeps the current column count unchanged.
        Matcher matcher = STYLE_PATTERN.matcher("$" + safe(token) + "$");
        if (!matcher.matches()) {
            return currentColumns;
        }
        return columnsForStyle(
                matcher.group(1),
                matcher.group(4) != null,
                currentColumns,
                letrapColumns,
                letragColumns,
                letrapwColumns,
                letragwColumns);
    }

    private static int columnsForStyle(String style,
                                       boolean wide,
                                       int currentColumns,
                                       int letrapColumns,
                                       int letragColumns,
                                       int letrapwColumns,
                                       int letragwColumns) {
        // A configured count of zero or less falls back to the current count. An unrecognized
        // style returns the current count, clamped to at least 1.
        if ("letrag".equalsIgnoreCase(style)) {
            return positiveColumns(wide ? letragwColumns : letragColumns, currentColumns);
        }
        if ("letrap".equalsIgnoreCase(style)) {
            return positiveColumns(wide ? letrapwColumns : letrapColumns, currentColumns);
        }
        return positiveColumns(currentColumns, 1);
    }

    private static String renderWithWidth(String content, String token, int width) {
        if (RIGHT_WIDTH_PATTERN.matcher(safe(token)).matches()) {
            return right(content, width);
        }
        if (LEFT_WIDTH_PATTERN.matcher(safe(token)).matches()) {
            return left(content, width);
        }
        // centra# is the only remaining width form, so it is handled by the default case.
        return center(content, width);
    }

    /**
     * The value after the first '#' decides the width. "-", any negative number and any
     * non-numeric value (parseInt returns the negative MIN_VALUE sentinel) fill the line, with a
     * negative number shrinking the fill. For example "c#-3" at 32 columns, with 10 already
     * written and 5 still to come, gives 32-10-5-3=14. Zero means the full column count, and a
     * positive value is used as is.
     */
    private static int resolveWidth(String token, int columns, int currentWidth, String rest) {
        String value = commandValue(token);
        int numeric = parseInt(value, Integer.MIN_VALUE);
        if ("-".equals(value) || numeric < 0) {
            int offset = numeric == Integer.MIN_VALUE ? 0 : numeric;
            return Math.max(0, columns - currentWidth - futureConsumption(rest) + offset);
        }
        if (numeric == 0) {
            return columns;
        }
        return Math.max(0, numeric);
    }

    /**
     * Applies the same rules as resolveWidth, but the result is a repeat count instead of a width.
     */
    private static int resolveRepeatCount(String token, int columns, int currentWidth, String rest) {
        String value = commandValue(token);
        int numeric = parseInt(value, Integer.MIN_VALUE);
        if ("-".equals(value) || numeric < 0) {
            int offset = numeric == Integer.MIN_VALUE ? 0 : numeric;
            return Math.max(0, columns - currentWidth - futureConsumption(rest) + offset);
        }
        if (numeric == 0) {
            return columns;
        }
        return Math.max(0, numeric);
    }

    /**
     * Estimates how many characters the rest of the current line will print, stopping at the first
     * enter or intro. Captured text is not counted, and a width or repeat token counts only its
     * positive explicit value. Other tokens add nothing. For example "$guarda$X$c#8$ ok" gives
     * 8+3=11.
     */
    private static int futureConsumption(String rest) {
        String source = safe(rest);
        int total = 0;
        boolean saving = false;
        int previousEnd = 0;
        Matcher matcher = TOKEN_PATTERN.matcher(source);
        while (matcher.find()) {
            String before = source.substring(previousEnd, matcher.start());
            if (!saving) {
                total += before.length();
            }

            String token = matcher.group(1);
            String normalized = safe(token).trim().toLowerCase();
            // Un salto de linea termina el consumo de la linea actual.
            if ("enter".equals(normalized) || "intro".equals(normalized)) {
                return total;
            }
            if ("guarda".equals(normalized)) {
                saving = true;
            } else if (isWidthToken(token)) {
                int width = positiveCommandValue(token);
                if (width > 0) {
                    total += width;
                    saving = false;
                }
            } else if (isRepeatToken(token)) {
                int count = positiveCommandValue(token);
                if (count > 0) {
                    total += count;
                    saving = false;
                }
            }
            previousEnd = matcher.end();
        }
        String rest2 = source.substring(previousEnd);
        if (!saving) {
            total += rest2.length();
        }
        return total;
    }

    private static int positiveCommandValue(String token) {
        // Non-numeric and negative values both become 0, so fill and zero forms add nothing to the
        // estimate.
        return Math.max(0, parseInt(commandValue(token), 0));
    }

    private static String commandValue(String token) {
        // Splits only at the first '#', so "c#1#2" yields "1#2", which does not parse. A token
        // with no '#' yields an empty string.
        String[] parts = safe(token).split("#", 2);
        return parts.length > 1 ? parts[1].trim() : "";
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(safe(value).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * When the padding is odd, the extra space goes on the right. For example "ABC" at 10 columns
     * gives 3 spaces, ABC, then 4 spaces.
     */
    private static String center(String value, int columns) {
        String text = fit(value, columns);
        int total = Math.max(0, columns - text.length());
        int left = total / 2;
        int right = total - left;
        return spaces(left) + text + spaces(right);
    }

    private static String right(String value, int columns) {
        String text = fit(value, columns);
        return spaces(Math.max(0, columns - text.length())) + text;
    }

    private static String left(String value, int columns) {
        String text = fit(value, columns);
        return text + spaces(Math.max(0, columns - text.length()));
    }

    /**
     * Text longer than the width is cut to keep its start, so "ABCDEFG" at 4 columns gives "ABCD".
     * A width of zero or less gives an empty string.
     */
    private static String fit(String value, int columns) {
        if (columns <= 0) {
            return "";
        }
        if (value.length() <= columns) {
            return value;
        }
        return value.substring(0, columns);
    }

    private static String repeat(String value, int times) {
        // The capacity is clamped so a negative product never reaches the StringBuilder
        // constructor. A count of zero or less returns an empty string.
        StringBuilder output = new StringBuilder(Math.max(0, safe(value).length() * times));
        for (int i = 0; i < times; i++) {
            output.append(safe(value));
        }
        return output.toString();
    }

    private static String spaces(int count) {
        StringBuilder output = new StringBuilder(Math.max(0, count));
        for (int i = 0; i < count; i++) {
            output.append(' ');
        }
        return output.toString();
    }

    private static void appendText(StringBuilder output, String value) {
        if (value != null && !value.isEmpty()) {
            output.append(value);
        }
    }

    private static void appendDollarToken(StringBuilder output, String token) {
        output.append('$').append(safe(token)).append('$');
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns value if it is positive, otherwise fallback if it is positive, otherwise 1, so a
     * column count is never below 1.
     */
    private static int positiveColumns(int value, int fallback) {
        if (value > 0) {
            return value;
        }
        if (fallback > 0) {
            return fallback;
        }
        return 1;
    }
}
