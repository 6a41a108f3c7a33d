/*
 * Plain holder for one table print rule; both printer ids default to 0, matching the table's
 * DEFAULT 0.
 */
package pos.bralato.improuter;

final class ImpRouterTableDocumentPrintRule {
    static final int DESTINATION_ANDROID_CONFIGURED = 0;
    static final int DESTINATION_ANDROID_SELECT = -1;

    int id;
    int fromTableNumber;
    int toTableNumber;
    int totalsPrinterId = DESTINATION_ANDROID_CONFIGURED;
    int proformaPrinterId = DESTINATION_ANDROID_CONFIGURED;
}
