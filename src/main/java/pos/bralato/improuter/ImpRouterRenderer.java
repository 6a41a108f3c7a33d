package pos.bralato.improuter;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import pos.bralato.PrintProgrammingFormatter;

final class ImpRouterRenderer {
    private static final String FULL_CUT_COMMAND = "\n\n\u001bi";
    private static final String PARTIAL_CUT_COMMAND = "\n\n\u001bm";
    private static final String EURO_CODEPAGE_COMMAND = "·27··116··19·";
    private static final Charset PRINTER_CHARSET = Charset.forName("ISO-8859-1");
    private static final java.util.regex.Pattern LINE_BREAK_TOKEN_PATTERN = java.util.regex.Pattern.compile(
            "(\\$(?:ENTER|INTRO)\\$|\\n)",
            java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern QR_TOKEN_PATTERN = java.util.regex.Pattern.compile(
            "\\$qr(?:-(\\d+))?(?:-(\\d+))?-([^$]+)\\$?",
            java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final String CLAIM_HEADER = "XXXRECLAMACION PLATOXXX";

    private ImpRouterRenderer() {
    }

    static String renderBlock(ImpRouterPrintBlock block) {
        return convertDollarFormat(renderBlockDollarFormat(block), block == null ? null : block.printer);
    }

    static String renderBlockDollarFormat(ImpRouterPrintBlock block) {
        if (block == null || block.lines.size() == 0) {
            return "";
        }
        ImpRouterCommandLine context = block.lines.get(0);
        for (ImpRouterCommandLine line : block.lines) {
            if (!line.separatorLine) {
                context = line;
                break;
            }
        }
        String printerName = block.printer == null ? "" : block.printer.name;
        StringBuilder result = new StringBuilder();
        result.append(renderTemplate(
                block.format.title,
                context,
                "",
                printerName,
                block.blockGuid));
        for (int lineIndex = 0; lineIndex < block.lines.size(); lineIndex++) {
            ImpRouterCommandLine line = block.lines.get(lineIndex);
            if (line.separatorLine && line.menuBlockId >= 0
                    && !separatesMenuDishes(block, lineIndex)) {
                continue;
            }
            String additives = renderAdditives(
                    block.format,
                    line,
                    printerName,
                    block.blockGuid);
            if (line.menuParentLine && lineIndex > 0) {
                result.append("$enter$");
            }
            if (line.claimLine) {
                result.append(CLAIM_HEADER).append("$enter$");
            }
            String bodyFormat = bodyTemplateForLine(block.format.body, line);
            result.append(renderTemplate(
                    bodyFormat,
                    line,
                    additives,
                    printerName,
                    block.blockGuid));
            if (!containsAdditivesToken(bodyFormat)) {
                result.append(additives);
            }
        }
        result.append(renderTemplate(
                block.format.footer,
                context,
                "",
                printerName,
                block.blockGuid));
        return result.toString();
    }

    // A menu separator is kept only when it sits between two content lines of the same menu block.
    private static boolean separatesMenuDishes(ImpRouterPrintBlock block, int separatorIndex) {
        if (separatorIndex == 0) {
            return false;
        }
        ImpRouterCommandLine separator = block.lines.get(separatorIndex);
        int menuBlockId = separator.menuBlockId;
        ImpRouterCommandLine previous = block.lines.get(separatorIndex - 1);
        if (previous.menuBlockId != menuBlockId
                || !previous.menuContentLine
                || previous.separatorLine) {
            return false;
        }
        for (int index = separatorIndex + 1; index < block.lines.size(); index++) {
            ImpRouterCommandLine next = block.lines.get(index);
            if (next.menuBlockId != menuBlockId) {
                return false;
            }
            if (!next.separatorLine) {
                return next.menuContentLine;
            }
        }
        return false;
    }

    private static String bodyTemplateForLine(String bodyFormat, ImpRouterCommandLine line) {
        String template = safe(bodyFormat);
        if (line == null || !line.separatorLine) {
            return template;
        }
        return template.replaceAll("(?i)\\$ANULACION\\$\\s*", "")
                .replaceAll("(?i)\\$ANULADO\\$\\s*", "")
                .replaceAll("(?i)\\$CANTIDAD\\$\\s*x\\s*", "")
                .replaceAll("(?i)\\s*x\\s*\\$CANTIDAD\\$", "")
                .replaceAll("(?i)\\$CANTIDAD\\$", "");
    }

    static String convertDollarFormat(String text) {
        return convertDollarFormat(text, null);
    }

    static String convertDollarFormat(String text, ImpRouterPrinter printer) {
        return convertDollarFormat(text, printer, null);
    }

    static String convertDollarFormat(
            String text,
            ImpRouterPrinter printer,
            ImpRouterCashDrawer drawers) {
        return applyPrinterTokens(applyProgrammingCommands(text, printer), drawers);
    }

    private static String renderAdditives(
            ImpRouterOrderFormat format,
            ImpRouterCommandLine line,
            String printerName,
            String blockGuid) {
        if (line.additives.size() == 0) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        out.append(renderTemplate(
                format.additivesTitle,
                line,
                "",
                printerName,
                blockGuid));
        for (int additiveIndex = 0; additiveIndex < line.additives.size(); additiveIndex++) {
            out.append(renderAdditiveTemplate(
                    format.additivesBody,
                    line,
                    line.additives.get(additiveIndex),
                    printerName,
                    blockGuid));
        }
        out.append(renderTemplate(
                format.additivesFooter,
                line,
                "",
                printerName,
                blockGuid));
        return out.toString();
    }

    private static String renderAdditiveTemplate(
            String template,
            ImpRouterCommandLine line,
            ImpRouterAdditive additive,
            String printerName,
            String blockGuid) {
        String rendered = renderTemplate(template, line, "", printerName, blockGuid);
        return rendered.replace("$ADITIVO$", safe(additive == null ? "" : additive.name))
                .replace("$aditivo$", safe(additive == null ? "" : additive.name))
                .replace("$CONSIN$", safe(additive == null ? "" : additive.conSin))
                .replace("$consin$", safe(additive == null ? "" : additive.conSin))
                .replace("$DOBLE$", safe(additive == null ? "" : additive.doubleText))
                .replace("$doble$", safe(additive == null ? "" : additive.doubleText));
    }

    private static boolean containsAdditivesToken(String format) {
        return safe(format).contains("$ADITIVOS$");
    }

    private static String renderTemplate(
            String template,
            ImpRouterCommandLine line,
            String additives,
            String printerName,
            String blockGuid) {
        String lineUuid = line.quantity < 0
                && !safe(line.reversesLineUuid).equals("")
                ? line.reversesLineUuid
                : line.lineUuid;
        return safe(template)
                .replace("$LINEA_UUID$", lineValue(line, lineUuid))
                .replace("$PADRE_UUID$", lineValue(line, line.parentLineUuid))
                .replace("$ENVIO_ID$", safe(blockGuid))
                .replace("$COMANDA$", lineValue(line, "COMANDA"))
                .replace("$ANULACION$", lineValue(line, annulmentText(line.quantity)))
                .replace("$anulacion$", lineValue(line, annulmentText(line.quantity)))
                .replace("$ANULADO$", lineValue(line, annulmentText(line.quantity)))
                .replace("$anulado$", lineValue(line, annulmentText(line.quantity)))
                .replace("$CANTIDAD$", lineValue(line, formatQuantity(line.quantity)))
                .replace("$ARTICULO$", safe(articleNameForPrint(line)))
                .replace("$ADITIVOS$", safe(additives))
                .replace("$MESA$", lineValue(line, line.tableLabel))
                .replace("$MESA_NUM$", lineValue(line, String.valueOf(line.tableNumber)))
                .replace("$TPV$", lineValue(line, line.tpvLabel))
                .replace("$NUMERO_PEDIDO$", lineValue(line, line.orderNumber))
                .replace("$FECHA$", lineValue(line, line.date))
                .replace("$HORA$", lineValue(line, line.time))
                .replace("$AGENTE$", lineValue(line, line.agentName))
                .replace("$agente$", lineValue(line, line.agentName))
                .replace("$AGENT$", lineValue(line, line.agentName))
                .replace("$agent$", lineValue(line, line.agentName))
                .replace("$CAMARERO$", lineValue(line, line.agentName))
                .replace("$camarero$", lineValue(line, line.agentName))
                .replace("$WAITER$", lineValue(line, line.agentName))
                .replace("$waiter$", lineValue(line, line.agentName))
                .replace("$AGENTE_ID$", lineValue(line, line.agentId))
                .replace("$agente_id$", lineValue(line, line.agentId))
                .replace("$AGENT_ID$", lineValue(line, line.agentId))
                .replace("$agent_id$", lineValue(line, line.agentId))
                .replace("$CAMARERO_ID$", lineValue(line, line.agentId))
                .replace("$camarero_id$", lineValue(line, line.agentId))
                .replace("$WAITER_ID$", lineValue(line, line.agentId))
                .replace("$waiter_id$", lineValue(line, line.agentId))
                .replace("$PLU$", lineValue(line, line.plu))
                .replace("$CATEGORY$", lineValue(line, line.category))
                .replace("$CATEGORIA$", lineValue(line, line.category))
                .replace("$IMPRESORA$", lineValue(line, printerName))
                .replace("$impresora$", lineValue(line, printerName))
                .replace("$PRINTER$", lineValue(line, printerName))
                .replace("$printer$", lineValue(line, printerName));
    }

    private static String lineValue(ImpRouterCommandLine line, String value) {
        if (line != null && line.separatorLine) {
            return "";
        }
        return safe(value);
    }

    private static String articleNameForPrint(ImpRouterCommandLine line) {
        if (line == null) {
            return "";
        }
        String name = safe(line.name);
        if (!line.claimLine) {
            return name;
        }
        return name.replaceFirst("(?i)^\\s*RECLAMA\\s+", "");
    }

    static String prepareLocalDocumentForPosPrinterDriver(String content) {
        return safe(content).replaceFirst("(?i)\\$cut\\$\\s*$",
                java.util.regex.Matcher.quoteReplacement("\r\n\r\n\r\n\r\n\r\n·27··105·\r\n"));
    }

    static String preparePosPrinterDriverText(String content, ImpRouterPrinter printer) {
        String text = applyProgrammingCommands(content, printer);
        text = text.replaceAll("(?i)\\$cutt\\$",
                java.util.regex.Matcher.quoteReplacement("$cutt$"));
        text = text.replaceAll("(?i)\\$cut\\$",
                java.util.regex.Matcher.quoteReplacement("$cut$"));
        text = text.replaceAll("(?i)\\$centrar\\$", "·27··97··1·");
        text = text.replaceAll("(?i)\\$izquierda\\$", "·27··97··0·");
        text = text.replaceAll("(?i)\\$eur(?:o)?\\$", "·27··116··19··213·");
        return text;
    }

    private static String applyProgrammingCommands(String input, ImpRouterPrinter printer) {
        String source = safe(input);
        StringBuilder output = new StringBuilder();
        java.util.regex.Matcher breakMatcher = LINE_BREAK_TOKEN_PATTERN.matcher(source);
        int start = 0;
        int columns = printer == null ? 42 : printer.letrapColumns;
        while (breakMatcher.find()) {
            String segment = source.substring(start, breakMatcher.start());
            columns = resolveColumns(segment, columns, printer);
            output.append(applyProgrammingCommands(segment, columns, printer));
            output.append(breakMatcher.group());
            start = breakMatcher.end();
        }
        String segment = source.substring(start);
        columns = resolveColumns(segment, columns, printer);
        output.append(applyProgrammingCommands(segment, columns, printer));
        return output.toString();
    }

    private static int resolveColumns(String segment, int columns, ImpRouterPrinter printer) {
        if (printer == null) {
            return PrintProgrammingFormatter.resolveColumns(segment, columns);
        }
        return PrintProgrammingFormatter.resolveColumns(segment, columns,
                printer.letrapColumns,
                printer.letragColumns,
                printer.letrapwColumns,
                printer.letragwColumns);
    }

    private static String applyProgrammingCommands(String text, int columns, ImpRouterPrinter printer) {
        if (printer == null) {
            return PrintProgrammingFormatter.applyProgrammingCommands(text, columns);
        }
        return PrintProgrammingFormatter.applyProgrammingCommands(text, columns,
                printer.letrapColumns,
                printer.letragColumns,
                printer.letrapwColumns,
                printer.letragwColumns);
    }

    private static String applyPrinterTokens(String input, ImpRouterCashDrawer drawers) {
        String text = safe(input);
        text = applyQrTokens(text);
        text = applyDrawerTokens(text, drawers);
        text = text.replace("$ENTER$", "\n");
        text = text.replace("$enter$", "\n");
        text = text.replace("$intro$", "\n");
        text = text.replace("$INTRO$", "\n");
        text = text.replace("$EUR$", EURO_CODEPAGE_COMMAND);
        text = text.replace("$eur$", EURO_CODEPAGE_COMMAND);
        text = text.replace("$EURO$", EURO_CODEPAGE_COMMAND);
        text = text.replace("$euro$", EURO_CODEPAGE_COMMAND);
        text = text.replace("$LETRAP$", "\u001b!\u0001");
        text = text.replace("$LETRAPW$", "\u001b!!");
        text = text.replace("$LETRAPH$", "\u001b!\u0011");
        text = text.replace("$LETRAPU$", "\u001b!\u0081");
        text = text.replace("$LETRAPUH$", "\u001b!\u0091");
        text = text.replace("$LETRAPUW$", "\u001b!\u00a1");
        text = text.replace("$LETRAPUHW$", "\u001b!\u00b1");
        text = text.replace("$LETRAG$", "\u001b!\0");
        text = text.replace("$LETRAGH$", "\u001b!\u0010");
        text = text.replace("$LETRAGW$", "\u001b! ");
        text = text.replace("$LETRAGHW$", "\u001b!0");
        text = text.replace("$LETRAGU$", "\u001b!\u0080");
        text = text.replace("$LETRAGUH$", "\u001b!\u0090");
        text = text.replace("$LETRAGUW$", "\u001b!\u00a0");
        text = text.replace("$LETRAGUHW$", "\u001b!\u00b0");
        text = text.replace("$LETRAPHW$", "\u001b!1");
        text = text.replace("$LETRACORTE$", FULL_CUT_COMMAND);
        text = text.replace("$letracorte$", FULL_CUT_COMMAND);
        text = text.replace("$CUT$", FULL_CUT_COMMAND);
        text = text.replace("$cut$", FULL_CUT_COMMAND);
        text = text.replace("$CORTAR$", FULL_CUT_COMMAND);
        text = text.replace("$cortar$", FULL_CUT_COMMAND);
        text = text.replace("$FULLCUT$", FULL_CUT_COMMAND);
        text = text.replace("$fullcut$", FULL_CUT_COMMAND);
        text = text.replace("$CUTT$", FULL_CUT_COMMAND);
        text = text.replace("$cutt$", FULL_CUT_COMMAND);
        text = text.replace("$LETRACORTEP$", PARTIAL_CUT_COMMAND);
        text = text.replace("$letracortep$", PARTIAL_CUT_COMMAND);
        text = text.replace("$PARTIALCUT$", PARTIAL_CUT_COMMAND);
        text = text.replace("$partialcut$", PARTIAL_CUT_COMMAND);
        text = text.replace("$small$", "\u001b!\u0001");
        text = text.replace("$smallh$", "\u001b!\u0011");
        text = text.replace("$smallw$", "\u001b!!");
        text = text.replace("$smallhw$", "\u001b!1");
        text = text.replace("$smallu$", "\u001b!\u0081");
        text = text.replace("$smalluh$", "\u001b!\u0091");
        text = text.replace("$smalluw$", "\u001b!\u00a1");
        text = text.replace("$smalluhw$", "\u001b!\u00b1");
        text = text.replace("$big$", "\u001b!\0");
        text = text.replace("$bigh$", "\u001b!\u0010");
        text = text.replace("$bigw$", "\u001b! ");
        text = text.replace("$bighw$", "\u001b!0");
        text = text.replace("$bigu$", "\u001b!\u0080");
        text = text.replace("$biguh$", "\u001b!\u0090");
        text = text.replace("$biguw$", "\u001b!\u00a0");
        text = text.replace("$biguhw$", "\u001b!\u00b0");
        text = text.replace("$letrap$", "\u001b!\u0001");
        text = text.replace("$letraph$", "\u001b!\u0011");
        text = text.replace("$letrapw$", "\u001b!!");
        text = text.replace("$letraphw$", "\u001b!1");
        text = text.replace("$letrapu$", "\u001b!\u0081");
        text = text.replace("$letrapuh$", "\u001b!\u0091");
        text = text.replace("$letrapuw$", "\u001b!\u00a1");
        text = text.replace("$letrapuhw$", "\u001b!\u00b1");
        text = text.replace("$letrag$", "\u001b!\0");
        text = text.replace("$letragh$", "\u001b!\u0010");
        text = text.replace("$letragw$", "\u001b! ");
        text = text.replace("$letraghw$", "\u001b!0");
        text = text.replace("$letragu$", "\u001b!\u0080");
        text = text.replace("$letraguh$", "\u001b!\u0090");
        text = text.replace("$letraguw$", "\u001b!\u00a0");
        text = text.replace("$letraguhw$", "\u001b!\u00b0");
        text = text.replace("$CENTRAR$", "\u001ba\u0001");
        text = text.replace("$centrar$", "\u001ba\u0001");
        text = text.replace("$IZQUIERDA$", "\u001ba\0");
        text = text.replace("$izquierda$", "\u001ba\0");
        text = text.replace("$GUARDA$", "");
        return text.replace("$guarda$", "");
    }

    private static String applyDrawerTokens(String input, ImpRouterCashDrawer drawers) {
        String text = safe(input);
        String drawer1 = safe(drawers == null ? "" : drawers.mainDrawerCommand);
        String drawer2 = safe(drawers == null ? "" : drawers.secondaryDrawerCommand);
        text = replaceDollarToken(text, "drawer", drawer1);
        text = replaceDollarToken(text, "drawer1", drawer1);
        text = replaceDollarToken(text, "cajon", drawer1);
        text = replaceDollarToken(text, "cajon1", drawer1);
        text = replaceDollarToken(text, "drawer2", drawer2);
        return replaceDollarToken(text, "cajon2", drawer2);
    }

    private static String replaceDollarToken(String text, String token, String replacement) {
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(
                "\\$" + java.util.regex.Pattern.quote(token) + "\\$",
                java.util.regex.Pattern.CASE_INSENSITIVE);
        return pattern.matcher(safe(text)).replaceAll(
                java.util.regex.Matcher.quoteReplacement(safe(replacement)));
    }

    private static String applyQrTokens(String text) {
        java.util.regex.Matcher matcher = QR_TOKEN_PATTERN.matcher(safe(text));
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String replacement = buildQrCommand(matcher.group(3), matcher.group(1), matcher.group(2));
            matcher.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String buildQrCommand(String content, String moduleSizeText, String errorCorrectionText) {
        byte[] dataBytes = safe(content).getBytes(PRINTER_CHARSET);
        int moduleSize = clamp(parseInt(moduleSizeText, 4), 1, 16);
        int errorCorrection = resolveQrErrorCorrection(errorCorrectionText);
        int storageLength = dataBytes.length + 3;
        int storageLow = storageLength % 256;
        int storageHigh = storageLength / 256;
        StringBuilder output = new StringBuilder();
        appendDecimalBytes(output, 0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00);
        appendDecimalBytes(output, 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, moduleSize);
        appendDecimalBytes(output, 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, errorCorrection);
        appendDecimalBytes(output, 0x1d, 0x28, 0x6b,
                storageLow,
                storageHigh,
                0x31, 0x50, 0x30);
        int index;
        for (index = 0; index < dataBytes.length; index++) {
            appendDecimalBytes(output, dataBytes[index] & 0xff);
        }
        appendDecimalBytes(output, 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30);
        return output.toString();
    }

    // Writes each byte as its decimal value wrapped in '·' markers.
    private static void appendDecimalBytes(StringBuilder output, int... bytes) {
        int index;
        for (index = 0; index < bytes.length; index++) {
            output.append('·');
            output.append(bytes[index] & 0xff);
            output.append('·');
        }
    }

    private static int resolveQrErrorCorrection(String text) {
        int value = parseInt(text, 0x30);
        if (value >= 0x30 && value <= 0x33) {
            return value;
        }
        if (value >= 0 && value <= 3) {
            return value + 0x30;
        }
        return 0x30;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.valueOf(safe(text).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }

    private static String annulmentText(double quantity) {
        return quantity < 0 ? "ANULADO" : "";
    }

    private static String formatQuantity(double quantity) {
        double rounded = Math.rint(quantity);
        if (Math.abs(quantity - rounded) < 0.0001) {
            return String.valueOf((long) rounded);
        }
        return new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.getDefault())).format(quantity);
    }

    private static String safe(String text) {
        return text == null ? "" : text;
    }
}
