/*
 * Exercises kitchen command routing against an in-memory database holding one active ImpRouter
 * config, one order format, and two send templates. Operation 1 has no PLU and sends to Cocina;
 * operation 2 sends PLU 30 to Barra, which is marked no-print. Each test opens a loopback
 * ServerSocket as the printer, registers its port, runs a sale or table hook, and reads what the
 * printer connection delivered through a future. Globals and DatabaseProvider are static, so setUp
 * sets them and tearDown clears the provider and closes the database.
 */
package pos.bralato.improuter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import Pridario.SellData;
import Pridario.SellItem;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;

/** Kitchen commands of a sale, routed by the ImpRouter config to a printer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImpRouterManagerTest {
    private SQLiteDatabase db;
    private Activity activity;

    @Before
    public void setUp() {
        Globals.cur_key_mode = 3;
        Globals.expireDate = "2099-12-31";
        Globals.optPrintCommands = true;
        db = SQLiteDatabase.create(null);
        DatabaseProvider.set(db);
        ImpRouterSchema.ensureTables(db);
        insert("improuter_config_state", "id", 1, "active", 1, "printer_timeout_ms", 1000, "printer_max_retries", 1);
        // The format uses $CANTIDAD$, $ARTICULO$, $ENTER$ and $CUT$ placeholders; the first test
        // expects output like "COMANDA\n2 x Croquetas\n", so $ENTER$ renders as a newline.
        insert("improuter_order_formats", "id", 1, "title", "COMANDA$ENTER$", "body", "$CANTIDAD$ x $ARTICULO$$ENTER$", "footer", "$CUT$");
        insert("improuter_send_templates", "id", 1, "name", "Cocina");
        // Because is_no_print is 1 on Barra, Cerveza (PLU 30) must be absent from the printed
        // text, even though an action still points Barra at printer 1.
        insert("improuter_send_templates", "id", 2, "name", "Barra", "is_no_print", 1);
        insert("improuter_send_actions", "id", 1, "send_template_id", 1, "printer_id", 1, "order_format_id", 1);
        insert("improuter_send_actions", "id", 2, "send_template_id", 2, "printer_id", 1, "order_format_id", 1);
        insert("improuter_send_operations", "id", 1, "send_template_id", 1);
        insert("improuter_send_operations", "id", 2, "plu", "30", "send_template_id", 2);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        DatabaseProvider.set(null);
        db.close();
    }

    @Test
    public void saleSendsItsKitchenLinesToThePrinterOfTheSendTemplate() throws Exception {
        try (ServerSocket printer = listener()) {
            CompletableFuture<byte[]> received = receive(printer);
            addPrinter(printer.getLocalPort());
            SellData sale = sale();

            ImpRouterManager.beforeSaleCloudSend(activity, sale);

            byte[] bytes = received.get(10, TimeUnit.SECONDS);
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            // The bytes are checked one by one: the payload must open with 0x1B followed by '@'
            // before any text.
            assertEquals(0x1B, bytes[0]);
            assertEquals('@', bytes[1]);
            assertTrue(text, text.contains("COMANDA\n2 x Croquetas\n1 x Calamares\n"));
            assertFalse(text, text.contains("Cerveza"));
            // Every item is flagged processed, including Cerveza, whose route does not print.
            for (SellItem item : sale.mis_Articulos) assertTrue(item.isImpRouterCommandProcessed());
            // Cancellable blocks may clear only after the printer has read the data, so the count
            // is polled for up to ten seconds before asserting.
            waitUntil(() -> ImpRouterPendingCommands.countCancellableBlocks() == 0);
            assertEquals(0, ImpRouterPendingCommands.countCancellableBlocks());
        }
    }

    @Test
    public void claimPrintsUnderItsHeaderWhileATipStaysOut() throws Exception {
        try (ServerSocket printer = listener()) {
            CompletableFuture<byte[]> received = receive(printer);
            addPrinter(printer.getLocalPort());
            SellData table = new SellData();
            SellItem claim = item(10, "10", "RECLAMA Croquetas", 1);
            // The claim line is both a claim and informative; the expected output puts it under
            // the XXXRECLAMACION PLATOXXX header with the RECLAMA prefix dropped from the name.
            claim.setClaimLine(true);
            claim.setInformativo(true);
            SellItem tip = item(0, "TIP", "Gratificacion", 1);
            // The tip is informative but not a claim, and it must stay out of the printed text.
            tip.setInformativo(true);
            table.mis_Articulos.add(claim);
            table.mis_Articulos.add(tip);

            ImpRouterManager.beforeTableCloudSend(activity, table);

            String text = new String(received.get(10, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1);
            assertTrue(text, text.contains("XXXRECLAMACION PLATOXXX\n1 x Croquetas\n"));
            assertFalse(text, text.contains("Gratificacion"));
        }
    }

    @Test
    public void failedPrinterLeavesTheBlockPendingUntilARetryPrintsIt() throws Exception {
        int closedPort;
        // Binding and then closing a socket yields a loopback port with nothing listening, so the
        // first print attempt fails.
        try (ServerSocket unused = listener()) {
            closedPort = unused.getLocalPort();
        }
        addPrinter(closedPort);

        ImpRouterManager.beforeSaleCloudSend(activity, sale());

        waitUntil(() -> ImpRouterPendingCommands.countErrorBlocks() > 0);
        List<ImpRouterPendingCommands.PendingBlock> pending = ImpRouterPendingCommands.listErrorBlocks();
        assertEquals(1, pending.size());
        assertEquals("error", pending.get(0).status);
        try (ServerSocket printer = listener()) {
            CompletableFuture<byte[]> received = receive(printer);
            ContentValues port = new ContentValues();
            port.put("port", printer.getLocalPort());
            // The only change before the retry is the port of printer 1, now pointed at a live
            // listener.
            db.update("improuter_printers", port, "id = ?", new String[]{"1"});

            assertTrue(ImpRouterPendingCommands.retryBlock(pending.get(0).blockGuid).success);
            String text = new String(received.get(10, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1);
            assertTrue(text, text.contains("2 x Croquetas"));
            assertEquals(0, ImpRouterPendingCommands.countErrorBlocks());
        }
    }

    /**
     * Returns without failing after ten seconds even if the condition never held; callers assert
     * afterwards.
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(50);
    }

    private SellData sale() {
        SellData sale = new SellData();
        sale.mis_Articulos.add(item(10, "10", "Croquetas", 2));
        sale.mis_Articulos.add(item(20, "20", "Calamares", 1));
        sale.mis_Articulos.add(item(30, "30", "Cerveza", 1));
        return sale;
    }

    private static SellItem item(int id, String plu, String name, double quantity) {
        SellItem item = new SellItem();
        item.setid_articulo(id);
        item.setPlu(plu);
        item.setNombre(name);
        item.setQuantity(quantity);
        return item;
    }

    private void addPrinter(int port) {
        insert("improuter_printers", "id", 1, "name", "Cocina", "ip", "127.0.0.1", "port", port,
                "is_check_status_before_print", 0);
    }

    private void insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        // Arguments are name and value pairs, and every value goes in through String.valueOf; an
        // odd count would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        db.insertOrThrow(table, null, values);
    }

    private static ServerSocket listener() throws Exception {
        // Port 0 picks a free port, the backlog of 1 allows one pending connection, and the socket
        // binds to loopback only.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /** Stores what one client sends until it closes the connection. */
    private static CompletableFuture<byte[]> receive(ServerSocket server) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads until read returns -1, so the future completes only when the printer
                // connection is closed by the sender.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toByteArray();
            } catch (Exception e) {
                // Wraps checked exceptions so supplyAsync can carry them; get then throws
                // ExecutionException.
                throw new RuntimeException(e);
            }
        });
    }
}
