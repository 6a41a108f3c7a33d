/*
 * Holds the router configuration as scalar settings plus lists of printers, document and order
 * formats, send templates, actions and operations, cash drawers and table rules. Each lookup scans
 * one list from the start and returns the first match, or null when nothing matches, so a
 * duplicate id or key is hidden behind the earlier entry. documentFormatForPrinter chains two
 * format lookups, and hasRoutingData reports whether routing has enough data to run.
 */
package pos.bralato.improuter;

import java.util.ArrayList;
import java.util.List;

final class ImpRouterConfig {
    /**
     * Active defaults to true, so until it is cleared hasRoutingData depends only on whether the
     * lists have contents.
     */
    boolean active = true;
    String mode = "";
    int defaultPrinterId;
    int printerTimeoutMs = 5_000;
    int printerMaxRetries = 3;
    boolean capCommandRouting;
    boolean capDocumentPrinting;
    boolean capProformas;
    boolean capTotals;
    boolean separatorEnabled = true;
    String separatorPlu = "999";
    String defaultPrinterKey = "";
    String defaultDocumentFormatKey = "";
    /**
     * The list references are final; callers fill the lists and the lookups below only read them.
     */
    final List<ImpRouterPrinter> printers = new ArrayList<ImpRouterPrinter>();
    final List<ImpRouterDocumentFormat> documentFormats = new ArrayList<ImpRouterDocumentFormat>();
    final List<ImpRouterOrderFormat> orderFormats = new ArrayList<ImpRouterOrderFormat>();
    final List<ImpRouterSendTemplate> sendTemplates = new ArrayList<ImpRouterSendTemplate>();
    final List<ImpRouterSendAction> sendActions = new ArrayList<ImpRouterSendAction>();
    final List<ImpRouterSendOperation> sendOperations = new ArrayList<ImpRouterSendOperation>();
    final List<ImpRouterCashDrawer> cashDrawers = new ArrayList<ImpRouterCashDrawer>();
    final List<ImpRouterTableDocumentPrintRule> tableDocumentPrintRules = new ArrayList<ImpRouterTableDocumentPrintRule>();

    /**
     * Needs operations, templates and actions all non-empty; printers, formats and drawers are not
     * checked here.
     */
    boolean hasRoutingData() {
        return active && !sendOperations.isEmpty() && !sendTemplates.isEmpty() && !sendActions.isEmpty();
    }

    /**
     * Returns the first printer whose id matches, or null.
     */
    ImpRouterPrinter findPrinter(int id) {
        for (int i = 0; i < printers.size(); i++) {
            ImpRouterPrinter printer = printers.get(i);
            if (printer.id == id) return printer;
        }
        return null;
    }

    ImpRouterDocumentFormat findDocumentFormat(String formatKey) {
        // A null or blank key such as "  " returns null without scanning, so a format stored with
        // a blank key can never be found. The key that is compared is not trimmed, so " A" will
        // not match "A".
        if (formatKey == null || formatKey.trim().equals("")) return null;
        for (int i = 0; i < documentFormats.size(); i++) {
            ImpRouterDocumentFormat format = documentFormats.get(i);
            if (formatKey.equals(format.formatKey)) return format;
        }
        return null;
    }

    /**
     * A null printer, or a printer whose key finds no format, falls back to
     * defaultDocumentFormatKey. For example, a printer key "X" with no format "X" and an empty
     * default key gives null.
     */
    ImpRouterDocumentFormat documentFormatForPrinter(ImpRouterPrinter printer) {
        ImpRouterDocumentFormat format = printer == null ? null : findDocumentFormat(printer.documentFormatKey);
        if (format != null) return format;
        return findDocumentFormat(defaultDocumentFormatKey);
    }

    ImpRouterOrderFormat findOrderFormat(int id) {
        for (int i = 0; i < orderFormats.size(); i++) {
            ImpRouterOrderFormat format = orderFormats.get(i);
            if (format.id == id) return format;
        }
        return null;
    }

    ImpRouterSendTemplate findSendTemplate(int id) {
        for (int i = 0; i < sendTemplates.size(); i++) {
            ImpRouterSendTemplate template = sendTemplates.get(i);
            if (template.id == id) return template;
        }
        return null;
    }

    ImpRouterTableDocumentPrintRule findTableDocumentRule(int tableNumber) {
        // Table numbers of zero or below return null at once. Ranges include both ends, and when
        // ranges overlap the earlier rule wins: with rules 1–10 and 5–20, table 7 gets the first
        // rule.
        if (tableNumber <= 0) return null;
        for (int i = 0; i < tableDocumentPrintRules.size(); i++) {
            ImpRouterTableDocumentPrintRule rule = tableDocumentPrintRules.get(i);
            if (tableNumber >= rule.fromTableNumber && tableNumber <= rule.toTableNumber) return rule;
        }
        return null;
    }

    ImpRouterCashDrawer findCashDrawerForPrinter(ImpRouterPrinter printer) {
        // Matches drawer.printerId against the printer's id, and the first such drawer wins.
        if (printer == null) return null;
        for (int i = 0; i < cashDrawers.size(); i++) {
            ImpRouterCashDrawer drawer = cashDrawers.get(i);
            if (drawer.printerId == printer.id) return drawer;
        }
        return null;
    }

    /**
     * Builds a new list on each call, in sendActions order, and returns it empty rather than null
     * when nothing matches. Changing the result does not change the configuration.
     */
    List<ImpRouterSendAction> findActionsForTemplate(int sendTemplateId) {
        List<ImpRouterSendAction> actions = new ArrayList<ImpRouterSendAction>();
        for (int i = 0; i < sendActions.size(); i++) {
            ImpRouterSendAction action = sendActions.get(i);
            if (action.sendTemplateId == sendTemplateId) actions.add(action);
        }
        return actions;
    }
}
