/*
 * Runs under Robolectric. One end-to-end test pairs and unlocks through Screen, saves the clock at
 * a moved address, runs the sync service until it writes a cursor, and then checks the address,
 * the command results, the events and the roster held afterwards. The other tests call
 * AttendanceClock's probe, digest, address, employee, time and request rules directly.
 */
package tech.elsaria.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The attendance sync service against the clock and server stand-ins, and AttendanceClock's rules. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
  /**
   * Shared by the service test and the request checks; CLOCK is the host where resolve() finds the
   * clock.
   */
  static final String USER = "admin", PASSWORD = "Checador-2024", CLOCK = "192.168.77.2";

  @Test public void theServiceSyncsTheClockAndFindsItAgainAtANewAddress() throws Exception {
    MainActivity activity = new Screen().pairAndUnlock("1234").activity;
    String key = activity.api.key();
    JSONObject device = AttendanceClock.resolve(activity, "DS-K1T321MFWX20240315AAWRF12345678");
    assertEquals(CLOCK, device.getString("host"));
    // The clock has moved since its setup was saved.
    activity.store.put("attendance:" + key, new JSONObject().put("device", new JSONObject(device.toString()).put("host", "192.168.77.9"))
        .put("username", USER).put("password", PASSWORD).put("importToken", "imp_4d9f2b7c1e8a6035").toString());
    ServiceController<AttendanceSyncService> service = Robolectric.buildService(AttendanceSyncService.class).create().startCommand(0, 1);
    try {
      // Polls for up to 600 × 100 ms, one minute, until the service has stored a cursor.
      for (int i = 0; i < 600 && activity.store.get("clock-cursor:" + key).isEmpty(); i++) Thread.sleep(100);
    } finally {
      // The service is destroyed in finally, so it stops even when the wait times out.
      service.destroy();
    }
    assertTrue(activity.store.get("clock-cursor:" + key).startsWith("20"));
    assertEquals(CLOCK, new JSONObject(activity.store.get("attendance:" + key)).getJSONObject("device").getString("host"));

    JSONObject held = Screen.server().getJSONObject("attendance");
    JSONObject results = held.getJSONObject("results");
    // The first two commands complete, and the third is refused with the checker's
    // invalid-employee message.
    assertEquals("completed", results.getJSONObject("cmd-1").getString("status"));
    assertEquals("completed", results.getJSONObject("cmd-2").getString("status"));
    assertEquals("Datos del empleado no válidos para el checador.", results.getJSONObject("cmd-3").getString("message"));
    JSONObject events = held.getJSONObject("events");
    // Fifty-five events arrive, and exactly one of them has an undefined attendance status.
    assertEquals(55, events.length());
    int undefined = 0;
    for (java.util.Iterator<String> ids = events.keys(); ids.hasNext();) if (events.getJSONObject(ids.next()).getString("attendanceStatus").equals("undefined")) undefined++;
    assertEquals(1, undefined);

    // The roster, read across pages, holds the new person.
    JSONArray people = AttendanceClock.people(device, USER, PASSWORD);
    // Reading the roster across pages gives 33 people, with the newly added person last, at index
    // 32.
    assertEquals(33, people.length());
    assertEquals("Carla Cajera", people.getJSONObject(32).getString("name"));
    // A wrong password makes verify() throw a SecurityException.
    assertThrows(SecurityException.class, () -> AttendanceClock.verify(activity, device, USER, "otra"));
  }

  /**
   * Builds a minimal discovery reply with a given address and model.
   */
  static String probe(String host, String model) {
    return "<ProbeMatch><Types>inquiry</Types><DeviceDescription>" + model + "</DeviceDescription><DeviceSN>SN-1</DeviceSN><IPv4Address>"
        + host + "</IPv4Address><Activated>true</Activated></ProbeMatch>";
  }

  @Test public void probeRules() throws Exception {
    // A reply is accepted only when its address matches the one it came from.
    JSONObject found = AttendanceClock.probe(probe("10.1.2.3", "DS-K1T321MFWX"), "10.1.2.3");
    assertNotNull(found);
    assertEquals("SN-1", found.getString("hardwareId"));
    assertNull(AttendanceClock.probe(probe("10.1.2.3", "DS-K1T321MFWX"), "10.1.2.4"));
    // A reply is rejected for another model, a public address, a DOCTYPE, or 16384 spaces of
    // padding.
    assertNull(AttendanceClock.probe(probe("10.1.2.3", "DS-K1T804"), "10.1.2.3"));
    assertNull(AttendanceClock.probe(probe("8.8.8.8", "DS-K1T321MFWX"), "8.8.8.8"));
    assertNull(AttendanceClock.probe("<!DOCTYPE x>" + probe("10.1.2.3", "DS-K1T321MFWX"), "10.1.2.3"));
    assertNull(AttendanceClock.probe(probe("10.1.2.3", "DS-K1T321MFWX") + " ".repeat(16384), "10.1.2.3"));
  }

  @Test public void digestRules() throws Exception {
    String challenge = "Digest realm=\"R\", qop=\"auth,auth-int\", nonce=\"n1\", algorithm=sha-256, opaque=\"o\"";
    String header = AttendanceClock.digest(challenge, "u", "p", "GET", "/ISAPI/System/deviceInfo");
    // Of the offered qop values auth is chosen over auth-int, and the nonce count starts at
    // 00000001.
    assertTrue(header.contains(", algorithm=sha-256, qop=auth, nc=00000001, cnonce=\""));
    assertTrue(header.endsWith(", opaque=\"o\""));
    Matcher cnonce = Pattern.compile("cnonce=\"([^\"]*)\"").matcher(header);
    assertTrue(cnonce.find());
    // Recomputes the expected response from HA1, HA2, the nonce, the count, the cnonce the header
    // used, and qop.
    String ha1 = AttendanceClock.hash("SHA-256", "u:R:p"), ha2 = AttendanceClock.hash("SHA-256", "GET:/ISAPI/System/deviceInfo");
    assertTrue(header.contains("response=\"" + AttendanceClock.hash("SHA-256", ha1 + ":n1:00000001:" + cnonce.group(1) + ":auth:" + ha2) + "\""));
    // A challenge that names no algorithm falls back to MD5.
    assertTrue(AttendanceClock.digest("Digest realm=\"R\", qop=\"auth\", nonce=\"n\"", "u", "p", "GET", "/").contains("algorithm=MD5"));
    // A challenge offering only auth-int, one using SHA-1, and the Basic scheme all fail with
    // IOException.
    assertThrows(IOException.class, () -> AttendanceClock.digest("Digest realm=\"R\", qop=\"auth-int\", nonce=\"n\"", "u", "p", "GET", "/"));
    assertThrows(IOException.class, () -> AttendanceClock.digest("Digest realm=\"R\", qop=\"auth\", nonce=\"n\", algorithm=SHA-1", "u", "p", "GET", "/"));
    assertThrows(IOException.class, () -> AttendanceClock.digest("Basic realm=\"R\"", "u", "p", "GET", "/"));
  }

  @Test public void addressEmployeeTimeAndDestinationRules() throws Exception {
    // Accepts hosts in each of the three IPv4 private ranges and rejects public, malformed,
    // out-of-range and IPv6 hosts.
    for (String host : new String[] {"10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.1.1"}) assertTrue(AttendanceClock.privateIP(host));
    for (String host : new String[] {"172.32.0.1", "8.8.8.8", "192.168.1", "192.168.1.256", "10.0.0.x", "::1"})
      assertTrue(!AttendanceClock.privateIP(host));

    // The name is trimmed, and the flag picks the user type: false gives blackList and true gives
    // normal.
    Map<String, String> info = AttendanceClock.employeeInfo("emp-1", " Ana ", false);
    assertEquals("Ana", info.get("name"));
    assertEquals("blackList", info.get("userType"));
    assertEquals("normal", AttendanceClock.employeeInfo("emp-1", "Ana", true).get("userType"));
    // An id containing a space, a name over 100 characters and a name with a tab are each
    // rejected.
    assertThrows(IOException.class, () -> AttendanceClock.employeeInfo("emp 1", "Ana", true));
    assertThrows(IOException.class, () -> AttendanceClock.employeeInfo("emp-1", "a".repeat(101), true));
    assertThrows(IOException.class, () -> AttendanceClock.employeeInfo("emp-1", "A\tna", true));

    // The milliseconds are dropped and Z is written as +00:00; a date in another format is
    // rejected.
    assertEquals("2026-12-16T10:15:30+00:00", AttendanceClock.queryTime("2026-12-16T10:15:30.123Z"));
    assertThrows(IOException.class, () -> AttendanceClock.queryTime("16/12/2026"));

    // send() refuses a public host, the reboot path and the DELETE method.
    assertThrows(IOException.class, () -> AttendanceClock.send("8.8.8.8", "/ISAPI/System/deviceInfo", "", "", "GET"));
    assertThrows(IOException.class, () -> AttendanceClock.send(CLOCK, "/ISAPI/System/reboot", "", "", "PUT"));
    assertThrows(IOException.class, () -> AttendanceClock.send(CLOCK, "/ISAPI/System/deviceInfo", "", "", "DELETE"));
    // A newline in the user name is refused; valid credentials return the device information.
    assertThrows(IOException.class, () -> AttendanceClock.request(CLOCK, "/ISAPI/System/deviceInfo", "", "ad\nmin", "p"));
    assertTrue(AttendanceClock.request(CLOCK, "/ISAPI/System/deviceInfo", "", USER, PASSWORD).contains("<model>DS-K1T321MFWX</model>"));
  }
}
