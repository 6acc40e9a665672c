/*
 * Declares an empty public final class with no fields or methods.
 */
package tech.elsaria.pos;

public final class Money$$ExternalSyntheticBackport0 {
}
