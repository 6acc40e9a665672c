/*
 * HTTP client for the POS server that keeps device pairing, a cookie jar and a CSRF token. The
 * binding (workspace, store, profile, device id and device cookie) is loaded from SecureStore at
 * construction, written by pair and refreshed by enter. Every request goes through raw, which
 * prefixes the workspace path unless unpaired, sends the cookie jar, and adds the CSRF token on
 * POST. raw also absorbs Set-Cookie headers and throws Rejected on statuses of 400 and above.
 * enter supplies the csrf token that later POSTs send. exportSession and restoreSession carry csrf
 * and cookies to another instance.
 */
package tech.elsaria.pos;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class PosApi {
  static final String ORIGIN = "https://pos.example";
  String workspace = "", csrf = "", profile = "grocery", shop = "main", deviceId = "";
  int employeePinLength = 4;
  final Map<String, String> cookies = new LinkedHashMap<>();
  final SecureStore store;

  PosApi(SecureStore value) throws Exception {
    store = value;
    String saved = value.get("binding");
    if (!saved.isEmpty()) {
      JSONObject item = new JSONObject(saved);
      workspace = item.getString("workspace");
      // The workspace is appended to the URL path, so it must be empty or "/empresas/" plus 32
      // lowercase hex characters.
      if (!workspace.matches("(?:|/empresas/[a-f0-9]{32})")) throw new Exception("Vinculación inválida.");
      shop = item.getString("storeId"); profile = item.getString("profile"); deviceId = item.getString("deviceId");
      // A missing or non-numeric stored length is ignored, and the next line turns any value other
      // than 6 into 4.
      try { employeePinLength = Integer.parseInt(value.get("employee-pin-length:" + workspace + ":" + deviceId)); } catch (Exception ignored) {}
      if (employeePinLength != 6) employeePinLength = 4;
      BindingRules.validate(workspace, shop, profile, deviceId, item.getString("deviceCookie"));
      // Puts the device cookie back in the jar so requests after a restart carry it.
      remember(item.getString("deviceCookie"));
    }
  }

  JSONObject exportSession() throws Exception {
    return new JSONObject().put("csrf", csrf).put("cookies", new JSONObject(cookies));
  }
  void restoreSession(JSONObject item) throws Exception {
    csrf = item.optString("csrf");
    JSONObject saved = item.optJSONObject("cookies");
    // Restored cookies overwrite same-named ones already in the jar; csrf becomes empty if absent.
    if (saved != null) for (Iterator<String> it = saved.keys(); it.hasNext();) {
      String key = it.next(); cookies.put(key, saved.getString(key));
    }
  }

  /**
   * These are connection-level failures, as opposed to HTTP rejections, which arrive as Rejected.
   */
  static boolean unavailable(Exception error) {
    return error instanceof UnknownHostException || error instanceof ConnectException
        || error instanceof SocketTimeoutException || error instanceof NoRouteToHostException;
  }
  String key() { return workspace + ":" + deviceId; }
  boolean paired() { return !deviceId.isEmpty(); }
  void remember(String line) {
    // Keeps only the name=value before the first ";". For example, "sid=abc; Path=/" stores
    // sid=abc, "sid=; Max-Age=0" removes sid, and a line without "=" is ignored.
    String[] part = line.split(";", 2)[0].split("=", 2);
    if (part.length == 2) { if (part[1].isEmpty()) cookies.remove(part[0]); else cookies.put(part[0], part[1]); }
  }

  JSONObject raw(String route, JSONObject body, boolean unpaired) throws Exception {
    if (!route.startsWith("/api/")) throw new Exception("Ruta inválida.");
    // Unpaired requests go to the bare origin without the workspace prefix, and the next lines
    // also send no cookies.
    HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + (unpaired ? "" : workspace) + route).openConnection();
    // Redirects are not followed, so a 3xx comes back as the status instead of being followed.
    connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12000); connection.setReadTimeout(20000);
    connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Origin", ORIGIN);
    if (!unpaired) connection.setRequestProperty("Cookie", String.join("; ", cookies.entrySet().stream()
        .map(item -> item.getKey() + "=" + item.getValue()).toArray(String[]::new)));
    // A body makes the request a JSON POST with the CSRF token; without one it stays the default
    // GET.
    if (body != null) {
      connection.setRequestMethod("POST"); connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("X-POS-Action", "1"); connection.setRequestProperty("X-CSRF-Token", csrf);
      try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
    }
    int status = connection.getResponseCode();
    for (Map.Entry<String, List<String>> item : connection.getHeaderFields().entrySet()) {
      // Set-Cookie is applied on every status, before the body is read, so an error response can
      // still update or clear cookies.
      if ("Set-Cookie".equalsIgnoreCase(item.getKey())) for (String line : item.getValue()) remember(line);
    }
    // getErrorStream can return null, which the next line reports as no response.
    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    if (in == null) throw new Exception("Sin respuesta del servidor.");
    ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
    try (InputStream stream = in) {
      while ((count = stream.read(buffer)) != -1) {
        // The 20 MiB limit is checked before each chunk is written, so the buffer never grows past
        // it.
        if (output.size() + count > 20 * 1024 * 1024) throw new Exception("Respuesta demasiado grande.");
        output.write(buffer, 0, count);
      }
    }
    // The body must be a JSON object even on errors; anything else fails to parse here.
    JSONObject data = new JSONObject(output.toString("UTF-8"));
    if (status >= 400) {
      // A deviceRequired flag unpairs the client: paired() turns false and the stored binding is
      // deleted.
      if (data.optBoolean("deviceRequired")) { deviceId = ""; store.remove("binding"); }
      // For example, {"error":"locked"} with status 423 gives the message "locked [423]" and the
      // code "locked"; with neither field, the code is empty and the message is generic.
      String code = data.optString("code", data.optString("error", ""));
      String message = data.optString("error_description", data.optString("error", "No se pudo completar la operación."));
      throw new Rejected(message + " [" + status + "]", status, code);
    }
    return data;
  }

  void pair(String code, String deviceName) throws Exception {
    JSONObject result = raw("/api/mobile/pair", new JSONObject().put("code", code).put("name", deviceName), true);
    workspace = result.getString("workspace"); if (!workspace.matches("(?:|/empresas/[a-f0-9]{32})")) throw new Exception("Empresa inválida.");
    shop = result.getString("storeId"); profile = result.getString("profile");
    deviceId = result.getJSONObject("device").getString("id");
    String cookie = result.getString("deviceCookie");
    BindingRules.validate(workspace, shop, profile, deviceId, cookie);
    // The jar is cleared so that only the new device cookie remains.
    cookies.clear(); remember(cookie);
    store.put("binding", new JSONObject().put("workspace", workspace).put("storeId", shop)
        .put("profile", profile).put("deviceId", deviceId).put("deviceCookie", cookie).toString());
  }
  void enter() throws Exception {
    JSONObject result = raw("/api/pos-entry", new JSONObject(), false);
    csrf = result.getString("csrf");
    String currentProfile = result.getString("profile"), currentShop = result.getString("storeId");
    JSONObject binding = new JSONObject(store.get("binding"));
    // The cookie name comes from the stored binding, but the value comes from the jar, which the
    // entry response's Set-Cookie may have changed or removed.
    String name = binding.getString("deviceCookie").split("=", 2)[0];
    String cookieValue = cookies.get(name);
    if (cookieValue == null || cookieValue.isEmpty()) throw new Exception("La autorización de esta caja cambió. Vuelve a vincular el POS desde administración.");
    String cookie = name + "=" + cookieValue;
    // The server's store and profile are validated before they replace the current ones and are
    // saved.
    BindingRules.validate(workspace, currentShop, currentProfile, deviceId, cookie);
    profile = currentProfile; shop = currentShop;
    store.put("binding", new JSONObject().put("workspace", workspace).put("storeId", shop)
        .put("profile", profile).put("deviceId", deviceId).put("deviceCookie", cookie).toString());
  }
  void loadPinPolicy() throws Exception {
    JSONObject result = raw("/api/pos-pin-policy", null, false);
    // A missing field or any value other than 6 ends as 4.
    int digits = result.optInt("employeePinLength", 4);
    employeePinLength = digits == 6 ? 6 : 4;
    // Uses the same key the constructor reads, so the policy survives restarts.
    store.put("employee-pin-length:" + workspace + ":" + deviceId, String.valueOf(employeePinLength));
  }
  JSONObject unlock(String pin) throws Exception {
    // The format is checked locally before any network call.
    if (!PinRules.valid(pin)) throw new Exception("El PIN debe tener cuatro o seis dígitos.");
    return raw("/api/unlock", new JSONObject().put("pin", pin), false);
  }
  /**
   * Uses the current profile and shop, which enter may have updated.
   */
  String query() { return "?profile=" + profile + "&store=" + shop + "&surface=pos"; }
  JSONObject state() throws Exception { return raw("/api/state" + query(), null, false); }
  JSONObject action(long revision, String name, JSONObject data) throws Exception {
    // Adds revision and action to the caller's object itself before it is sent.
    data.put("revision", revision).put("action", name);
    return raw("/api/action" + query(), data, false);
  }
  /**
   * Carries the HTTP status and the server's code alongside the message.
   */
  static final class Rejected extends Exception {
    final int status; final String code;
    Rejected(String message, int status, String code) { super(message); this.status = status; this.code = code; }
  }
}
