/*
 * Plain holder for one improuter_send_operations row, text fields non-null.
 */
package pos.bralato.improuter;

final class ImpRouterSendOperation {
    int id;
    int posId;
    int fromTableNumber;
    int toTableNumber;
    String plu = "";
    String category = "";
    int sendTemplateId;
}
