package tech.elsaria.pos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Drives MainActivity as a person would: types, taps, scans and swipes by the texts on screen. */
final class Screen {
  static final Path STUBS = Path.of(System.getProperty("stubs.dir", "target/stubs"));
  final MainActivity activity;

  Screen() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
  }

  /** Takes the POS server away (an empty hosts file) or gives it back. */
  static void network(boolean on) throws Exception {
    Files.writeString(STUBS.resolve("hosts"), on ? "127.0.0.1 pos.example\n127.0.0.1 localhost\n" : "");
  }

  /** What the POS server stand-in holds now. */
  static JSONObject server() throws Exception {
    return new JSONObject(Files.readString(STUBS.resolve("pos-server-state.json"), StandardCharsets.UTF_8));
  }

  /** Waits until the background work and what it hands back to the screen are done. */
  void settle() throws Exception {
    do {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    } while (activity.busy > 0);
    shadowOf(Looper.getMainLooper()).idle();
  }

  List<View> views(View view, List<View> out) {
    out.add(view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
    return out;
  }

  View find(String text) {
    List<View> texts = new ArrayList<>();
    for (View view : views(activity.root, new ArrayList<>())) if (view instanceof TextView) texts.add(view);
    return find(texts, text);
  }

  /** The first of these views that shows the text, or else the first that shows it as a part. */
  View find(List<View> candidates, String text) {
    for (boolean exact : new boolean[] {true, false}) {
      for (View view : candidates) for (View item : views(view, new ArrayList<>())) {
        String shown = item instanceof TextView ? ((TextView) item).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.contains(text))) return view;
      }
    }
    throw new AssertionError("No \"" + text + "\" on screen:\n" + text());
  }

  Screen type(String hint, String value) {
    for (View view : views(activity.root, new ArrayList<>())) {
      if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
        ((EditText) view).setText(value);
        return this;
      }
    }
    throw new AssertionError("No field \"" + hint + "\" on screen:\n" + text());
  }

  Screen tap(String text) throws Exception {
    View view = find(text);
    while (!view.hasOnClickListeners()) view = (View) view.getParent();
    view.performClick();
    settle();
    return this;
  }

  Screen scan(String code) throws Exception {
    KeyEvent[] keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray());
    for (KeyEvent key : keys) activity.dispatchKeyEvent(key);
    activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
    settle();
    return this;
  }

  /** A leftward drag across the sale line that shows this text. */
  Screen swipe(String text) throws Exception {
    List<View> lines = new ArrayList<>();
    for (View line : views(activity.root, new ArrayList<>())) if (line instanceof SwipeRemoveLayout) lines.add(line);
    View view = find(lines, text);
    long now = SystemClock.uptimeMillis();
    float[] xs = {350, 200, 10};
    int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
    for (int i = 0; i < 3; i++) view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, actions[i], xs[i], 10, 0));
    settle();
    return this;
  }

  /** One step of the launcher's -Dsteps: "type HINT=TEXT", "tap TEXT", "scan CODE" or "swipe TEXT". */
  Screen step(String step) throws Exception {
    String[] part = step.trim().split(" ", 2);
    switch (part[0]) {
      case "type": return type(part[1].split("=", 2)[0], part[1].split("=", 2)[1]);
      case "tap": return tap(part[1]);
      case "scan": return scan(part[1]);
      case "swipe": return swipe(part[1]);
      default: throw new IllegalArgumentException("Unknown step: " + step);
    }
  }

  /** The texts on screen, one a line; a field shows as [hint: text]. */
  String text() {
    StringBuilder out = new StringBuilder();
    for (View view : views(activity.root, new ArrayList<>())) {
      if (view instanceof EditText) out.append("[").append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText()).append("]\n");
      else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append("\n");
    }
    return out.toString();
  }

  Screen pairAndUnlock(String pin) throws Exception {
    type("Nombre de este equipo", "Caja 1").type("Código de vinculación", "ABCD-2345").tap("Vincular mi POS");
    return type("Usa tu PIN de administrador, gerente o cajero.", pin).tap("Entrar a caja");
  }
}
