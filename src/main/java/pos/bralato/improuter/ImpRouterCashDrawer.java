/*
 * Cash drawer entry tied to a printer through printerId, with two command strings.
 */
package pos.bralato.improuter;

final class ImpRouterCashDrawer {
    int id;
    int printerId;
    String name = "";
    String mainDrawerCommand = "";
    String secondaryDrawerCommand = "";
}
