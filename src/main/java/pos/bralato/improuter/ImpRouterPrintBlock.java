/*
 * Groups the command lines rendered together for one template, send action, printer and order
 * format. key() joins the four ids with colons, so ids 1, 2, 3 and 4 give "1:2:3:4".
 */
package pos.bralato.improuter;

import java.util.ArrayList;
import java.util.List;

final class ImpRouterPrintBlock {
    final ImpRouterSendTemplate template;
    final ImpRouterSendAction action;
    final ImpRouterPrinter printer;
    final ImpRouterOrderFormat format;
    String blockGuid = "";
    final List<ImpRouterCommandLine> lines = new ArrayList<>();

    ImpRouterPrintBlock(ImpRouterSendTemplate template, ImpRouterSendAction action,
                        ImpRouterPrinter printer, ImpRouterOrderFormat format) {
        this.template = template;
        this.action = action;
        this.printer = printer;
        this.format = format;
    }

    String key() {
        return template.id + ":" + action.id + ":" + printer.id + ":" + format.id;
    }
}
