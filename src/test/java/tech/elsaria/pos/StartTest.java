/*
 * Exercises device pairing, PIN unlock online and offline, loss of authorization, sign-out and the
 * install-update receiver through Screen and the app's objects. It then checks the binding, PIN
 * and API rules directly. The binding and remembered sign-ins are kept in SecureStore, so a new
 * Screen within the same test reads them back. The hosts file and the language flag are shared and
 * restored after each test.
 */
package tech.elsaria.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Pairing, unlock online and offline, unpairing, the update receiver and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  /**
   * Screen.type matches hints exactly, so the PIN field is found by this full text.
   */
  static final String PIN_HINT = "Usa tu PIN de administrador, gerente o cajero.";

  @After public void reset() throws Exception {
    Screen.network(true);
    UILanguage.english = false;
  }

  @Test public void pairingSavesTheBindingAndAsksForThePin() throws Exception {
    Screen screen = new Screen();
    // An unknown code is answered 400; the message is shown with its status and the device stays
    // unpaired.
    screen.type("Nombre de este equipo", "Caja 1").type("Código de vinculación", "NOPE-0000").tap("Vincular mi POS");
    assertTrue(screen.text().contains("Código de vinculación inválido o vencido. [400]"));
    assertFalse(screen.activity.api.paired());

    // The retry on the same screen succeeds, and the binding saved in SecureStore is JSON naming
    // the store.
    screen.type("Código de vinculación", "ABCD-2345").tap("Vincular mi POS");
    JSONObject binding = new JSONObject(screen.activity.store.get("binding"));
    assertEquals("centro", binding.getString("storeId"));
    assertTrue(screen.text().contains("Entrar a caja"));
    // A restart reads the binding back.
    assertTrue(new Screen().text().contains(PIN_HINT));
  }

  @Test public void onlineUnlockRemembersTheUserAndShowsTheStatus() throws Exception {
    // The online unlock saves the user for offline use and caches state, including product p-cafe,
    // under the API key. It also starts the attendance sync service.
    Screen screen = new Screen().pairAndUnlock("2222");
    MainActivity activity = screen.activity;
    JSONObject users = activity.access.read("offline-users");
    assertEquals("Gerardo Gerente", users.getJSONObject(users.keys().next()).getJSONObject("who").getString("name"));
    assertTrue(activity.store.get("offline-state:" + activity.api.key()).contains("p-cafe"));
    assertEquals(AttendanceSyncService.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    assertTrue(screen.text().contains("Conectado · 0 operaciones pendientes"));

    // The language button switches all labels to English at once, including the status line and
    // the menu in its fixed order, so later taps use the English text.
    screen.tap("Idioma");
    assertTrue(screen.text().contains("Connected · 0 pending operations\n"));
    assertTrue(screen.text().startsWith("Sale\nCash drawer\nRefresh data\nLock checkout\nLanguage\n"));
    screen.tap("Lock checkout");
    assertTrue(screen.text().contains("Enter checkout"));
  }

  @Test public void offlineUnlockTakesOnlyRememberedPinsAndLocksAfterFiveFailures() throws Exception {
    // Unlocking with 1111 online first is what lets that PIN work offline afterwards.
    Screen screen = new Screen().pairAndUnlock("1111").tap("Bloquear POS");
    Screen.network(false);
    // Offline, a remembered PIN still opens the sale screen with the cached catalog.
    screen.type(PIN_HINT, "1111").tap("Entrar a caja");
    assertTrue(screen.text().contains("Sin conexión · 0 operaciones pendientes"));
    assertTrue(screen.text().contains("Café de olla"));

    screen.tap("Bloquear POS");
    // 2222 was never used online on this device, so each offline try fails; after five failures
    // even the remembered 1111 is held off.
    for (int i = 0; i < 5; i++) {
      screen.type(PIN_HINT, "2222").tap("Entrar a caja");
      assertTrue(screen.text().contains("PIN incorrecto o no disponible sin conexión."));
    }
    screen.type(PIN_HINT, "1111").tap("Entrar a caja");
    assertTrue(screen.text().contains("Espera antes de volver a intentar el PIN"));
  }

  @Test public void aDeviceTheServerNoLongerKnowsIsUnpaired() throws Exception {
    // The binding is written straight into SecureStore with a random device id, so the app starts
    // at the PIN prompt but the server does not know the device.
    SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());
    store.put("binding", new JSONObject().put("workspace", "/empresas/5f0c2a9e8b7d4c1e9a3b6d2f1e0c4b7a")
        .put("storeId", "centro").put("profile", "grocery").put("deviceId", UUID.randomUUID().toString())
        .put("deviceCookie", "nxo_device_5f0c2a9e8b7d4c1e9a3b6d2f1e0c4b7a=" + "ab".repeat(32)).toString());
    Screen screen = new Screen();
    // The unlock is answered 401, which clears the binding to an empty string and returns to
    // pairing.
    screen.type(PIN_HINT, "1234").tap("Entrar a caja");
    assertTrue(screen.text().contains("Esta caja ya no está autorizada. Vuelve a vincular el POS. [401]"));
    assertTrue(screen.text().contains("Vincular mi POS"));
    assertEquals("", store.get("binding"));
  }

  @Test public void signingOutForgetsTheOfflineSignInsAndUnpairs() throws Exception {
    // Signing out asks first; Volver goes back to the PIN prompt and keeps the one remembered
    // sign-in.
    Screen screen = new Screen().pairAndUnlock("1234").tap("Bloquear POS").tap("Cerrar sesión");
    assertTrue(screen.text().contains("¿Cerrar la sesión de esta cuenta?"));
    assertTrue(screen.tap("Volver").text().contains(PIN_HINT));
    OfflineAccess kept = screen.activity.access;
    assertEquals(1, kept.read("offline-users").length());

    // The second tap confirms in the dialog, which unpairs and empties the remembered sign-ins
    // seen through the same OfflineAccess object.
    screen.tap("Cerrar sesión").tap("Cerrar sesión");
    assertTrue(screen.text().contains("Vincular mi POS"));
    assertEquals("", screen.activity.store.get("binding"));
    assertEquals(0, kept.read("offline-users").length());
  }

  @Test public void updateReceiverStartsThePromptOrShowsTheFailure() {
    Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // A pending-user-action status makes the receiver start the wrapped installer intent, with
    // NEW_TASK set because a receiver's context has no task of its own.
    new AppUpdateReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, prompt));
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // With no pending status, the receiver reports failure in a long toast that carries the status
    // message.
    new AppUpdateReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sin espacio"));
    assertEquals("No se pudo instalar la actualización de NXO: sin espacio", ShadowToast.getTextOfLatestToast());
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
  }

  @Test public void bindingAndPinRules() {
    String hex = "0123456789abcdef0123456789abcdef";
    String device = UUID.randomUUID().toString();
    // With no workspace the cookie must be nxo_pos_device; a /empresas/ workspace of 32 hex digits
    // needs the nxo_device_ cookie named after it. A non-UUID device id and the profile "Grocery"
    // are refused.
    BindingRules.validate("", "main", "grocery", device, "nxo_pos_device=" + hex + hex);
    BindingRules.validate("/empresas/" + hex, "main", "grocery", device, "nxo_device_" + hex + "=" + hex + hex);
    assertThrows(IllegalArgumentException.class, () -> BindingRules.validate("", "main", "grocery", device, "nxo_device_" + hex + "=" + hex + hex));
    assertThrows(IllegalArgumentException.class, () -> BindingRules.validate("/empresas/" + hex.toUpperCase(), "main", "grocery", device, "x"));
    assertThrows(IllegalArgumentException.class, () -> BindingRules.validate("", "main", "grocery", "not-a-uuid", "nxo_pos_device=" + hex + hex));
    assertThrows(IllegalArgumentException.class, () -> BindingRules.validate("", "main", "Grocery", device, "nxo_pos_device=" + hex + hex));

    // PINs are four or six ASCII digits; five digits, null, a letter or non-ASCII digits fail.
    assertTrue(PinRules.valid("1234") && PinRules.valid("123456"));
    assertFalse(PinRules.valid("12345") || PinRules.valid(null) || PinRules.valid("12a4") || PinRules.valid("١٢٣٤"));
  }

  @Test public void posApiCookiesSessionsAndRejections() throws Exception {
    Screen screen = new Screen().pairAndUnlock("1234");
    PosApi api = screen.activity.api;
    // remember reads one Set-Cookie value: attributes after ';' are dropped, a value without '='
    // is ignored, and Max-Age=0 deletes the cookie.
    api.remember("a=1; Path=/; Secure");
    api.remember("b");
    assertEquals("1", api.cookies.get("a"));
    assertFalse(api.cookies.containsKey("b"));
    api.remember("a=; Max-Age=0");
    assertFalse(api.cookies.containsKey("a"));

    // Revision 0 is out of date, so the server refuses the action with 409 and code "revision";
    // Rejected carries both with a message that includes the status.
    PosApi.Rejected stale = assertThrows(PosApi.Rejected.class, () -> api.action(0, "open", new JSONObject()
        .put("requestId", UUID.randomUUID().toString()).put("opening", 0)));
    assertEquals(409, stale.status);
    assertEquals("revision", stale.code);
    assertEquals("Los datos cambiaron. Actualiza e intenta de nuevo. [409]", stale.getMessage());
    // A path outside those the API uses is refused.
    assertThrows(Exception.class, () -> api.raw("/other", null, false));

    // A restored session is merged into the jar, and a wrong csrf is refused without unpairing.
    api.restoreSession(new JSONObject().put("cookies", new JSONObject().put("c", "3")));
    assertEquals("3", api.cookies.get("c"));
    assertEquals(403, assertThrows(PosApi.Rejected.class, () -> api.unlock("1234")).status);
    assertTrue(api.paired());
    // unavailable is false for the 409 rejection and true once the network is cut and the state
    // fetch fails.
    assertFalse(PosApi.unavailable(stale));
    Screen.network(false);
    Exception offline = assertThrows(Exception.class, api::state);
    assertTrue(PosApi.unavailable(offline));
  }
}
