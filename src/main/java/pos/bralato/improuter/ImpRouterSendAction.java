/*
 * Plain holder for one improuter_send_actions row's integer columns.
 */
package pos.bralato.improuter;

final class ImpRouterSendAction {
    int id;
    int sendTemplateId;
    int printerId;
    int orderFormatId;
}
