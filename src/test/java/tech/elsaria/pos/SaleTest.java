/*
 * Drives the sale screen through Screen after pairing and unlocking with a PIN. It checks the
 * cart, discount, cash payment and server record online, and the device journal offline. It then
 * tests the plain rules underneath: money, scanning, the journal, offline discounts, language and
 * the card terminal adapter. Network state lives in a shared hosts file and language in a static
 * flag, so both are put back after every test.
 */
package tech.elsaria.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sale screen online and offline, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {
  /**
   * Runs after every test, even a failing one, so a test that cut the network or switched to
   * English cannot leave the next test in that state.
   */
  @After public void reset() throws Exception {
    Screen.network(true);
    UILanguage.english = false;
  }

  @Test public void aSaleOnlineReachesTheServer() throws Exception {
    Screen screen = new Screen().pairAndUnlock("1234");
    // The barcode adds the item that later shows as the 1 L water line, and the second café tap
    // raises the café line to quantity 2 rather than adding a second line.
    screen.tap("Café de olla").scan("7501000000028").tap("Rebanada de pastel").tap("Café de olla");
    // A code with no product only shows a notice and leaves the cart as it was.
    screen.scan("7509999999999");
    assertTrue(screen.text().contains("Código no encontrado."));
    // A leftward swipe removes the whole line, so the cake slice is gone rather than reduced by
    // one.
    screen.swipe("Rebanada de pastel");
    // Line totals are price times quantity: two cafés at 3500 cents give 7000, shown as $70.00,
    // and the subtotal is 7000 + 1850 = 8850.
    assertTrue(screen.text().contains("2 × Café de olla · $70.00\n1 × Agua natural 1 L · $18.50\n"));
    assertFalse(screen.text().contains("1 × Rebanada"));

    // The discount of 10 is read as a percentage: 10% of 8850 cents is 885, leaving 7965, so 50
    // received is short and charging is refused while the draft stays.
    screen.type("Importe del descuento", "10").type("Importe recibido", "50").tap("Cobrar");
    assertTrue(screen.text().contains("Subtotal · $88.50\nDescuento · $8.85\nTotal · $79.65\n"));
    assertTrue(screen.text().contains("El efectivo recibido no cubre el total."));
    // $100.00 is the first suggestion for 7965 (see moneyRules); tapping it fills the received
    // amount, and the confirmed sale empties the cart.
    screen.tap("$100.00").tap("Cobrar");
    assertTrue(screen.text().contains("Venta confirmada."));
    assertTrue(screen.text().contains("Tu venta está vacía"));

    // The newest server entry is this sale, with amounts in cents: change is 10000 − 7965 = 2035.
    JSONArray sales = Screen.server().getJSONArray("sales");
    JSONObject sale = sales.getJSONObject(sales.length() - 1);
    assertEquals(screen.activity.api.deviceId, sale.getString("deviceId"));
    assertEquals(7965, sale.getLong("total"));
    assertEquals(885, sale.getJSONObject("discount").getLong("amount"));
    assertEquals(2035, sale.getJSONObject("payment").getLong("change"));
    assertEquals(2, sale.getJSONArray("lines").getJSONObject(0).getInt("quantity"));

    // The chosen payment terminal is stored under a key built from the API key and is marked with
    // a check on screen.
    screen.tap("Getnet Smart / GSMART · App a App");
    assertEquals("Getnet Smart / GSMART · App a App", screen.activity.store.get("terminal:" + screen.activity.api.key()));
    assertTrue(screen.text().contains("✓ Getnet Smart"));
  }

  @Test public void aSaleWithoutTheServerIsQueuedAndACashiersDiscountRefused() throws Exception {
    // PIN 1111 belongs to the user whose actor id later appears on the queued operation.
    Screen screen = new Screen().pairAndUnlock("1111");
    Screen.network(false);
    // With the hosts file empty the server cannot be reached, so the sale goes to the device
    // journal; 2000 received for the 1850-cent water leaves 150 change.
    screen.tap("Agua natural 1 L").type("Importe recibido", "20").tap("Cobrar");
    assertTrue(screen.text().contains("Venta guardada en este equipo. Pendiente de sincronizar."));
    assertTrue(screen.text().contains("Sin conexión · 1 operaciones pendientes"));
    JSONObject queued = screen.activity.journal.read().getJSONObject(0);
    assertEquals("emp-103", queued.getString("actor"));
    assertFalse(queued.has("cashAction"));
    assertEquals(150, queued.getJSONObject("payload").getJSONObject("payment").getLong("change"));

    screen.tap("Agua natural 1 L").type("Importe del descuento", "5");
    // Switching this user's discount to percent needs online authorization, so it is refused: the
    // cart and the typed amount are kept and the charge button is not shown.
    screen.tap("Porcentaje");
    assertTrue(screen.text().contains("Este descuento requiere autorización en línea. El borrador se conserva."));
    assertTrue(screen.text().contains("1 × Agua natural 1 L"));
    assertTrue(screen.text().contains("[Importe del descuento: 5]\nMonto fijo\n"));
    assertFalse(screen.text().contains("Cobrar"));
  }

  @Test public void moneyRules() {
    // Parsing drops the dollar sign, spaces and commas, so "12,5" becomes 125 pesos, 12500 cents.
    // More than two decimals fails with ArithmeticException, and words fail to parse.
    assertEquals(123450, Money.cents(" $1,234.50 "));
    assertEquals(12500, Money.cents("12,5"));
    assertThrows(ArithmeticException.class, () -> Money.cents("1.234"));
    assertThrows(NumberFormatException.class, () -> Money.cents("doce"));

    // Percent values are hundredths of a percent: 1250 is 12.5%, and 12.5% of 1999 is 249.875,
    // rounded to 250. Over 10000 (100%), a fixed amount above the base, or a negative amount is
    // refused.
    assertEquals(250, Money.discount(1999, "percent", 1250));
    assertEquals(500, Money.discount(1999, "fixed", 500));
    assertThrows(IllegalArgumentException.class, () -> Money.discount(1999, "percent", 10001));
    assertThrows(IllegalArgumentException.class, () -> Money.discount(1999, "fixed", 2000));
    assertThrows(IllegalArgumentException.class, () -> Money.discount(1999, "fixed", -1));

    // Quantity 0 is refused, and an overflowing product throws instead of wrapping.
    assertEquals(7000, Money.line(3500, 2));
    assertThrows(IllegalArgumentException.class, () -> Money.line(3500, 0));
    assertThrows(ArithmeticException.class, () -> Money.line(Long.MAX_VALUE, 2));

    // Suggestions are three cash amounts above the total. For 7965 they are 10000, 20000 and
    // 50000; for 123456 they are 125000, 130000 and 140000. A zero total gives none, and EUR is
    // refused.
    assertArrayEquals(new long[] {10000, 20000, 50000}, Money.suggestions(7965));
    assertArrayEquals(new long[] {200, 500, 1000}, Money.suggestions(150));
    assertArrayEquals(new long[] {125000, 130000, 140000}, Money.suggestions(123456));
    assertArrayEquals(new long[0], Money.suggestions(0));
    assertThrows(IllegalArgumentException.class, () -> Money.suggestions(100, "EUR"));
    assertEquals("$1,234.50", Money.format(123450));
  }

  @Test public void scannerRules() {
    // The buffer takes one character with a time in milliseconds and returns a code only when a
    // terminator arrives.
    ScannerBuffer scanner = new ScannerBuffer();
    for (char ch : "750".toCharArray()) assertNull(scanner.accept(ch, 1000));
    // Tab, carriage return and newline all end a code, and a terminator with nothing buffered
    // yields null.
    assertEquals("750", scanner.accept('\t', 1100));
    assertNull(scanner.accept('\n', 1200));
    // The 1001 ms gap before '2' drops the waiting '1', while the 100 ms gap before the tab in the
    // first scan kept "750".
    scanner.accept('1', 2000);
    scanner.accept('2', 3001);
    assertEquals("2", scanner.accept('\r', 3002));
    // These 121 characters are too many, so their terminator yields nothing.
    for (int i = 0; i <= 120; i++) scanner.accept('9', 4000);
    assertNull(scanner.accept('\n', 4000));
    // The escape character does not become part of the next code.
    scanner.accept('\u001b', 5000);
    scanner.accept('7', 5000);
    assertEquals("7", scanner.accept('\n', 5000));
  }

  @Test public void journalAndOfflineDiscountRules() throws Exception {
    OfflineJournal journal = new OfflineJournal(new SecureStore(RuntimeEnvironment.getApplication()), "w:d");
    JSONObject item = new JSONObject().put("payload", new JSONObject().put("requestId", "r-1")).put("actor", "admin");
    // Entries are deduplicated by payload requestId, so appending r-1 twice keeps one; an entry
    // without an actor is refused.
    journal.append(item);
    assertEquals(1, journal.append(item).length());
    assertThrows(Exception.class, () -> journal.append(new JSONObject().put("payload", new JSONObject().put("requestId", "r-2"))));
    // Acknowledging with two different ids is refused, while ("r-1", "r-1") removes the entry.
    assertThrows(Exception.class, () -> journal.acknowledge("r-1", "r-9"));
    assertEquals(0, journal.acknowledge("r-1", "r-1").length());

    JSONArray full = new JSONArray();
    for (int i = 0; i < 1000; i++) full.put(new JSONObject().put("payload", new JSONObject().put("requestId", "q-" + i)).put("actor", "admin"));
    // Writing 1000 entries straight into the vault fills the journal: a new entry is then refused,
    // but a duplicate is still accepted and the count stays 1000.
    journal.vault.put(journal.key, full.toString());
    assertThrows(Exception.class, () -> journal.append(item));
    assertEquals(1000, journal.append(full.getJSONObject(5)).length());

    // Offline, an admin may give a fixed 100 on a 1000 base and a cashier's zero percent passes. A
    // manager's 1 percent is refused as a security error, and an amount above the base is refused.
    assertEquals(100, OfflineDiscounts.amount("admin", "fixed", 100, 1000));
    assertEquals(0, OfflineDiscounts.amount("cashier", "percent", 0, 1000));
    assertThrows(SecurityException.class, () -> OfflineDiscounts.amount("manager", "percent", 1, 1000));
    assertThrows(IllegalArgumentException.class, () -> OfflineDiscounts.amount("admin", "fixed", 2000, 1000));
  }

  @Test public void languageRules() {
    // Text passes through unchanged unless the static flag is set. Numbers and amounts inside a
    // known phrase carry over into English, while a phrase with extra words stays untranslated.
    assertEquals("Venta actual", UILanguage.text("Venta actual"));
    UILanguage.english = true;
    assertEquals("Current sale", UILanguage.text("Venta actual"));
    assertEquals("Scanner · Calibrated mode", UILanguage.text("Lector · Modo calibrado"));
    assertEquals("☾  Switch to dark mode", UILanguage.text("☾  Activar modo noche"));
    assertEquals("Offline · 3 pending operations", UILanguage.text("Sin conexión · 3 operaciones pendientes"));
    assertEquals("3 items", UILanguage.text("3 artículos"));
    assertEquals("Cash · $5.00", UILanguage.text("Efectivo · $5.00"));
    assertEquals("Hay 3 artículos", UILanguage.text("Hay 3 artículos"));
  }

  @Test public void getnetRules() throws Exception {
    // Cents go out as decimal units, 1234 as "12.34"; a short reference, a zero amount or a blank
    // license is refused.
    JSONObject request = GetnetAdapter.sandboxRequest(1234, "VENTA-0001", "lic");
    assertEquals("12.34", request.getString("TrxAmount"));
    assertThrows(Exception.class, () -> GetnetAdapter.sandboxRequest(1234, "corta", "lic"));
    assertThrows(Exception.class, () -> GetnetAdapter.sandboxRequest(0, "VENTA-0001", "lic"));
    assertThrows(Exception.class, () -> GetnetAdapter.sandboxRequest(1234, "VENTA-0001", " "));

    JSONObject answer = new JSONObject().put("TrxResult", "approved").put("TrxReference", "VENTA-0001")
        .put("TrxAmount", "12.34").put("TrxCurrency", "mxn").put("TrxDevice", "T1").put("TrxAuth", "A1");
    // The answer is accepted only when it names the expected device; a different device, or a
    // missing amount, makes it fail.
    assertTrue(GetnetAdapter.matches(answer, 1234, "VENTA-0001", "T1"));
    assertFalse(GetnetAdapter.matches(answer, 1234, "VENTA-0001", "T2"));
    answer.remove("TrxAmount");
    assertFalse(GetnetAdapter.matches(answer, 1234, "VENTA-0001", "T1"));
  }
}
