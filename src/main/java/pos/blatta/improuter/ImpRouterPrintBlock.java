/*
 * Bundles one template, action, printer and order format with the command lines collected for
 * them, identified by a composite key.
 */
package pos.blatta.improuter;

import java.util.ArrayList;
import java.util.List;

final class ImpRouterPrintBlock {
    final ImpRouterSendTemplate template;
    final ImpRouterSendAction action;
    final ImpRouterPrinter printer;
    final ImpRouterOrderFormat format;
    final List<ImpRouterCommandLine> lines = new ArrayList();

    ImpRouterPrintBlock(ImpRouterSendTemplate template, ImpRouterSendAction action, ImpRouterPrinter printer, ImpRouterOrderFormat format) {
        this.template = template;
        this.action = action;
        this.printer = printer;
        this.format = format;
    }

    /**
     * Joins the four ids with colons, e.g. ids 3, 1, 5 and 2 give "3:1:5:2"; all four references
     * must be non-null.
     */
    String key() {
        return template.id + ":" + action.id + ":" + printer.id + ":" + format.id;
    }
}
