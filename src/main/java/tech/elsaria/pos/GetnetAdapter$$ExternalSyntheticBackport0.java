/*
 * Declares an empty final class with no fields or methods.
 */
package tech.elsaria.pos;

public final class GetnetAdapter$$ExternalSyntheticBackport0 {
}
