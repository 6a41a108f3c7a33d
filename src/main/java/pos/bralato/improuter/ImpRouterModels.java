/*
 * Empty holder class; its private constructor prevents instances.
 */
package pos.bralato.improuter;

final class ImpRouterModels {
    private ImpRouterModels() {
    }

}
