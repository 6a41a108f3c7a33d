/*
 * Mutable printer record: name, IP, port (9100 by default), four column counts defaulting to 42,
 * 32, 21 and 16, plus further ids, flags and keys.
 */
package pos.bralato.improuter;

final class ImpRouterPrinter {
    int id;
    String name = "";
    String ip = "";
    int port = 9100;
    int letrapColumns = 42;
    int letragColumns = 32;
    int letrapwColumns = 21;
    int letragwColumns = 16;
    int ticketformatId;
    boolean isTotals = true;
    boolean isCheckStatusBeforePrint = true;
    int backupPrinterId;
    String source = "";
    String printerKey = "";
    String documentFormatKey = "";
    String documentFormatSource = "";
}
