/*
 * Keeps money as whole centavos in long values. It parses operator text, applies fixed or
 * percentage discounts, multiplies line items, formats amounts for es-MX, and proposes up to three
 * cash amounts above a total. BigDecimal and exact Math methods raise exceptions instead of
 * silently rounding or wrapping.
 */
package tech.elsaria.pos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.TreeSet;

final class Money {
  /** Convierte una cantidad MXN escrita por la persona operadora a centavos exactos. */
  static long cents(String value) {
    // Worked example: "$1,234.5" becomes "1234.5", then 1234.50, then 123450. "1.005" throws
    // ArithmeticException because UNNECESSARY forbids rounding, and non-numeric text throws
    // NumberFormatException.
    String text = value.trim().replace("$", "").replace(",", "").replace("\u00a0", "").replace(" ", "");
    return new BigDecimal(text).setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).longValueExact();
  }

  /** Calcula el descuento en centavos; los porcentajes van en centésimas y se redondean HALF_UP. */
  static long discount(long subtotal, String type, long value) {
    if (value < 0 || "percent".equals(type) && value > 10000) throw new IllegalArgumentException("Descuento inválido.");
    // Worked example: a subtotal of 1999 at a value of 1250 (12.50%) gives 1999 × 1250 / 10000 =
    // 249.875, which rounds to 250. Any type other than "percent" is taken as fixed cents.
    long discount = "percent".equals(type)
        ? BigDecimal.valueOf(subtotal).multiply(BigDecimal.valueOf(value))
            .divide(BigDecimal.valueOf(10000), 0, RoundingMode.HALF_UP).longValueExact()
        : value;
    if (discount > subtotal) throw new IllegalArgumentException("Descuento superior al total.");
    return discount;
  }

  /** Formatea centavos con el formato de moneda de es-MX. */
  static String format(long cents) {
    return NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-MX"))
        .format(BigDecimal.valueOf(cents, 2));
  }

  /** Calcula una partida de venta con desbordamiento seguro. */
  static long line(long unit, int quantity) {
    if (unit < 0 || quantity < 1) throw new IllegalArgumentException("Cantidad o precio inválidos.");
    // Throws ArithmeticException on overflow. A unit of 0 is allowed.
    return Math.multiplyExact(unit, quantity);
  }

  /** Genera billetes y monedas MXN relevantes para pagos en efectivo. */
  static long[] suggestions(long total) {
    return suggestions(total, "MXN");
  }

  static long[] suggestions(long total, String currency) {
    if (total < 0 || total > 9_007_199_254_740_991L) throw new IllegalArgumentException("Total inválido.");
    if (!currency.equals("MXN") && !currency.equals("USD")) throw new IllegalArgumentException("Moneda no disponible.");
    if (total == 0) return new long[0];
    long[] notes = currency.equals("USD")
        ? new long[] {100, 200, 500, 1_000, 2_000, 5_000, 10_000}
        : new long[] {2_000, 5_000, 10_000, 20_000, 50_000, 100_000};
    long[] coins = currency.equals("USD")
        ? new long[] {1, 5, 10, 25, 50, 100}
        : new long[] {10, 20, 50, 100, 200, 500, 1_000, 2_000};
    long largest = notes[notes.length - 1];
    TreeSet<Long> values = new TreeSet<>();
    // Worked example: an MXN total of 1500 collects all six notes plus the 2000 coin. The TreeSet
    // merges the duplicate 2000, so the result is 2000, 5000, 10000.
    for (long note : notes) if (note > total) values.add(note);
    if (total < notes[0]) for (long coin : coins) if (coin > total) values.add(coin);
    // Worked example: 123456 MXN skips the 2000 step (below 100000/20) and rounds up to 125000,
    // 130000, 140000 and so on.
    if (total >= largest) {
      for (long step : notes) {
        if (step < largest / 20) continue;
        long rounded = (total + step - 1) / step * step;
        if (rounded > total && rounded <= 9_007_199_254_740_991L) values.add(rounded);
      }
      // This runs when the total is a multiple of every used step. For example, 100000 yields
      // 200000, 300000 and 400000.
      if (values.isEmpty()) {
        for (int i = 1; i <= 3; i++) {
          long rounded = (total / largest + i) * largest;
          if (rounded <= 9_007_199_254_740_991L) values.add(rounded);
        }
      }
    }
    return values.stream().limit(3).mapToLong(Long::longValue).toArray();
  }
}
