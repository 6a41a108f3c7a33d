/*
 * Plain holder for one improuter_send_templates row, name defaulting empty.
 */
package pos.bralato.improuter;

final class ImpRouterSendTemplate {
    int id;
    String name = "";
    boolean noPrint;
}
