/*
 * Declares an empty final class with no fields or methods, so it cannot be subclassed.
 */
package controles;

public final class SalonSceneView$$ExternalSyntheticBackport0 {}
