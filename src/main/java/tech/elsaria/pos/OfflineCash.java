/*
 * Checks cash-drawer actions queued while offline and applies them to a cached state object's
 * shift and cash-movement lists. validate reads the amount field that belongs to each action type
 * and rejects out-of-range values. overlay walks the queue in order, skips entries without a
 * cashAction, and changes state in place. An open adds a shift with a null closedAt. A close
 * stamps closedAt and counted on the shift whose id matches. Any other action becomes a cash
 * movement. Opens and movements are keyed by the payload requestId, so replaying the same queue
 * adds no duplicates.
 */
package tech.elsaria.pos;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineCash {
  static void validate(String type, JSONObject item) throws Exception {
    // The amount field is "opening" for open, "counted" for close and "amount" for anything else.
    long amount = item.getLong(type.equals("open") ? "opening" : type.equals("close") ? "counted" : "amount");
    // 9007199254740991 is 2^53 − 1, the largest integer a double holds exactly.
    if (amount < 0 || amount > 9007199254740991L) throw new Exception("Importe inválido.");
    // Only movements must be nonzero with type "in" or "out" and a non-blank reason, so opening or
    // counting zero is allowed.
    if (type.equals("cash-movement") && (amount == 0 || !Arrays.asList("in", "out").contains(item.optString("type")) || item.optString("reason").trim().isEmpty())) {
      throw new Exception("Indica un importe positivo y un motivo.");
    }
  }

  static void overlay(JSONObject state, JSONArray queue) throws Exception {
    JSONArray shifts = state.optJSONArray("shifts");
    JSONArray moves = state.optJSONArray("cashMovements");
    // Missing arrays are created and attached so the loop can always append.
    if (shifts == null) { shifts = new JSONArray(); state.put("shifts", shifts); }
    if (moves == null) { moves = new JSONArray(); state.put("cashMovements", moves); }
    for (int i = 0; i < queue.length(); i++) {
      JSONObject item = queue.getJSONObject(i);
      if (!item.has("cashAction")) continue;
      JSONObject payload = item.getJSONObject("payload");
      String type = item.getString("cashAction");
      String id = payload.getString("requestId");
      if (type.equals("open")) {
        boolean found = false;
        for (int j = 0; j < shifts.length(); j++) if (shifts.getJSONObject(j).optString("id").equals(id)) found = true;
        if (!found) shifts.put(new JSONObject().put("id", id).put("opening", payload.getLong("opening"))
            .put("openedAt", item.optString("date")).put("closedAt", JSONObject.NULL));
      } else if (type.equals("close")) {
        for (int j = 0; j < shifts.length(); j++) {
          // The shiftId may be the requestId of a shift opened offline earlier in the same queue,
          // since opens use requestId as the shift id.
          if (shifts.getJSONObject(j).optString("id").equals(payload.getString("shiftId"))) {
            shifts.getJSONObject(j).put("closedAt", item.optString("date")).put("counted", payload.getLong("counted"));
          }
        }
      } else {
        boolean found = false;
        for (int j = 0; j < moves.length(); j++) if (moves.getJSONObject(j).optString("id").equals(id)) found = true;
        if (!found) moves.put(new JSONObject().put("id", id).put("shiftId", payload.getString("shiftId"))
            .put("type", payload.getString("type")).put("amount", payload.getLong("amount"))
            .put("reason", payload.getString("reason")));
      }
    }
  }
}
