/*
 * Keeps a queue of pending offline requests as one JSON array string in a SecureStore, under a key
 * derived from the given id. Every write rewrites the whole array. append deduplicates by payload
 * requestId and caps the queue at 1000 entries. acknowledge removes every entry whose requestId
 * matches a confirmed one.
 */
package tech.elsaria.pos;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineJournal {
  final SecureStore vault;
  final String key;
  OfflineJournal(SecureStore vault, String id) { this.vault = vault; key = "offline-queue:" + id; }
  /**
   * An empty stored string means no queue yet.
   */
  JSONArray read() throws Exception { String saved = vault.get(key); return saved.isEmpty() ? new JSONArray() : new JSONArray(saved); }
  JSONArray append(JSONObject pending) throws Exception {
    String id = pending.getJSONObject("payload").getString("requestId");
    if (id.isEmpty() || pending.optString("actor").isEmpty()) throw new Exception("Referencia pendiente inválida.");
    JSONArray old = read();
    // A repeated requestId returns the stored queue unchanged and writes nothing.
    for (int i = 0; i < old.length(); i++) if (id.equals(old.getJSONObject(i).getJSONObject("payload").getString("requestId"))) return old;
    // The cap applies only to new entries, so re-appending an existing one still succeeds at 1000.
    if (old.length() >= 1000) throw new Exception("Sincroniza las ventas pendientes.");
    old.put(pending); vault.put(key, old.toString()); return old;
  }
  JSONArray acknowledge(String requested, String confirmed) throws Exception {
    // The server's confirmed id must equal the requested one and be non-empty before anything is
    // removed.
    if (!requested.equals(confirmed) || requested.isEmpty()) throw new Exception("La confirmación no corresponde a esta venta.");
    JSONArray old = read();
    JSONArray next = new JSONArray();
    for (int i = 0; i < old.length(); i++) if (!requested.equals(old.getJSONObject(i).getJSONObject("payload").getString("requestId"))) next.put(old.getJSONObject(i));
    vault.put(key, next.toString());
    return next;
  }
}
