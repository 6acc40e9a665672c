/*
 * Draws one named icon in a View on a fixed 24 by 24 unit grid, scaled to the view's smaller side
 * and centered along the longer one. The name in icon is switched on each time onDraw runs, so
 * setIcon only stores a new name and asks for a redraw. One shared Paint draws every shape. Names
 * with no case draw a default outline.
 */
package tech.elsaria.pos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class IconView extends View {
  /**
   * Must not be null, because setIcon calls equals on it and onDraw switches on it, and both throw
   * NullPointerException on a null String.
   */
  String icon;
  /**
   * Fixed at construction and applied to the paint at the start of every onDraw.
   */
  final int color;
  /**
   * Reused across draws rather than created per frame. Anti-aliasing smooths the curved and
   * diagonal strokes.
   */
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  IconView(Context context, String icon, int color) {
    super(context);
    this.icon = icon;
    this.color = color;
    // Accessibility services skip this view.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  void setIcon(String next) {
    // Invalidates only when the name actually changes, so repeated calls with the same name
    // trigger no redraw.
    if (!icon.equals(next)) {
      icon = next;
      invalidate();
    }
  }

  /**
   * Takes flattened x,y pairs: the first pair starts the path and each later pair adds a straight
   * segment. An odd count reads past the array end. The path stays open, which is why closed
   * outlines such as bookmark and water repeat their starting point.
   */
  void line(Canvas canvas, float... points) {
    Path path = new Path();
    path.moveTo(points[0], points[1]);
    for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
    canvas.drawPath(path, paint);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Paired with restore at the end, so the translate and scale below do not carry past this
    // draw.
    canvas.save();
    // Worked example: a 96 by 48 view gives size 48, a shift of (24, 0) and a scale of 2, so grid
    // point (12, 12) lands at pixel (48, 24), the view's center.
    float size = Math.min(getWidth(), getHeight());
    canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
    canvas.scale(size / 24f, size / 24f);
    // Every stroke setting is reset on each draw because the product cases leave the shared paint
    // in FILL or with a width of 2 or 2.5. Without this reset, the next icon would inherit those
    // settings.
    paint.setColor(color);
    // The width is in grid units and scales with the canvas, so at a size of 48 pixels it draws
    // 3.4 pixels wide.
    paint.setStrokeWidth(1.7f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStyle(Paint.Style.STROKE);
    switch (icon) {
      case "catalog":
        // Four 7 by 7 rounded squares with corners at (3,3), (3,14), (14,3) and (14,14), leaving a
        // 4 unit gap between them.
        for (int x : new int[] {3, 14})
          for (int y : new int[] {3, 14}) canvas.drawRoundRect(x, y, x + 7, y + 7, 1.3f, 1.3f, paint);
        break;
      case "cart":
        // A single polyline runs from the handle at (2,3) down to the base from (8,16) to (19,16),
        // then up to (22,7) and back to (6,7). Two small wheels sit below it.
        line(canvas, 2, 3, 5, 3, 8, 16, 19, 16, 22, 7, 6, 7);
        canvas.drawCircle(9, 21, 1, paint);
        canvas.drawCircle(18, 21, 1, paint);
        break;
      case "percent":
        canvas.drawCircle(7, 7, 2.2f, paint);
        canvas.drawCircle(17, 17, 2.2f, paint);
        line(canvas, 5, 20, 19, 4);
        break;
      case "trash":
        line(canvas, 4, 7, 20, 7);
        line(canvas, 9, 4, 9, 2, 15, 2, 15, 4);
        canvas.drawRoundRect(6, 8, 18, 21, 1.5f, 1.5f, paint);
        line(canvas, 10, 11, 10, 18);
        line(canvas, 14, 11, 14, 18);
        break;
      case "bookmark":
        line(canvas, 6, 3, 18, 3, 18, 22, 12, 18, 6, 22, 6, 3);
        break;
      case "ticket":
      // Both names share one drawing: an outline with zigzag top and bottom edges, plus three rows
      // at y 8, 12 and 16.
      case "tickets":
        line(canvas, 5, 22, 5, 2, 8, 4, 11, 2, 14, 4, 17, 2, 20, 4, 20, 22, 17, 20, 14, 22, 11, 20, 8, 22, 5, 20);
        for (int y : new int[] {8, 12, 16}) line(canvas, 9, y, 16, y);
        break;
      case "cash":
        canvas.drawRoundRect(3, 10, 21, 21, 2, 2, paint);
        canvas.drawRoundRect(6, 2, 18, 10, 1, 1, paint);
        line(canvas, 8, 6, 16, 6);
        line(canvas, 3, 15, 21, 15);
        line(canvas, 10, 18, 14, 18);
        break;
      case "more":
        canvas.drawCircle(12, 12, 9, paint);
        for (int x : new int[] {8, 12, 16}) canvas.drawCircle(x, 12, .6f, paint);
        break;
      case "lock":
        canvas.drawRoundRect(5, 10, 19, 21, 2, 2, paint);
        // Android arcs start at three o'clock and sweep clockwise, so starting at 180 and sweeping
        // 180 draws the upper half of the oval, which forms the shackle above the body.
        canvas.drawArc(8, 2, 16, 15, 180, 180, false, paint);
        line(canvas, 12, 14, 12, 17);
        break;
      case "cloud-download":
        Path cloud = new Path();
        cloud.moveTo(5, 17);
        cloud.cubicTo(2, 17, 2, 12, 5, 11);
        cloud.cubicTo(5, 7, 9, 5, 12, 7);
        cloud.cubicTo(16, 5, 20, 8, 20, 12);
        cloud.cubicTo(23, 13, 22, 17, 19, 17);
        canvas.drawPath(cloud, paint);
        line(canvas, 12, 10, 12, 20);
        line(canvas, 8.5f, 16.5f, 12, 20, 15.5f, 16.5f);
        break;
      case "refresh":
      case "sync":
        // Two 135 degree arcs on the same circle, starting at 205 and 25 degrees, leave gaps at
        // opposite sides. The corner polylines at the top-left and bottom-right mark the ends.
        canvas.drawArc(3, 3, 21, 21, 205, 135, false, paint);
        line(canvas, 3, 8, 3, 3, 8, 3);
        canvas.drawArc(3, 3, 21, 21, 25, 135, false, paint);
        line(canvas, 21, 16, 21, 21, 16, 21);
        break;
      case "sun":
        canvas.drawCircle(12, 12, 4, paint);
        // Eight rays, one every 45 degrees, each run from radius 7 to radius 10 around (12,12).
        // For example, i = 2 gives an angle of PI/2 and a ray from (12,19) to (12,22).
        for (int i = 0; i < 8; i++) {
          double a = i * Math.PI / 4;
          line(canvas, 12 + (float) Math.cos(a) * 7, 12 + (float) Math.sin(a) * 7,
              12 + (float) Math.cos(a) * 10, 12 + (float) Math.sin(a) * 10);
        }
        break;
      case "moon":
        Path moon = new Path();
        moon.moveTo(19, 17);
        moon.cubicTo(8, 19, 4, 9, 10, 3);
        moon.cubicTo(-1, 5, 1, 23, 14, 22);
        moon.cubicTo(17, 21, 19, 19, 19, 17);
        canvas.drawPath(moon, paint);
        break;
      case "search":
        canvas.drawCircle(10, 10, 6, paint);
        line(canvas, 15, 15, 21, 21);
        break;
      case "product_box":
        // Product icons switch to FILL, and the reset at the top of onDraw brings back STROKE for
        // the next draw.
        paint.setStyle(Paint.Style.FILL);
        Path box = new Path();
        box.moveTo(2, 6);
        box.lineTo(12, 1);
        box.lineTo(22, 6);
        box.lineTo(22, 19);
        box.lineTo(12, 24);
        box.lineTo(2, 19);
        box.close();
        canvas.drawPath(box, paint);
        break;
      case "product_carrot":
        paint.setStyle(Paint.Style.FILL);
        Path carrot = new Path();
        carrot.moveTo(2, 23);
        carrot.lineTo(7, 7);
        carrot.quadTo(11, 3, 16, 9);
        carrot.lineTo(2, 23);
        canvas.drawPath(carrot, paint);
        canvas.drawOval(13, 0, 18, 8, paint);
        canvas.drawOval(17, 3, 24, 8, paint);
        break;
      case "product_fish":
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(1, 6, 18, 19, paint);
        Path tail = new Path();
        tail.moveTo(15, 12);
        tail.lineTo(24, 5);
        tail.lineTo(24, 20);
        tail.close();
        canvas.drawPath(tail, paint);
        break;
      case "product_bottle":
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(9, 1, 15, 9, 1, 1, paint);
        canvas.drawRoundRect(6, 8, 18, 24, 3, 3, paint);
        break;
      case "product_jar":
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(5, 2, 19, 6, 1, 1, paint);
        canvas.drawRoundRect(4, 7, 20, 23, 3, 3, paint);
        break;
      case "product_leaf":
        paint.setStyle(Paint.Style.FILL);
        Path leaf = new Path();
        leaf.moveTo(3, 23);
        leaf.cubicTo(-2, 7, 8, 0, 23, 1);
        leaf.cubicTo(24, 17, 16, 24, 3, 23);
        canvas.drawPath(leaf, paint);
        break;
      case "product_bag":
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(3, 7, 21, 23, 2, 2, paint);
        // Switches back to a thicker stroke so the handle arc is drawn as a line over the filled
        // bag.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawArc(8, 1, 16, 12, 180, 180, false, paint);
        break;
      case "product_coffee":
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(3, 6, 17, 19, 3, 3, paint);
        canvas.drawRoundRect(1, 21, 22, 23, 1, 1, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        canvas.drawArc(13, 7, 23, 15, -90, 180, false, paint);
        break;
      case "product_water":
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(8, 1, 16, 5, 1, 1, paint);
        canvas.drawRoundRect(6, 8, 18, 23, 2, 2, paint);
        canvas.drawRoundRect(8, 4, 16, 12, 2, 2, paint);
        break;
      case "product_takeout":
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(1, 8, 13, 23, 1, 1, paint);
        canvas.drawRoundRect(3, 4, 11, 10, 2, 2, paint);
        Path cup = new Path();
        cup.moveTo(14, 9);
        cup.lineTo(23, 9);
        cup.lineTo(21, 23);
        cup.lineTo(16, 23);
        cup.close();
        canvas.drawPath(cup, paint);
        // The straw is drawn as an open polyline, which would fill as a sliver if the style stayed
        // FILL.
        paint.setStyle(Paint.Style.STROKE);
        line(canvas, 18, 10, 19, 2, 23, 2);
        break;
      case "product_cake":
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(2, 10, 22, 23, 2, 2, paint);
        for (int x : new int[] {6, 12, 18}) {
          canvas.drawRoundRect(x - 1, 4, x + 1, 10, 1, 1, paint);
          canvas.drawOval(x - 1, 1, x + 1, 3, paint);
        }
        break;
      case "product_hands":
        paint.setStyle(Paint.Style.FILL);
        Path hand = new Path();
        hand.moveTo(2, 15);
        hand.lineTo(9, 10);
        hand.lineTo(14, 11);
        hand.lineTo(20, 8);
        hand.lineTo(23, 10);
        hand.lineTo(14, 20);
        hand.lineTo(6, 22);
        hand.close();
        canvas.drawPath(hand, paint);
        paint.setStyle(Paint.Style.STROKE);
        line(canvas, 4, 12, 4, 4);
        line(canvas, 1, 8, 7, 8);
        line(canvas, 16, 5, 16, 1);
        line(canvas, 14, 3, 18, 3);
        break;
      case "coffee":
        canvas.drawRoundRect(4, 8, 16, 19, 2, 2, paint);
        canvas.drawArc(13, 9, 22, 16, -90, 180, false, paint);
        line(canvas, 3, 22, 19, 22);
        line(canvas, 8, 5, 8, 2);
        line(canvas, 13, 5, 13, 2);
        break;
      case "water":
        line(canvas, 9, 2, 15, 2, 15, 6, 18, 10, 18, 21, 6, 21, 6, 10, 9, 6, 9, 2);
        line(canvas, 7, 13, 17, 13);
        break;
      case "home":
        canvas.drawRoundRect(5, 8, 19, 22, 3, 3, paint);
        line(canvas, 9, 8, 9, 4, 17, 4, 17, 6);
        line(canvas, 12, 4, 12, 1, 18, 1);
        line(canvas, 9, 14, 15, 14);
        break;
      case "cookie":
        canvas.drawCircle(12, 12, 9, paint);
        for (int[] c : new int[][] {{8,8},{15,7},{12,12},{7,15},{16,16}}) canvas.drawCircle(c[0], c[1], .7f, paint);
        break;
      // Any name not matched above, including an empty string, draws this outline with two ruled
      // lines.
      default:
        line(canvas, 6, 21, 6, 6, 10, 2, 18, 2, 20, 6, 20, 21, 6, 21);
        line(canvas, 6, 6, 20, 6);
        line(canvas, 10, 2, 10, 6);
        line(canvas, 10, 13, 16, 13);
        line(canvas, 10, 17, 16, 17);
        break;
    }
    // Undoes the translate and scale from the save at the start.
    canvas.restore();
  }
}
