/*
 * Keeps the original command lines behind a merged line, so each one's own line, parent and
 * reversal UUIDs survive merging. rememberMerge snapshots both lines into the target's
 * sourceLines, expand flattens a list back to leaf copies, and copy makes the deep copies both
 * rely on. required checks whether any of the six format texts contains a line or parent UUID
 * placeholder, whatever its case.
 */
package pos.bralato.improuter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for the line and parent identities of ImpRouter command lines, including the
 * original source lines kept when lines are merged.
 */
final class ImpRouterLineIdentity {
    private ImpRouterLineIdentity() {
    }

    /** True when the format uses the line or parent UUID placeholders. */
    static boolean required(ImpRouterOrderFormat format) {
        if (format == null) return false;
        // Null format texts join as the word "null" rather than failing, and uppercasing with
        // Locale.ROOT makes the match ignore the case of the placeholder.
        String source = (format.title + ' ' + format.body + ' '
                + format.footer + ' ' + format.additivesTitle + ' '
                + format.additivesBody + ' ' + format.additivesFooter)
                .toUpperCase(Locale.ROOT);
        return source.contains("$LINEA_UUID$")
                || source.contains("$PADRE_UUID$");
    }

    /** Flattens merged lines into copies of their original source lines. */
    static List<ImpRouterCommandLine> expand(List<ImpRouterCommandLine> lines) {
        List<ImpRouterCommandLine> out = new ArrayList<>();
        for (ImpRouterCommandLine line : lines) {
            // A line with no sources is a leaf and is copied; a merged line is replaced by the
            // recursive expansion of its sources. Nesting at any depth therefore yields only leaf
            // copies, in order, and an empty input gives an empty list.
            if (line.sourceLines.isEmpty()) {
                out.add(copy(line));
            } else {
                out.addAll(expand(line.sourceLines));
            }
        }
        return out;
    }

    /** Records both lines as source lines of the surviving target line. */
    static void rememberMerge(ImpRouterCommandLine target, ImpRouterCommandLine added) {
        // The target's own pre-merge state is snapshotted only on its first merge. For example,
        // merging B into A and then C into A leaves A.sourceLines as [copy of A, copy of B, copy
        // of C].
        if (target.sourceLines.isEmpty()) {
            target.sourceLines.add(copy(target));
        }
        if (added.sourceLines.isEmpty()) {
            target.sourceLines.add(copy(added));
        } else {
            // An already merged line adds its flattened leaves rather than itself, so sourceLines
            // stays one level deep.
            target.sourceLines.addAll(expand(added.sourceLines));
        }
    }

    /** Deep copy of a line, including its source lines and additives. */
    static ImpRouterCommandLine copy(ImpRouterCommandLine source) {
        ImpRouterCommandLine target = new ImpRouterCommandLine();
        // A null source yields a blank new line, never null.
        if (source == null) return target;
        target.originalPosition = source.originalPosition;
        target.sourcePosition = source.sourcePosition;
        target.menuParentPosition = source.menuParentPosition;
        target.menuContentPosition = source.menuContentPosition;
        target.menuBlockId = source.menuBlockId;
        target.lineUuid = source.lineUuid;
        target.parentLineUuid = source.parentLineUuid;
        target.reversesLineUuid = source.reversesLineUuid;
        // Nested sources are copied recursively into the target's own list, so the copy and the
        // original share no source-line objects.
        for (ImpRouterCommandLine nested : source.sourceLines) {
            target.sourceLines.add(copy(nested));
        }
        target.saleGuid = source.saleGuid;
        target.name = source.name;
        target.plu = source.plu;
        target.category = source.category;
        target.itemId = source.itemId;
        target.quantity = source.quantity;
        target.tableNumber = source.tableNumber;
        target.tableSubtype = source.tableSubtype;
        target.tableLabel = source.tableLabel;
        target.tpvLabel = source.tpvLabel;
        target.orderNumber = source.orderNumber;
        target.date = source.date;
        target.time = source.time;
        target.agentId = source.agentId;
        target.agentName = source.agentName;
        target.separatorLine = source.separatorLine;
        target.claimLine = source.claimLine;
        target.menuParentLine = source.menuParentLine;
        target.menuContentLine = source.menuContentLine;
        // Each additive becomes a new object, and a null entry becomes an empty additive, so the
        // count and positions are kept.
        for (int i = 0; i < source.additives.size(); i++) {
            ImpRouterAdditive additive = source.additives.get(i), copy = new ImpRouterAdditive();
            if (additive != null) {
                copy.name = additive.name;
                copy.conSin = additive.conSin;
                copy.doubleText = additive.doubleText;
            }
            target.additives.add(copy);
        }
        return target;
    }
}
