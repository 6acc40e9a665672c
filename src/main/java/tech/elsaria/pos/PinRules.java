/*
 * Accepts exactly four or six ASCII digits; null fails.
 */
package tech.elsaria.pos;

final class PinRules { static boolean valid(String value) { return value != null && value.matches("(?:[0-9]{4}|[0-9]{6})"); } }
