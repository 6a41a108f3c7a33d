/*
 * Routes the not-yet-sent lines of a sale or table to kitchen printers, or to the screen.
 * beforeSaleCloudSend and beforeTableCloudSend both call routeCommands, which first checks the
 * option and the licence and collects pendingItems. buildBlocks then turns each line into an
 * ImpRouterCommandLine (commandLine), picks its template (findTemplate, route) and groups lines
 * per send action. Each group then gets loose separators, merging and optional splitting.
 * routeCommands stores the job and its blocks, marks the lines processed on the calling thread,
 * and then sendJob prints on an IO thread under PRINT_LOCK. refreshSeparatorPlusFromMenus fills
 * the preference that separatorPlus reads.
 */
package pos.bralato.improuter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.app.R;

import controles.Tpv;

import belriNix.DateFormats;

import functions.DialogFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import Pridario.AdditiveCategory;
import Pridario.Additives;
import Pridario.SellData;
import Pridario.SellItem;
import Pridario.Waiter;

import pos.bralato.AppExecutors;
import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.PrefKeys;
import pos.bralato.Prefs;
import pos.bralato.licensing.AutonoposLicensePolicy;
import pos.bralato.virtuapos.MainSellScreen;

/**
 * Kitchen-order (comanda) router. Before a sale or a table is sent, the lines not yet sent to the
 * kitchen are routed by the send operations (table range, PLU, category) to a send template, whose
 * send actions name a printer and an order format. Lines of one action form a block; every block is
 * rendered, stored in improuter_print_jobs/blocks and sent over TCP. A block that fails stays in
 * the pending queue (ImpRouterPendingCommands) for retry.
 */
public final class ImpRouterManager {
    private static final String TAG = "ImpRouterManager";
    private static final Object PRINT_LOCK = new Object();
    /** Licence mode that kitchen commands need on Autonopos builds. */
    private static final int COMMAND_LICENSE_MODE = 3;
    private static final String KEY_DRAWER_1 = "improuter_cash_drawer_1_command";
    private static final String KEY_DRAWER_2 = "improuter_cash_drawer_2_command";
    /** Separator PLUs taken from the separator groups of the menus. */
    private static final String KEY_MENU_SEPARATOR_PLU = "improuter_separator_plu";

    private ImpRouterManager() {
    }

    /** Every send to an ImpRouter printer holds this lock, so jobs never interleave. */
    public static Object printLock() {
        return PRINT_LOCK;
    }

    public static boolean isLicenseModeAllowed() {
        return AutonoposLicensePolicy.isFunctionAllowed(COMMAND_LICENSE_MODE);
    }

    /** Whether the given licence mode would allow kitchen commands on this build. */
    public static boolean isLicenseModeAllowed(int mode) {
        // Builds other than Autonopos allow commands whatever the mode. On Autonopos the mode must
        // be at least 3, so for example mode 2 is refused.
        return !AutonoposLicensePolicy.isAutonoposBuild() || mode >= COMMAND_LICENSE_MODE;
    }

    public static String licenseModeMessage() {
        return "La impresión de comandas necesita una licencia de modo " + COMMAND_LICENSE_MODE;
    }

    /** Commands print when the option is on and the licence allows them. */
    public static boolean canPrintCommandsNow(Context context) {
        // Without a context the global option decides; with one, the stored preference wins, and
        // the global only serves as its default.
        boolean enabled = context == null
                ? Globals.optPrintCommands
                : Prefs.get(context).getBoolean(PrefKeys.PRINT_COMMANDS_ENABLED, Globals.optPrintCommands);
        return enabled && isLicenseModeAllowed();
    }

    /**
     * The local drawer commands of the printing settings replace the downloaded ones; a blank
     * local command keeps the downloaded one.
     */
    public static ImpRouterCashDrawer configuredCashDrawer(Activity activity, ImpRouterCashDrawer downloaded) {
        // A null activity makes both local commands blank, so the downloaded drawer is returned
        // unchanged.
        String main = activity == null ? "" : Prefs.get(activity).getString(KEY_DRAWER_1, "").trim();
        String secondary = activity == null ? "" : Prefs.get(activity).getString(KEY_DRAWER_2, "").trim();
        if (main.equals("") && secondary.equals("")) return downloaded;
        // A new object is filled rather than editing the downloaded one. For example, local main
        // "X" with a blank secondary gives main X and keeps the downloaded secondary; with
        // downloaded null, only the local commands are set.
        ImpRouterCashDrawer drawer = new ImpRouterCashDrawer();
        if (downloaded != null) {
            drawer.id = downloaded.id;
            drawer.printerId = downloaded.printerId;
            drawer.name = downloaded.name;
            drawer.mainDrawerCommand = downloaded.mainDrawerCommand;
            drawer.secondaryDrawerCommand = downloaded.secondaryDrawerCommand;
        }
        if (!main.equals("")) drawer.mainDrawerCommand = main;
        if (!secondary.equals("")) drawer.secondaryDrawerCommand = secondary;
        return drawer;
    }

    /** Stores the PLUs of the articles in separator menu groups; their lines print as separators. */
    public static void refreshSeparatorPlusFromMenus(Activity activity) {
        SQLiteDatabase db = DatabaseProvider.get();
        if (activity == null || db == null) return;
        Set<String> plus = new LinkedHashSet<>();
        Cursor cursor = null;
        try {
            // Joins menu rows to their group by menu and group id and keeps groups whose separador
            // flag is non-zero, skipping article id 0. DISTINCT and the LinkedHashSet drop
            // repeated PLUs.
            cursor = db.rawQuery("SELECT DISTINCT f.plu FROM menus m "
                    + "JOIN menus_grupos_nombre g ON g.id_menu = m.id_menu AND g.id_grupo = m.id_grupo "
                    + "JOIN familias f ON f.id_articulo = m.id_articulo AND f.id_articulo <> 0 "
                    + "WHERE IFNULL(g.separador, 0) <> 0", null);
            while (cursor != null && cursor.moveToNext()) {
                String plu = cursor.isNull(0) ? "" : cursor.getString(0).trim();
                if (!plu.equals("")) plus.add(plu);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot read IMPROUTER menu separators", e);
            // On a failed read, the previously stored list is kept rather than cleared.
            return;
        } finally {
            if (cursor != null) cursor.close();
        }
        // Stored comma-joined; separatorPlus splits it back and adds the configured separator
        // PLUs.
        Prefs.get(activity).edit().putString(KEY_MENU_SEPARATOR_PLU, TextUtils.join(",", plus)).apply();
        AppLog.d(TAG, "IMPROUTER_SEPARATOR_MENUS plu=" + plus);
    }

    public static void beforeSaleCloudSend(Activity activity, SellData sell) {
        routeCommands(activity, sell, "sale");
    }

    public static void beforeTableCloudSend(Activity activity, SellData sell) {
        routeCommands(activity, sell, "table");
    }

    /**
     * With commands off, the unsent lines count as sent, so turning printing on later does not
     * print them.
     */
    public static void markCommandsProcessedWhenPrintingDisabled(Activity activity, SellData sell) {
        // Returns when commands are wanted, so the lines are only marked when both printing and
        // the screen are off.
        if (sell == null || commandsWanted(activity)) return;
        List<SellItem> pending = pendingItems(sell);
        for (SellItem item : pending) markProcessed(item);
        if (!pending.isEmpty()) {
            AppLog.d(TAG, "IMPROUTER_MARK_PROCESSED reason=printing_disabled lines=" + pending.size());
        }
    }

    /** "Commands to screen" shows the commands even with printing off, as documents to screen does. */
    private static boolean commandsWanted(Context context) {
        // With commands to screen on, only the licence counts and the print option is ignored.
        return Tpv.isCommandsToScreenActive() ? isLicenseModeAllowed() : canPrintCommandsNow(context);
    }

    private static void routeCommands(final Activity activity, SellData sell, final String source) {
        if (activity == null || sell == null || sell.mis_Articulos == null) return;
        if (!commandsWanted(activity)) {
            markCommandsProcessedWhenPrintingDisabled(activity, sell);
            return;
        }
        List<SellItem> pending = pendingItems(sell);
        if (pending.isEmpty()) return;
        final ImpRouterConfigRepository repository = new ImpRouterConfigRepository();
        final ImpRouterConfig config = repository.loadConfig();
        // Returns without marking anything, so the lines stay pending and are routed once routing
        // data exists.
        if (!config.hasRoutingData()) {
            AppLog.d(TAG, "IMPROUTER_COMMANDS_SKIP reason=no_routing_data lines=" + pending.size());
            return;
        }
        List<ImpRouterPrintBlock> blocks = buildBlocks(activity, config, repository, sell, pending);
        // Every line of one sale gets the same table from commandLine, so the first line of the
        // first block stands for all; it is 0 when there is no block.
        final int table = blocks.isEmpty() || blocks.get(0).lines.isEmpty() ? 0 : blocks.get(0).lines.get(0).tableNumber;
        if (Tpv.isCommandsToScreenActive()) {
            StringBuilder screen = new StringBuilder();
            for (ImpRouterPrintBlock block : blocks) screen.append(ImpRouterRenderer.renderBlockDollarFormat(block)).append("$enter$");
            // On screen, every pending line is marked, including lines routed nowhere; nothing is
            // stored or retried.
            for (SellItem item : pending) markProcessed(item);
            if (!blocks.isEmpty()) {
                GlobalProcess.sendPrintToScreen(activity, screen.toString(), "Comanda en pantalla", false, false, sell.getuniqueID());
            }
            return;
        }
        final List<ImpRouterPrintBlock> toSend = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        String jobGuid = "";
        Set<String> unstored = new HashSet<>();
        if (!blocks.isEmpty()) {
            // An empty guid means the job was not stored; returning before any marking keeps every
            // line pending.
            jobGuid = repository.createJob(source, blocks);
            if (jobGuid.equals("")) return;
            Map<String, Integer> segments = new LinkedHashMap<>();
            for (ImpRouterPrintBlock block : blocks) {
                // Counts the blocks sharing a key. The first gets segment 0 and the next ones 1, 2
                // and so on. For example, three split parts of one action store 0, 1 and 2: null
                // puts 1 and passes 0, then 1 puts 2 and passes 1.
                Integer segment = segments.get(block.key());
                segments.put(block.key(), segment == null ? 1 : segment + 1);
                // Set before rendering and storing, so the stored block, the TCP send and the
                // cancel check in sendJob use one id.
                block.blockGuid = java.util.UUID.randomUUID().toString();
                String text = ImpRouterRenderer.renderBlock(block);
                if (repository.createBlock(jobGuid, block, segment == null ? 0 : segment,
                        config.printerMaxRetries, text).equals("")) {
                    // The uuids listed by ImpRouterLineIdentity.expand for this block are kept out
                    // of marking.
                    for (ImpRouterCommandLine line : ImpRouterLineIdentity.expand(block.lines)) unstored.add(line.lineUuid);
                    continue;
                }
                toSend.add(block);
                texts.add(text);
            }
        }
        // Lines of a block that could not be stored stay unsent, so the next send routes them again.
        for (SellItem item : pending) if (!unstored.contains(item.getItemUuid())) markProcessed(item);
        if (toSend.isEmpty()) return;
        final String job = jobGuid;
        // Printing waits on network sockets, so it runs off the calling thread; the lines are
        // already marked by then.
        AppExecutors.runOnIo(new Runnable() {
            @Override
            public void run() {
                // toSend and texts are parallel lists: texts.get(i) is the rendered text of
                // toSend.get(i).
                sendJob(activity, repository, config, job, source, table, toSend, texts);
            }
        }, "improuter-commands");
    }

    private static void sendJob(final Activity activity, ImpRouterConfigRepository repository, ImpRouterConfig config,
                                String jobGuid, String source, int table,
                                List<ImpRouterPrintBlock> blocks, List<String> texts) {
        String failedPrinter = null;
        String failure = "";
        // The whole job holds the lock, so blocks of two jobs, or of other senders using
        // printLock, never interleave on a printer.
        synchronized (PRINT_LOCK) {
            for (int i = 0; i < blocks.size(); i++) {
                ImpRouterPrintBlock block = blocks.get(i);
                // A block cancelled between storing and sending is skipped and counts neither as
                // printed nor as failed.
                if (repository.isBlockCancelled(block.blockGuid)) continue;
                try {
                    ImpRouterTcpPrinterClient.SendResult result = ImpRouterTcpPrinterClient.sendCommandBlock(
                            block.blockGuid, table, source, config, block.printer, texts.get(i),
                            config.printerTimeoutMs, config.printerMaxRetries);
                    repository.markBlockPrinted(block.blockGuid, result.attempts);
                } catch (Exception e) {
                    // Each failing block is marked with its own error, but only the last failure
                    // is kept for the toast; the job is flagged with an error if any block failed.
                    failure = e.getClass().getSimpleName() + ": " + e.getMessage();
                    failedPrinter = block.printer.name;
                    repository.markBlockError(block.blockGuid, config.printerMaxRetries, failure);
                }
            }
            repository.markJobFinished(jobGuid, failedPrinter != null);
        }
        if (failedPrinter == null) return;
        final String name = failedPrinter;
        final String error = failure;
        // Toasts and button refresh must run on the UI thread; the error button only exists on
        // MainSellScreen.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof MainSellScreen) ((MainSellScreen) activity).refreshImpRouterErrorButton();
                DialogFunctions.showToastLong(activity.getApplicationContext(),
                        activity.getString(R.string.improuter_pending_saved_print_error, name, error));
            }
        });
    }

    /**
     * Lines not yet sent to the kitchen: not deleted, not processed, and not informative unless a
     * claim or a kitchen message.
     */
    private static List<SellItem> pendingItems(SellData sell) {
        List<SellItem> pending = new ArrayList<>();
        if (sell == null || sell.mis_Articulos == null) return pending;
        for (SellItem item : sell.mis_Articulos) {
            if (item != null && !item.isBorrado() && !item.isImpRouterCommandProcessed()
                    && (!item.isInformativo() || item.isClaimLine() || isKitchenMessage(item))) {
                pending.add(item);
            }
        }
        return pending;
    }

    /** A free text (Tpv.addManualKitchenMessageItem) or an article of the kitchen messages family. */
    private static boolean isKitchenMessage(SellItem item) {
        // A line without an article counts only through the MENSAJE_COCINA PLU. Otherwise the
        // article must sit under the family in tableQuickActionsFamilyId, and a value of 0 or less
        // means no such family is set.
        if (item.getid_articulo() == 0) return "MENSAJE_COCINA".equals(item.getPlu());
        if (Globals.tableQuickActionsFamilyId <= 0) return false;
        try (Cursor c = DatabaseProvider.get().rawQuery("SELECT 1 FROM familias WHERE id_articulo=? AND id_padre=?",
                new String[]{String.valueOf(item.getid_articulo()), String.valueOf(Globals.tableQuickActionsFamilyId)})) {
            return c.moveToFirst();
        }
    }

    private static void markProcessed(SellItem item) {
        item.setImpRouterCommandProcessed(true);
        item.setModificado(true);
        // Menu components get the processed flag too; pendingItems only walks the top-level lines.
        if (item.articulos_del_menu == null) return;
        for (SellItem component : item.articulos_del_menu) {
            if (component != null) component.setImpRouterCommandProcessed(true);
        }
    }

    /**
     * A menu goes to every block that gets its menu line or one of its dishes, with its separators;
     * a separator outside menus goes to the blocks it falls inside of.
     */
    private static List<ImpRouterPrintBlock> buildBlocks(Activity activity, ImpRouterConfig config,
                                                         ImpRouterConfigRepository repository,
                                                         SellData sell, List<SellItem> pending) {
        Map<String, ImpRouterPrintBlock> byKey = new LinkedHashMap<>();
        Set<String> separators = separatorPlus(activity, config);
        List<ImpRouterCommandLine> looseSeparators = new ArrayList<>();
        // One counter numbers menu lines and dishes together. For example, a menu at 0 with dishes
        // 1 and 2 puts the next line at 3; the separator ranges and the final sort rely on it.
        int position = 0;
        int menuBlock = 0;
        for (SellItem item : pending) {
            ImpRouterCommandLine line = commandLine(activity, repository, sell, item, position++, separators);
            List<SellItem> components = item.articulos_del_menu == null ? new ArrayList<SellItem>() : item.articulos_del_menu;
            if (components.isEmpty()) {
                // Separators outside menus wait until every block's span of positions is known.
                if (line.separatorLine) looseSeparators.add(line);
                else for (ImpRouterPrintBlock block : route(config, line, byKey)) block.lines.add(line);
                continue;
            }
            line.menuParentLine = true;
            line.menuBlockId = menuBlock;
            // The set keeps one copy of a block that is reached by both the menu line and its
            // dishes.
            Set<ImpRouterPrintBlock> menuBlocks = new LinkedHashSet<>(route(config, line, byKey));
            List<ImpRouterCommandLine> dishes = new ArrayList<>();
            List<List<ImpRouterPrintBlock>> dishBlocks = new ArrayList<>();
            for (int c = 0; c < components.size(); c++) {
                SellItem component = components.get(c);
                if (component == null || component.isBorrado()) continue;
                ImpRouterCommandLine dish = commandLine(activity, repository, sell, component, position++, separators);
                dish.menuContentLine = true;
                dish.menuBlockId = menuBlock;
                dish.menuParentPosition = line.originalPosition;
                dish.menuContentPosition = c;
                dish.parentLineUuid = line.lineUuid;
                // Separator dishes are not routed; the loop below adds them to every block of
                // their menu.
                List<ImpRouterPrintBlock> targets = dish.separatorLine
                        ? new ArrayList<ImpRouterPrintBlock>() : route(config, dish, byKey);
                menuBlocks.addAll(targets);
                dishes.add(dish);
                dishBlocks.add(targets);
            }
            for (ImpRouterPrintBlock block : menuBlocks) {
                block.lines.add(line);
                for (int d = 0; d < dishes.size(); d++) {
                    // For example, if menu M routes to the bar, dish A to the kitchen and dish B
                    // to the bar, the bar gets M and B and the kitchen gets M and A. A separator
                    // dish goes to both.
                    if (dishes.get(d).separatorLine || dishBlocks.get(d).contains(block)) block.lines.add(dishes.get(d));
                }
            }
            menuBlock++;
        }
        List<ImpRouterPrintBlock> blocks = new ArrayList<>();
        for (ImpRouterPrintBlock block : byKey.values()) {
            if (block.lines.isEmpty()) continue;
            addLooseSeparators(block, looseSeparators);
            // Lines are copied, since a line routed to several blocks is merged in each of them.
            List<ImpRouterCommandLine> lines = new ArrayList<>();
            for (ImpRouterCommandLine line : block.lines) lines.add(ImpRouterLineIdentity.copy(line));
            // Merging runs on the copies. ImpRouterLineIdentity.required(format) then decides
            // whether merged lines are expanded again for this block.
            lines = mergeEqualLines(lines);
            if (ImpRouterLineIdentity.required(block.format)) lines = ImpRouterLineIdentity.expand(lines);
            block.lines.clear();
            block.lines.addAll(lines);
            // The global option turns each block into one block per line.
            if (Globals.optImpRouterSplitCommandBlocks) blocks.addAll(splitByLine(block));
            else blocks.add(block);
        }
        return blocks;
    }

    /** The blocks of every send action of the template chosen for the line; none for no-print templates. */
    private static List<ImpRouterPrintBlock> route(ImpRouterConfig config, ImpRouterCommandLine line,
                                                   Map<String, ImpRouterPrintBlock> byKey) {
        List<ImpRouterPrintBlock> result = new ArrayList<>();
        ImpRouterSendTemplate template = findTemplate(config, line);
        // No matching operation, or a no-print template, prints the line nowhere, yet
        // routeCommands still marks it processed.
        if (template == null || template.noPrint) return result;
        for (ImpRouterSendAction action : config.findActionsForTemplate(template.id)) {
            ImpRouterPrinter printer = config.findPrinter(action.printerId);
            ImpRouterOrderFormat format = config.findOrderFormat(action.orderFormatId);
            if (printer == null || format == null) {
                AppLog.w(TAG, "IMPROUTER_ACTION_SKIP action=" + action.id + " printer=" + action.printerId
                        + " format=" + action.orderFormatId);
                continue;
            }
            ImpRouterPrintBlock block = new ImpRouterPrintBlock(template, action, printer, format);
            ImpRouterPrintBlock existing = byKey.get(block.key());
            // Blocks are shared by key, so every line of the same send action lands in the same
            // block.
            if (existing == null) byKey.put(block.key(), existing = block);
            result.add(existing);
        }
        return result;
    }

    /**
     * The matching operation with a PLU wins over one with a category, which wins over a general
     * one; ties go to the first. Operations with pos 0 serve every terminal and tables 0-0 every
     * sale; a range ending below its start covers its start table only.
     */
    private static ImpRouterSendTemplate findTemplate(ImpRouterConfig config, ImpRouterCommandLine line) {
        // A terminal id that is not a number becomes 0, and then only operations with pos 0 match.
        int pos = parseInt(Globals.android_idtpv, 0);
        ImpRouterSendOperation best = null;
        int bestScore = -1;
        for (ImpRouterSendOperation op : config.sendOperations) {
            if (op.posId > 0 && op.posId != pos) continue;
            if (op.fromTableNumber != 0 || op.toTableNumber != 0) {
                // For example, an operation for tables 1-20 never matches a line with table 0,
                // while 0-0 matches every line.
                int to = op.toTableNumber < op.fromTableNumber ? op.fromTableNumber : op.toTableNumber;
                if (line.tableNumber < op.fromTableNumber || line.tableNumber > to) continue;
            }
            int score = 0;
            if (!safe(op.plu).trim().equals("")) {
                if (!op.plu.trim().equals(line.plu.trim())) continue;
                score += 2;
            }
            if (!safe(op.category).trim().equals("")) {
                if (!op.category.trim().equalsIgnoreCase(line.category.trim())) continue;
                score += 1;
            }
            // Scores: PLU and category 3, PLU 2, category 1, general 0. The strict > keeps the
            // first operation on a tie.
            if (score > bestScore) {
                best = op;
                bestScore = score;
            }
        }
        // A send template id that is not found also gives null, so the line prints nowhere.
        return best == null ? null : config.findSendTemplate(best.sendTemplateId);
    }

    private static ImpRouterCommandLine commandLine(Activity activity, ImpRouterConfigRepository repository,
                                                    SellData sell, SellItem item, int position,
                                                    Set<String> separators) {
        ImpRouterCommandLine line = new ImpRouterCommandLine();
        line.itemId = item.getid_articulo();
        line.sourcePosition = position;
        line.originalPosition = position;
        line.lineUuid = item.getItemUuid();
        line.reversesLineUuid = item.getReversesLineUuid();
        line.saleGuid = safe(sell.getuniqueID());
        line.name = safe(item.getNombreNormal());
        line.plu = safe(item.getPlu());
        line.category = repository.resolveCategoryName(line.itemId, line.plu);
        if (sell.isVenta_mesa()) {
            line.tableNumber = parseInt(sell.getVenta_mesa_numero(), 0);
            line.tableLabel = safe(sell.getVenta_mesa_numero_nombre());
        }
        line.tableSubtype = sell.getVenta_mesa_subtipo();
        line.tpvLabel = safe(Globals.android_idtpv);
        Integer order = sell.getNumero_de_pedido();
        // A missing order number, or one of 0 or less, prints blank.
        line.orderNumber = order == null || order <= 0 ? "" : String.valueOf(order);
        line.date = DateFormats.now(DateFormats.SCREEN_DATE);
        line.time = DateFormats.now(DateFormats.SCREEN_TIME);
        line.agentId = safe(item.getId_camarero());
        line.agentName = waiterName(line.agentId);
        line.quantity = item.getQuantity();
        line.claimLine = item.isClaimLine();
        // A line is a separator when the item says so or when its PLU is in the separator set.
        line.separatorLine = item.isMenuSeparatorLine() || separators.contains(line.plu.trim());
        if (item.familiasDeAditivos == null) return line;
        for (AdditiveCategory category : item.familiasDeAditivos) {
            for (Additives additive : category.listAdditives) {
                if (!additive.isSelected()) continue;
                ImpRouterAdditive out = new ImpRouterAdditive();
                out.name = safe(additive.getName());
                // Additives not flagged with-or-without get the tpv_aditivos_sin text.
                out.conSin = additive.isWithWithout() ? "" : activity.getString(R.string.tpv_aditivos_sin);
                out.doubleText = additive.isDoubleOf() ? activity.getString(R.string.tpv_aditivos_doble_de) : "";
                line.additives.add(out);
            }
        }
        return line;
    }

    private static Set<String> separatorPlus(Activity activity, ImpRouterConfig config) {
        Set<String> plus = new HashSet<>();
        if (!config.separatorEnabled) return plus;
        // Configured and menu PLUs are joined by a comma; blank pieces are dropped. For example,
        // "12, 14," plus an empty preference gives {12, 14}.
        String list = config.separatorPlu + "," + Prefs.get(activity).getString(KEY_MENU_SEPARATOR_PLU, "");
        for (String plu : Arrays.asList(list.split(","))) {
            if (!plu.trim().equals("")) plus.add(plu.trim());
        }
        return plus;
    }

    private static String waiterName(String waiterId) {
        if (waiterId.equals("") || Tpv.listWaiters == null) return "";
        for (Waiter waiter : Tpv.listWaiters) {
            if (waiter != null && waiterId.equals(waiter.getId_camarero())) return safe(waiter.getNombre());
        }
        return "";
    }

    private static void addLooseSeparators(ImpRouterPrintBlock block, List<ImpRouterCommandLine> separators) {
        int first = Integer.MAX_VALUE;
        int last = Integer.MIN_VALUE;
        for (ImpRouterCommandLine line : block.lines) {
            first = Math.min(first, line.originalPosition);
            last = Math.max(last, line.originalPosition);
        }
        for (ImpRouterCommandLine separator : separators) {
            // Only separators strictly between the block's first and last positions are added. For
            // a block spanning 2 to 7, a separator at 4 is added, but one at 1, 2 or 8 is not.
            if (separator.originalPosition > first && separator.originalPosition < last) block.lines.add(separator);
        }
        // Restores sale order, because the menu and loose lines were appended in routing order.
        java.util.Collections.sort(block.lines, (a, b) -> Integer.compare(a.originalPosition, b.originalPosition));
    }

    /** Equal plain lines (same article, text and additives, same sign) print once with the summed quantity. */
    private static List<ImpRouterCommandLine> mergeEqualLines(List<ImpRouterCommandLine> lines) {
        List<ImpRouterCommandLine> out = new ArrayList<>();
        Map<String, ImpRouterCommandLine> merged = new LinkedHashMap<>();
        for (ImpRouterCommandLine line : lines) {
            // Lines with a menuBlockId of 0 or more, separators and claims never merge.
            if (line.menuBlockId >= 0 || line.separatorLine || line.claimLine) {
                out.add(line);
                continue;
            }
            StringBuilder key = new StringBuilder().append(line.itemId).append('|').append(line.plu).append('|')
                    .append(line.name).append('|').append(line.quantity < 0).append('|').append(line.agentId);
            for (ImpRouterAdditive additive : line.additives) {
                key.append('|').append(additive.name).append('/').append(additive.conSin).append('/').append(additive.doubleText);
            }
            ImpRouterCommandLine target = merged.get(key.toString());
            if (target == null) {
                merged.put(key.toString(), line);
                out.add(line);
                continue;
            }
            // Runs before the quantity is summed, so the absorbed line's identity stays recorded
            // on the kept line.
            ImpRouterLineIdentity.rememberMerge(target, line);
            target.quantity += line.quantity;
        }
        return out;
    }

    /** One block per line, a menu with its dishes staying together. */
    private static List<ImpRouterPrintBlock> splitByLine(ImpRouterPrintBlock block) {
        List<ImpRouterPrintBlock> parts = new ArrayList<>();
        ImpRouterPrintBlock current = null;
        for (ImpRouterCommandLine line : block.lines) {
            // Loose separators are dropped when splitting; separators inside a menu stay with it.
            if (line.separatorLine && line.menuBlockId < 0) continue;
            // A dish or menu separator joins the part opened by its menu line, whose block id is
            // that of current's first line. A menu line always opens a new part.
            boolean sameMenu = current != null && line.menuBlockId >= 0 && !line.menuParentLine
                    && current.lines.get(0).menuBlockId == line.menuBlockId;
            if (!sameMenu) {
                current = new ImpRouterPrintBlock(block.template, block.action, block.printer, block.format);
                parts.add(current);
            }
            current.lines.add(line);
        }
        return parts;
    }

    private static int parseInt(String text, int fallback) {
        try {
            // Null or non-numeric text gives the fallback.
            return Integer.parseInt(safe(text).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
