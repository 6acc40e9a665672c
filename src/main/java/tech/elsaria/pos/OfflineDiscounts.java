/*
 * Computes a discount through Money.discount, but throws for any positive discount value unless
 * the role is admin.
 */
package tech.elsaria.pos;

final class OfflineDiscounts {
  static long amount(String role, String type, long value, long subtotal) {
    long result = Money.discount(subtotal, type, value);
    if (value > 0 && !"admin".equals(role)) throw new SecurityException("Este descuento requiere autorización en línea. El borrador se conserva.");
    return result;
  }
}
