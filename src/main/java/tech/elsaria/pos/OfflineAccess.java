/*
 * Saves and checks offline PIN logins per scope in a SecureStore. A PIN is hashed with PBKDF2
 * using a per-scope stored salt. The digest is the key for account JSON under "offline-users:" +
 * scope, and failed attempts are throttled under "offline-limits:" + scope. unlock only finds PINs
 * that remember has stored.
 */
package tech.elsaria.pos;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

final class OfflineAccess {
  final SecureStore vault;
  final String scope;
  /**
   * Injectable time source so the limits and clock checks can run against a fixed time.
   */
  final LongSupplier clock;

  OfflineAccess(SecureStore vault, String scope) {
    this(vault, scope, System::currentTimeMillis);
  }

  OfflineAccess(SecureStore vault, String scope, LongSupplier clock) {
    this.vault = vault;
    this.scope = scope;
    this.clock = clock;
  }

  String hash(String pin) throws Exception {
    String saltName = "offline-salt:" + scope;
    String encoded = vault.get(saltName);
    // When the vault returns an empty string, a random 24-byte salt is created and stored. Later
    // calls reuse it, so the same PIN keeps giving the same digest for this scope.
    if (encoded.isEmpty()) {
      byte[] created = new byte[24];
      new SecureRandom().nextBytes(created);
      encoded = Base64.encodeToString(created, Base64.NO_WRAP);
      vault.put(saltName, encoded);
    }
    // 120000 iterations with a 256-bit output. clearPassword in the finally block wipes the spec's
    // PIN characters whether or not hashing succeeds.
    PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), Base64.decode(encoded, Base64.NO_WRAP), 120000, 256);
    try {
      byte[] digest = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      return Base64.encodeToString(digest, Base64.NO_WRAP);
    } finally {
      spec.clearPassword();
    }
  }

  JSONObject read(String name) throws Exception {
    String saved = vault.get(name + ":" + scope);
    return saved.isEmpty() ? new JSONObject() : new JSONObject(saved);
  }

  void remember(String pin, JSONObject who, JSONObject response, JSONObject session) throws Exception {
    JSONObject users = read("offline-users");
    String digest = hash(pin);
    String actor = actor(who);
    List<String> digests = new ArrayList<>();
    // The keys are copied first, so entries can be removed without iterating the object being
    // changed. Any older entry for the same actor is dropped, so a changed PIN replaces the
    // previous one.
    users.keys().forEachRemaining(digests::add);
    for (String stored : digests) if (actor(users.getJSONObject(stored).getJSONObject("who")).equals(actor)) users.remove(stored);
    users.put(digest, new JSONObject().put("who", who).put("response", response).put("session", session)
        .put("at", clock.getAsLong()).put("dataAt", clock.getAsLong()));
    vault.put("offline-users:" + scope, users.toString());
  }

  static String actor(JSONObject who) {
    // Any admin maps to "admin" regardless of employeeId. Others map to their employeeId, or to an
    // empty string when it is missing.
    return who.optString("role").equals("admin") ? "admin" : who.optString("employeeId", "");
  }

  JSONObject unlock(String pin) throws Exception {
    return unlockDigest(hash(pin));
  }

  JSONObject unlockDigest(String digest) throws Exception {
    return unlockDigest(digest, read("offline-users"));
  }

  JSONObject unlockDigest(String digest, JSONObject users) throws Exception {
    long now = clock.getAsLong();
    JSONObject limits = read("offline-limits");
    // Rejects during a lockout, or when the clock reads more than 5 minutes earlier than the last
    // attempt. Missing fields read as 0, so a fresh scope passes.
    if (now < limits.optLong("until") || now + 300_000 < limits.optLong("seen")) {
      throw new Exception("Espera antes de volver a intentar el PIN o revisa la hora del equipo.");
    }
    JSONObject account = users.optJSONObject(digest);
    if (account == null) {
      // Counts consecutive misses. The fifth miss and each one after it set a 60 second lockout.
      int failures = limits.optInt("failures") + 1;
      vault.put("offline-limits:" + scope, new JSONObject().put("failures", failures)
          .put("seen", now).put("until", failures >= 5 ? now + 60_000 : 0).toString());
      throw new Exception("PIN incorrecto o no disponible sin conexión. Cada usuario debe entrar primero con internet.");
    }
    // Rejects when the clock is over 5 minutes behind the time this account was saved. The failure
    // count is left unchanged.
    if (now - account.getLong("at") < -300_000) throw new Exception("Revisa la fecha y hora del equipo para usar el acceso local.");
    // A success rewrites the limits with only seen, which resets failures and any lockout.
    vault.put("offline-limits:" + scope, new JSONObject().put("seen", now).toString());
    return account;
  }

  void revoke() throws Exception {
    // Removes only the saved users. The salt and limits keys stay in the vault.
    vault.remove("offline-users:" + scope);
  }
}
