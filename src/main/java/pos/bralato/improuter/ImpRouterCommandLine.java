/*
 * A mutable record for one command line: item data, table and agent labels, links to parent or
 * reversed lines by UUID, menu placement, and the line's additives.
 */
package pos.bralato.improuter;

import java.util.ArrayList;
import java.util.List;

final class ImpRouterCommandLine {
    int itemId;
    /**
     * These menu and source positions start at -1, unlike originalPosition and itemId, which start
     * at 0.
     */
    int sourcePosition = -1;
    int originalPosition;
    int menuParentPosition = -1;
    int menuContentPosition = -1;
    int menuBlockId = -1;
    String lineUuid = "";
    String parentLineUuid = "";
    String reversesLineUuid = "";
    String saleGuid = "";
    String name = "";
    String plu = "";
    String category = "";
    String tableLabel = "";
    String tpvLabel = "";
    String orderNumber = "";
    String date = "";
    String time = "";
    String agentId = "";
    String agentName = "";
    int tableNumber;
    int tableSubtype;
    /**
     * Quantity is a double, so it can hold fractional amounts.
     */
    double quantity;
    boolean menuParentLine;
    boolean menuContentLine;
    boolean separatorLine;
    boolean claimLine;
    /**
     * The list reference is final; only its contents change, and a new line starts with no
     * additives.
     */
    final List<ImpRouterAdditive> additives = new ArrayList<ImpRouterAdditive>();
    /**
     * Original lines absorbed by this one when equal lines are merged; empty for an original line.
     */
    final List<ImpRouterCommandLine> sourceLines = new ArrayList<ImpRouterCommandLine>();
}
