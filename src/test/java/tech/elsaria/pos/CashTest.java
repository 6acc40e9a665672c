/*
 * Drives the cash shift through Screen's taps and typing, online and with the network off, and
 * checks both the screen text and the server's shifts and movements. The rejection test fills the
 * journal directly and calls sendQueue(); the last two tests call OfflineCash and BindingRules on
 * their own.
 */
package tech.elsaria.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cash shift online and offline, sending the queue, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CashTest {
  /**
   * Turns the network back on after every test, so a test that went offline cannot leave the next
   * one offline.
   */
  @After public void reset() throws Exception {
    Screen.network(true);
  }

  static JSONObject shift(String id) throws Exception {
    JSONArray shifts = Screen.server().getJSONArray("shifts");
    for (int i = 0; i < shifts.length(); i++) if (shifts.getJSONObject(i).getString("id").equals(id)) return shifts.getJSONObject(i);
    // A missing shift fails the test with its id.
    throw new AssertionError("No shift " + id);
  }

  /**
   * Lists the shift's movements as type plus amount in cents, in server order, for example "in5000
   * out2000 ".
   */
  static String movements(String shiftId) throws Exception {
    StringBuilder out = new StringBuilder();
    JSONArray moves = Screen.server().getJSONArray("cashMovements");
    for (int i = 0; i < moves.length(); i++) {
      JSONObject move = moves.getJSONObject(i);
      if (move.getString("shiftId").equals(shiftId)) out.append(move.getString("type")).append(move.getLong("amount")).append(' ');
    }
    return out.toString();
  }

  @Test public void aShiftOnline() throws Exception {
    Screen screen = new Screen().pairAndUnlock("2222").tap("Caja");
    assertTrue(screen.text().contains("○ Turno cerrado"));
    screen.type("Fondo inicial", "500").tap("Abrir turno");
    assertTrue(screen.text().contains("● Caja abierta"));
    // A zero amount fails validation before anything is sent, and the drafts are kept, so the next
    // Entrada reuses the reason Cambio.
    screen.type("Importe", "0").type("Motivo", "Cambio").tap("Entrada");
    assertTrue(screen.text().contains("Indica un importe positivo y un motivo."));
    // A successful action clears its fields, so Salida has to type both the amount and the reason
    // again.
    screen.type("Importe", "50").tap("Entrada").type("Importe", "20").type("Motivo", "Hielo").tap("Salida");
    assertTrue(screen.text().contains("Entrada · $50.00 · Cambio\nSalida · $20.00 · Hielo\n"));
    // The shift id is read while the shift is still open.
    String id = screen.activity.state.getJSONArray("shifts").getJSONObject(0).getString("id");
    screen.type("Efectivo contado", "530").tap("Cerrar turno");
    assertTrue(screen.text().contains("○ Turno cerrado"));

    JSONObject held = shift(id);
    // Opening 500 and counting 530 are stored as 50000 and 53000 cents.
    assertEquals(50000, held.getLong("opening"));
    assertEquals(53000, held.getLong("counted"));
    assertFalse(held.isNull("closedAt"));
    assertEquals("in5000 out2000 ", movements(id));
  }

  @Test public void aShiftOfflineIsShownFromTheQueueAndSentWhenTheServerIsBack() throws Exception {
    Screen screen = new Screen().pairAndUnlock("1234").tap("Caja");
    // With the network off, each act() finds the server unavailable and queues the action.
    Screen.network(false);
    screen.type("Fondo inicial", "100").tap("Abrir turno");
    assertTrue(screen.text().contains("Operación guardada en el equipo. Se sincronizará automáticamente."));
    // The overlay from the queue shows the offline shift as open.
    assertTrue(screen.text().contains("● Caja abierta"));
    screen.type("Importe", "10").type("Motivo", "Fondo").tap("Entrada");
    assertTrue(screen.text().contains("Entrada · $10.00 · Fondo"));
    screen.type("Efectivo contado", "110").tap("Cerrar turno");
    // The opening, the movement and the closing are three queued items.
    assertTrue(screen.text().contains("Sin conexión · 3 operaciones pendientes\n○ Turno cerrado"));
    // The queued opening's requestId also serves as the shift's id on the server.
    String id = screen.activity.journal.read().getJSONObject(0).getJSONObject("payload").getString("requestId");

    Screen.network(true);
    // The refresh sends all three items, empties the queue, and stores counted 110 as 11000.
    screen.tap("Actualizar datos");
    assertTrue(screen.text().contains("Conectado · 0 operaciones pendientes\n○ Turno cerrado"));
    assertEquals(11000, shift(id).getLong("counted"));
    assertEquals("in1000 ", movements(id));
  }

  @Test public void aRejectedItemIsKeptForAConflictAndDroppedForABadRequest() throws Exception {
    MainActivity activity = new Screen().pairAndUnlock("1234").activity;
    JSONObject open = new JSONObject().put("requestId", "open-" + activity.api.deviceId).put("opening", 0);
    activity.journal.append(new JSONObject().put("payload", open).put("actor", "admin").put("cashAction", "open"));
    activity.journal.append(new JSONObject().put("actor", "admin").put("cashAction", "cash-movement").put("payload", new JSONObject()
        .put("requestId", "move-" + activity.api.deviceId).put("shiftId", "unknown").put("type", "in").put("amount", 5).put("reason", "x")));
    // A stale revision of 0 gets the first item refused with 409, which is retryable, so both
    // items stay queued.
    activity.state.put("revision", 0);
    activity.sendQueue();
    assertEquals(2, activity.journal.read().length());
    assertTrue(activity.message.endsWith("[409]"));

    // With the current revision the opening is accepted and the movement for an unknown shift is
    // refused with 400 and dropped.
    activity.loadState();
    activity.sendQueue();
    assertEquals(0, activity.journal.read().length());
    assertEquals("El turno no está abierto en esta caja. [400]", activity.message);
    // Dropping the movement leaves the shift that was opened open.
    assertTrue(shift(open.getString("requestId")).isNull("closedAt"));
  }

  @Test public void cashRules() throws Exception {
    // Zero is allowed for opening and counted; a negative opening, a count of 2^53 and a close
    // without counted are rejected.
    OfflineCash.validate("open", new JSONObject().put("opening", 0));
    OfflineCash.validate("close", new JSONObject().put("counted", 0));
    assertThrows(Exception.class, () -> OfflineCash.validate("open", new JSONObject().put("opening", -1)));
    assertThrows(Exception.class, () -> OfflineCash.validate("close", new JSONObject().put("counted", 9007199254740992L)));
    assertThrows(Exception.class, () -> OfflineCash.validate("close", new JSONObject().put("amount", 1)));
    JSONObject move = new JSONObject().put("amount", 5).put("type", "in").put("reason", "Cambio");
    OfflineCash.validate("cash-movement", move);
    // Each bad field on its own (zero amount, an unknown type, a blank reason) rejects the
    // movement.
    for (Object[] bad : new Object[][] {{"amount", 0}, {"type", "x"}, {"reason", "  "}}) {
      JSONObject item = new JSONObject(move.toString()).put((String) bad[0], bad[1]);
      assertThrows(Exception.class, () -> OfflineCash.validate("cash-movement", item));
    }

    // Holds a sale without cashAction, opening o1, an outgoing movement on o1, and a close for
    // shift zz, which does not exist.
    JSONArray queue = new JSONArray()
        .put(new JSONObject().put("payload", new JSONObject().put("requestId", "s1").put("total", 1)))
        .put(new JSONObject().put("cashAction", "open").put("date", "d1").put("payload", new JSONObject().put("requestId", "o1").put("opening", 100)))
        .put(new JSONObject().put("cashAction", "cash-movement").put("payload", new JSONObject().put("requestId", "m1")
            .put("shiftId", "o1").put("type", "out").put("amount", 5).put("reason", "r")))
        .put(new JSONObject().put("cashAction", "close").put("date", "d2").put("payload", new JSONObject().put("requestId", "c1").put("shiftId", "zz").put("counted", 7)));
    JSONObject state = new JSONObject();
    OfflineCash.overlay(state, queue);
    // Applying the overlay twice still gives one shift and one movement, and the close for zz
    // leaves o1 open.
    OfflineCash.overlay(state, queue);
    assertEquals(1, state.getJSONArray("shifts").length());
    assertEquals(1, state.getJSONArray("cashMovements").length());
    assertTrue(state.getJSONArray("shifts").getJSONObject(0).isNull("closedAt"));
    queue.getJSONObject(3).getJSONObject("payload").put("shiftId", "o1");
    OfflineCash.overlay(state, queue);
    // Once the close targets o1, the overlay closes it with counted 7.
    assertEquals(7, state.getJSONArray("shifts").getJSONObject(0).getLong("counted"));
  }

  @Test public void pendingIsKeptOnlyForRetryableStatuses() {
    // Only these statuses keep a rejected item queued; success, 400, 404, 422 and server errors do
    // not.
    for (int status : new int[] {401, 403, 409, 423, 428, 429}) assertTrue(BindingRules.preservePending(status));
    for (int status : new int[] {200, 400, 404, 422, 500, 503}) assertFalse(BindingRules.preservePending(status));
  }
}
