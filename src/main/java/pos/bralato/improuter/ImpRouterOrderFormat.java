/*
 * Mutable order-format record: an id and seven text fields, each starting empty.
 */
package pos.bralato.improuter;

final class ImpRouterOrderFormat {
    int id;
    String name = "";
    String title = "";
    String body = "";
    String footer = "";
    String additivesTitle = "";
    String additivesBody = "";
    String additivesFooter = "";
}
