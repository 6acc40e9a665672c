package tech.elsaria.pos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: runs MainActivity under Robolectric, applies the steps given in -Dsteps
 * (separated by ';') and prints the screen after each step that acts on it. Run by name through
 * stubs/run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class PosLauncher {
  @Test public void start() throws Exception {
    Screen screen = new Screen();
    System.out.println("---- start\n" + screen.text());
    for (String step : System.getProperty("steps", "").split(";")) {
      if (step.isBlank()) continue;
      screen.step(step);
      if (!step.trim().startsWith("type ")) System.out.println("---- " + step.trim() + "\n" + screen.text());
    }
  }
}
