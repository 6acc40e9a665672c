package tech.elsaria.pos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: runs MainActivity under Robolectric, applies the steps given in -Dsteps
 * (separated by ';') and prints the screen. Run by name through stubs/run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class PosLauncher {
  @Test public void start() throws Exception {
    Screen screen = new Screen();
    for (String step : System.getProperty("steps", "").split(";")) {
      if (step.isBlank()) continue;
      System.out.println("> " + step.trim());
      screen.step(step);
    }
    System.out.println("---- screen ----\n" + screen.text());
  }
}
