/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package pos.bralato;

public final class AppLog$$ExternalSyntheticApiModelOutline0 {
}
