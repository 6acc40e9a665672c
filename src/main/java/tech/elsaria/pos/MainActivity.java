/*
 * Runs the whole point-of-sale screen as one activity that rebuilds its view tree in draw() after
 * every change. The screen shown is pairing while the API is unpaired, then a sign-out prompt,
 * then PIN unlock, and once unlocked a tab bar over either the sale or the cash shift. Server and
 * storage work goes through background() on a single worker thread, and the screen is redrawn on
 * the UI thread when each job ends. Sales and cash actions pass through act(), which posts them
 * online or appends them to the OfflineJournal; sendQueue() later replays that journal oldest
 * first. Typed text lives in drafts, keyed by each field's Spanish hint, while cart, who, state
 * and online are shared by every screen.
 */
package tech.elsaria.pos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher activity: pairing, PIN unlock (online or from the offline copy), the sale and the
 * cash shift. Views are built in code and every text goes through UILanguage.
 */
public final class MainActivity extends Activity {
  /**
   * Lets background() take lambdas that throw checked exceptions; whatever a job throws reaches
   * fail() on the UI thread.
   */
  interface Job { void run() throws Exception; }

  static final int BLUE = 0xFF0B5CAD;
  /**
   * Being a single thread, it runs jobs one at a time in submission order, so a refresh, an unlock
   * and a sale never overlap.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Collects key characters; accept() returns a whole barcode once one is complete and null until
   * then.
   */
  final ScannerBuffer scanner = new ScannerBuffer();
  final Map<String, String> drafts = new HashMap<>();
  /**
   * Sale lines holding productId, name, unit price in cents and quantity; each product appears at
   * most once because add() raises the quantity instead.
   */
  final List<JSONObject> cart = new ArrayList<>();
  SecureStore store;
  PosApi api;
  OfflineAccess access;
  OfflineJournal journal;
  LinearLayout root;
  /**
   * who is the account returned by the unlock; state is the server state (revision, products,
   * shifts, cashMovements), overlaid with queued cash actions on every draw.
   */
  JSONObject who, state;
  /**
   * online turns true after a successful server call and false as soon as an error counts as
   * unavailable.
   */
  boolean unlocked, online, signingOut;
  /**
   * screen is "Venta" or "Caja", set through menu(); discountType toggles between "percent" and
   * "fixed".
   */
  String screen = "Venta", discountType = "percent";
  /** The message line, kept in Spanish and translated when drawn. */
  String message = "";
  /** Background jobs whose result has not yet reached the screen. */
  int busy;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    store = new SecureStore(this);
    try {
      bind();
    } catch (Exception error) {
      // A stored binding that no longer validates is dropped, so the device can be paired again.
      say(error);
      store.remove("binding");
      // The second attempt runs with the binding removed, and its failure is ignored.
      try { bind(); } catch (Exception ignored) { }
    }
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(24, 24, 24, 24);
    // The ScrollView keeps root, which draw() empties and refills, scrollable when the product
    // list is long.
    ScrollView scroll = new ScrollView(this);
    scroll.addView(root);
    setContentView(scroll);
    draw();
  }

  @Override protected void onDestroy() {
    // Interrupts a running job and discards queued ones, so their UI callbacks never run after the
    // activity is gone.
    worker.shutdownNow();
    super.onDestroy();
  }

  /**
   * Builds the API from the store, then the offline access and journal from api.key(), so both are
   * scoped to the current binding; it runs again after pairing and sign-out so all three follow
   * the new key.
   */
  void bind() throws Exception {
    api = new PosApi(store);
    access = new OfflineAccess(store, api.key());
    journal = new OfflineJournal(store, api.key());
  }

  /** Runs a job on the worker; its failure, or else `after`, is handled back on the UI thread. */
  void background(Job job, Runnable after) {
    // busy is raised here and lowered in the posted callback, so it is only touched on the UI
    // thread.
    busy++;
    message = "";
    worker.execute(() -> {
      Exception failure = null;
      try { job.run(); } catch (Exception error) { failure = error; }
      // Copied into an effectively final variable so the UI-thread lambda can capture it.
      Exception error = failure;
      runOnUiThread(() -> {
        busy--;
        // The `after` step runs only on success, so a failed sale leaves the cart and the amount
        // fields in place.
        if (error == null) { if (after != null) after.run(); } else fail(error);
        draw();
      });
    });
  }

  /** Puts a failure's message on the message line. */
  void say(Exception error) {
    // Falls back to toString() when the exception has no message, so the line shows at least the
    // exception's class.
    message = error.getMessage() == null ? error.toString() : error.getMessage();
  }

  void fail(Exception error) {
    say(error);
    // Only errors that PosApi.unavailable accepts switch the screen offline; a server rejection
    // leaves online unchanged.
    if (PosApi.unavailable(error)) online = false;
  }

  // ---- Views ----

  TextView label(String value) {
    TextView view = new TextView(this);
    view.setText(UILanguage.text(value));
    view.setPadding(0, 8, 0, 8);
    root.addView(view);
    return view;
  }

  Button button(String value, View.OnClickListener click) {
    Button view = new Button(this);
    view.setText(UILanguage.text(value));
    view.setOnClickListener(click);
    root.addView(view);
    return view;
  }

  /** A field keyed by its Spanish hint; what is typed is kept in drafts across redraws. */
  EditText field(String hint, int type) {
    EditText view = new EditText(this);
    view.setHint(UILanguage.text(hint));
    view.setInputType(type);
    // The saved text is restored before the watcher is attached, so restoring it does not write
    // back into drafts.
    view.setText(drafts.getOrDefault(hint, ""));
    view.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
      @Override public void afterTextChanged(Editable s) { drafts.put(hint, s.toString()); }
    });
    root.addView(view);
    return view;
  }

  String draft(String hint) { return drafts.getOrDefault(hint, "").trim(); }

  /** An amount typed in pesos, in cents; an empty field is zero. */
  long cents(String hint) { return draft(hint).isEmpty() ? 0 : Money.cents(draft(hint)); }

  void draw() {
    root.removeAllViews();
    if (!api.paired()) {
      // Resetting both flags means that after a new pairing the PIN screen comes next rather than
      // the sign-out prompt.
      unlocked = signingOut = false;
      label("Bienvenido a tu caja");
      field("Nombre de este equipo", InputType.TYPE_CLASS_TEXT);
      field("Código de vinculación", InputType.TYPE_CLASS_TEXT);
      button("Vincular mi POS", v -> pair());
    } else if (signingOut) {
      label("¿Cerrar la sesión de esta cuenta?");
      label("Para volver a entrar tendrás que vincular el POS desde administración. Los pedidos y ventas del negocio se conservan.");
      button("Cerrar sesión", v -> signOut());
      button("Volver", v -> { signingOut = false; draw(); });
    } else if (!unlocked) {
      field("Usa tu PIN de administrador, gerente o cajero.",
          InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
      button("Entrar a caja", v -> unlock());
      button("Cerrar sesión", v -> { signingOut = true; draw(); });
    } else {
      drawBar();
      try {
        JSONArray queue = journal.read();
        label((online ? "Conectado" : "Sin conexión") + " · " + queue.length() + " operaciones pendientes");
        // Applies queued cash actions to state before drawing, so a shift opened or closed offline
        // shows its status before the queue is sent.
        OfflineCash.overlay(state, queue);
        if (screen.equals("Venta")) drawSale(); else drawCash();
      } catch (Exception error) {
        label(error.getMessage());
      }
    }
    // The message line is drawn last, in red, under whichever screen was chosen.
    if (!message.isEmpty()) label(message).setTextColor(0xFFB42338);
  }

  void drawBar() {
    LinearLayout bar = new LinearLayout(this);
    // Each pair is a Spanish label and an icon name; the label also serves as the key that menu()
    // switches on.
    String[][] items = {{"Venta", "cart"}, {"Caja", "cash"}, {"Actualizar datos", "refresh"},
        {"Bloquear POS", "lock"}, {"Idioma", "more"}};
    for (String[] item : items) {
      LinearLayout cell = new LinearLayout(this);
      cell.setOrientation(LinearLayout.VERTICAL);
      cell.addView(new IconView(this, item[1], BLUE), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 64));
      TextView name = new TextView(this);
      name.setText(UILanguage.text(item[0]));
      name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
      cell.addView(name);
      cell.setOnClickListener(v -> menu(item[0]));
      // A width of zero with weight 1 gives all five cells an equal share of the bar.
      bar.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
    root.addView(bar);
  }

  void menu(String item) {
    message = "";
    switch (item) {
      case "Actualizar datos":
        // Order matters here: loadState() fetches the current revision that sendQueue() sends each
        // queued item with.
        background(() -> { api.enter(); online = true; loadState(); sendQueue(); }, null);
        break;
      case "Bloquear POS":
        // Locking forgets only the account; the cart, state and drafts stay for the next person
        // who unlocks.
        unlocked = false;
        who = null;
        break;
      case "Idioma":
        UILanguage.english = !UILanguage.english;
        break;
      default:
        // Reached by "Venta" and "Caja", which only switch the visible screen.
        screen = item;
    }
    draw();
  }

  // ---- Pairing and unlock ----

  void pair() {
    String code = draft("Código de vinculación"), name = draft("Nombre de este equipo");
    // bind() runs after pairing so the API, access and journal use the new key; the code draft is
    // cleared only on success, and the device name is kept.
    background(() -> { api.pair(code, name); bind(); }, () -> drafts.remove("Código de vinculación"));
  }

  /** Forgets the sign-ins kept for offline use and the binding; the queue stays. */
  void signOut() {
    // Rebinding after the binding is removed rebuilds the API, access and journal from the store
    // without it.
    background(() -> { access.revoke(); store.remove("binding"); bind(); }, null);
  }

  void unlock() {
    String pin = draft("Usa tu PIN de administrador, gerente o cajero.");
    // The PIN is removed from drafts at once, so no redraw puts it back into the field.
    drafts.remove("Usa tu PIN de administrador, gerente o cajero.");
    background(() -> {
      try {
        // The online path enters, loads the PIN policy and unlocks, then remembers the PIN with
        // the account, the result and the session for a later offline unlock.
        api.enter();
        api.loadPinPolicy();
        JSONObject result = api.unlock(pin);
        access.remember(pin, result.getJSONObject("who"), result, api.exportSession());
        who = result.getJSONObject("who");
        online = true;
        loadState();
        sendQueue();
        startService(new Intent(this, AttendanceSyncService.class));
      } catch (Exception error) {
        // Only unavailability falls back to the offline copy; any other error, such as a rejected
        // PIN, is rethrown and shown.
        if (!PosApi.unavailable(error)) throw error;
        // The offline unlock checks the PIN against the remembered accounts, restores that
        // account's session and reads the state kept for offline use.
        JSONObject account = access.unlock(pin);
        api.restoreSession(account.getJSONObject("session"));
        who = account.getJSONObject("who");
        state = access.read("offline-state");
        online = false;
      }
      // Reached by both paths, so the unlocked screen appears whether the unlock happened online
      // or offline.
      unlocked = true;
    }, null);
  }

  /** Reads the state and keeps it for offline use. */
  void loadState() throws Exception {
    state = api.state();
    // Saved under the binding key, so each binding has its own offline copy.
    store.put("offline-state:" + api.key(), state.toString());
  }

  /** Sends the queue oldest first; a rejection that must be retried later stops the sending. */
  void sendQueue() throws Exception {
    // Each item is sent with the current revision and acknowledged with its own requestId and the
    // server's. A status that BindingRules.preservePending accepts (409, for example) stops the
    // loop and keeps that item and every later one; any other rejection, such as 400, drops the
    // item.
    JSONArray queue = journal.read();
    for (int i = 0; i < queue.length(); i++) {
      JSONObject item = queue.getJSONObject(i);
      String id = item.getJSONObject("payload").getString("requestId");
      try {
        // Items without cashAction are sales, because act() only records cashAction for the other
        // actions.
        JSONObject response = api.action(state.getLong("revision"), item.optString("cashAction", "sale"), item.getJSONObject("payload"));
        journal.acknowledge(id, response.getString("requestId"));
      } catch (PosApi.Rejected rejected) {
        say(rejected);
        if (BindingRules.preservePending(rejected.status)) break;
        journal.acknowledge(id, id);
      }
      // State is reloaded after every item, including a dropped one, so the next send carries the
      // new revision.
      loadState();
    }
  }

  /** Sends an action online, or queues it when offline or when the server turns out unavailable. */
  void act(String name, JSONObject payload, Runnable after) {
    // The actor is read on the UI thread before the job starts, since locking the POS clears who.
    String actor = OfflineAccess.actor(who);
    background(() -> {
      if (online) {
        try {
          api.action(state.getLong("revision"), name, payload);
          loadState();
          // A successful online send returns here, so nothing is queued.
          return;
        } catch (Exception error) {
          if (!PosApi.unavailable(error)) throw error;
          online = false;
        }
      }
      // A queued item records the payload, the actor and the time; sendQueue() later sends the
      // payload under the same requestId.
      JSONObject item = new JSONObject().put("payload", payload).put("actor", actor).put("date", Instant.now().toString());
      if (!name.equals("sale")) item.put("cashAction", name);
      journal.append(item);
      // This message is set before `after` runs, so charge() keeps it instead of overwriting it
      // with "Venta confirmada." for a queued sale.
      message = name.equals("sale") ? "Venta guardada en este equipo. Pendiente de sincronizar."
          : "Operación guardada en el equipo. Se sincronizará automáticamente.";
    }, after);
  }

  // ---- Sale ----

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // A keyboard-wedge scanner types the code and ends it with Enter, newline or Tab.
    if (event.getAction() == KeyEvent.ACTION_DOWN && unlocked && screen.equals("Venta")) {
      int key = event.getKeyCode();
      // Enter and Tab are mapped to '\n' and '\t'; any other key passes its Unicode character to
      // the scanner.
      char ch = key == KeyEvent.KEYCODE_ENTER ? '\n' : key == KeyEvent.KEYCODE_TAB ? '\t' : (char) event.getUnicodeChar();
      String code = scanner.accept(ch, event.getEventTime());
      if (code != null) {
        JSONObject product = null;
        // The loop does not stop at the first match, so when two products share a barcode the last
        // one is added.
        for (JSONObject item : products()) if (code.equals(item.optString("barcode"))) product = item;
        if (product == null) message = "Código no encontrado."; else add(product);
        draw();
        // The terminating key is consumed only when a code completes; every other key goes on to
        // the focused view.
        return true;
      }
    }
    return super.dispatchKeyEvent(event);
  }

  List<JSONObject> products() {
    List<JSONObject> list = new ArrayList<>();
    JSONArray items = state.optJSONArray("products");
    // A state without products gives an empty list, so nothing is drawn to tap or scan.
    for (int i = 0; items != null && i < items.length(); i++) list.add(items.optJSONObject(i));
    return list;
  }

  void add(JSONObject product) {
    message = "";
    try {
      // Lines are matched by productId: scanning the same product twice gives a single line with
      // quantity 2.
      for (JSONObject line : cart) if (line.optString("productId").equals(product.optString("id"))) {
        line.put("quantity", line.optInt("quantity") + 1);
        return;
      }
      cart.add(new JSONObject().put("productId", product.optString("id")).put("name", product.optString("name"))
          .put("unit", product.optLong("price")).put("quantity", 1));
    } catch (Exception error) {
      say(error);
    }
  }

  /** A sale line's amount in cents. */
  static long amount(JSONObject line) throws Exception {
    return Money.line(line.getLong("unit"), line.getInt("quantity"));
  }

  /** Subtotal, discount and total in cents; the discount rule depends on the connection. */
  long[] totals() throws Exception {
    long subtotal = 0;
    for (JSONObject line : cart) subtotal += amount(line);
    long value = cents("Importe del descuento");
    // Online the discount comes from Money.discount; offline OfflineDiscounts also takes the
    // account's role. The value goes through cents() even for a percentage, so typing 10 passes
    // 1000.
    long discount = online ? Money.discount(subtotal, discountType, value)
        : OfflineDiscounts.amount(who.optString("role"), discountType, value, subtotal);
    // Index 0 is the subtotal, 1 the discount and 2 the total, which is the subtotal minus the
    // discount.
    return new long[] {subtotal, discount, subtotal - discount};
  }

  void drawSale() throws Exception {
    for (JSONObject product : products()) {
      LinearLayout row = new LinearLayout(this);
      row.addView(new IconView(this, product.optString("icon"), BLUE), new LinearLayout.LayoutParams(64, 64));
      TextView name = new TextView(this);
      name.setText(product.optString("name") + " · " + Money.format(product.optLong("price")));
      row.addView(name);
      row.setOnClickListener(v -> { add(product); draw(); });
      root.addView(row);
    }
    label("Venta actual");
    if (cart.isEmpty()) label("Tu venta está vacía");
    for (JSONObject line : cart) {
      TextView text = new TextView(this);
      text.setText(line.getInt("quantity") + " × " + line.getString("name") + " · "
          + Money.format(amount(line)));
      text.setPadding(0, 16, 0, 16);
      text.setBackgroundColor(0xFFFFFFFF);
      // post() delays the redraw until the swipe callback has returned, because draw() removes the
      // very view that is handling it.
      root.addView(new SwipeRemoveLayout(this, text, () -> { cart.remove(line); root.post(this::draw); }));
    }
    field("Importe del descuento", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    button(discountType.equals("percent") ? "Porcentaje" : "Monto fijo", v -> {
      discountType = discountType.equals("percent") ? "fixed" : "percent";
      draw();
    });
    long[] totals;
    try {
      // If the totals fail, the error is shown and the received-amount field and Cobrar button are
      // left out.
      totals = totals();
    } catch (Exception error) {
      label(error.getMessage());
      totals = null;
    }
    if (totals != null) {
      label(UILanguage.text("Subtotal") + " · " + Money.format(totals[0]));
      label(UILanguage.text("Descuento") + " · " + Money.format(totals[1]));
      label(UILanguage.text("Total") + " · " + Money.format(totals[2]));
      field("Importe recibido", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      for (long value : Money.suggestions(totals[2])) button(Money.format(value), v -> {
        // Turns cents back into pesos text that cents() reads again, for example 12550 becomes
        // "125.50".
        drafts.put("Importe recibido", BigDecimal.valueOf(value, 2).toPlainString());
        draw();
      });
      button("Cobrar", v -> charge());
    }
    label("Terminal Santander / Getnet");
    // The chosen terminal model is stored per binding key; when nothing is stored, the first model
    // in the list is ticked.
    String chosen = store.get("terminal:" + api.key());
    for (String model : GetnetAdapter.MODELS) {
      // && binds tighter than ||, so the first model is ticked only when nothing has been chosen.
      boolean marked = model.equals(chosen) || chosen.isEmpty() && model.equals(GetnetAdapter.MODELS[0]);
      TextView item = label(model);
      item.setText((marked ? "✓ " : "") + item.getText());
      item.setOnClickListener(v -> { store.put("terminal:" + api.key(), model); draw(); });
    }
  }

  void charge() {
    try {
      // The empty cart is checked first, then the totals, then whether the cash received covers
      // the total.
      if (cart.isEmpty()) throw new Exception("Tu venta está vacía");
      long[] totals = totals();
      long received = cents("Importe recibido");
      if (received < totals[2]) throw new Exception("El efectivo recibido no cubre el total.");
      JSONArray lines = new JSONArray();
      for (JSONObject line : cart) lines.put(new JSONObject().put("productId", line.getString("productId"))
          .put("quantity", line.getInt("quantity")).put("unit", line.getLong("unit"))
          .put("amount", amount(line)));
      // Each charge gets a new UUID as its requestId, which sendQueue() later uses to acknowledge
      // the queued sale.
      JSONObject payload = new JSONObject().put("requestId", UUID.randomUUID().toString()).put("lines", lines)
          .put("subtotal", totals[0])
          .put("discount", new JSONObject().put("type", discountType).put("value", cents("Importe del descuento")).put("amount", totals[1]))
          .put("total", totals[2])
          .put("payment", new JSONObject().put("method", "cash").put("received", received).put("change", received - totals[2]));
      act("sale", payload, () -> {
        cart.clear();
        drafts.remove("Importe del descuento");
        drafts.remove("Importe recibido");
        // Only a sale sent online still has an empty message at this point, so only it reads
        // "Venta confirmada.".
        if (message.isEmpty()) message = "Venta confirmada.";
      });
    } catch (Exception error) {
      say(error);
      draw();
    }
  }

  // ---- Cash shift ----

  void drawCash() throws Exception {
    JSONObject open = null;
    JSONArray shifts = state.getJSONArray("shifts");
    // The open shift is the last one whose closedAt is null; when there is none, the screen offers
    // to open one.
    for (int i = 0; i < shifts.length(); i++) if (shifts.getJSONObject(i).isNull("closedAt")) open = shifts.getJSONObject(i);
    if (open == null) {
      label("○ Turno cerrado");
      field("Fondo inicial", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      button("Abrir turno", v -> cash("open", () -> new JSONObject().put("opening", cents("Fondo inicial")), "Fondo inicial"));
      return;
    }
    String shiftId = open.getString("id");
    label("● Caja abierta");
    field("Importe", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    field("Motivo", InputType.TYPE_CLASS_TEXT);
    // Both buttons share one payload builder, and each captures its own "in" or "out" type.
    for (String type : new String[] {"in", "out"}) button(type.equals("in") ? "Entrada" : "Salida", v -> cash("cash-movement",
        () -> new JSONObject().put("shiftId", shiftId).put("type", type).put("amount", cents("Importe")).put("reason", draft("Motivo")),
        "Importe", "Motivo"));
    label("Movimientos de caja");
    JSONArray moves = state.getJSONArray("cashMovements");
    boolean none = true;
    for (int i = 0; i < moves.length(); i++) {
      JSONObject move = moves.getJSONObject(i);
      // Only movements that belong to the open shift are listed.
      if (!move.optString("shiftId").equals(shiftId)) continue;
      none = false;
      label(UILanguage.text(move.optString("type").equals("in") ? "Entrada" : "Salida") + " · "
          + Money.format(move.optLong("amount")) + " · " + move.optString("reason"));
    }
    if (none) label("No hay movimientos registrados en este turno.");
    field("Efectivo contado", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    button("Cerrar turno", v -> cash("close", () -> new JSONObject().put("shiftId", shiftId).put("counted", cents("Efectivo contado")), "Efectivo contado"));
  }

  /**
   * Lets the payload builder throw, so a bad amount fails inside cash() and is shown there.
   */
  interface Payload { JSONObject make() throws Exception; }

  /** Builds, checks and sends a cash action; the fields it read are cleared once it is through. */
  void cash(String name, Payload make, String... fields) {
    try {
      // The payload is built when the button is tapped, from the current drafts, and validated
      // before act(), so an invalid amount is reported without a send or queueing; the fields stay
      // filled after a failure.
      JSONObject payload = make.make().put("requestId", UUID.randomUUID().toString());
      OfflineCash.validate(name, payload);
      act(name, payload, () -> { for (String hint : fields) drafts.remove(hint); });
    } catch (Exception error) {
      say(error);
      draw();
    }
  }
}
