/*
 * Package-private holder of three strings, each defaulting to empty rather than null.
 */
package pos.bralato.improuter;

final class ImpRouterAdditive {
    String name = "";
    String conSin = "";
    String doubleText = "";
}
