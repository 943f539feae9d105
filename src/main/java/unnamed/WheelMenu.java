/*
 * Draws menu items as buttons around a circle centred on the screen and turns the circle so the
 * focused item comes to rest at angle zero, directly below the centre. handleKeys() runs once per
 * update: it eases angleOffset toward the focus and moves focusIndex on soft-key touches or keys 4
 * and 8. It returns the focused item's key on a touch of the centre sprite or the action key, or
 * "CANCEL" for key 2048. paint() places each visible button using fixed-point sine and cosine of
 * its angle and writes the focused item's text, wrapped, in the centre. The static sprites must be
 * set by loadSprites() before either method runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WheelMenu extends MenuScreen {
   /**
    * Rotation of the whole wheel in 16.16 fixed-point degrees; it rests at -getAngleStep() *
    * focusIndex.
    */
   private int angleOffset;
   private int radius;
   private int centerX;
   private int centerY;
   /**
    * Per-item drawing flag; handleKeys sets entries as the wheel turns past them, and only
    * removeItem replaces the array.
    */
   private boolean[] visible;
   private Sprite[] buttons;
   private static Sprite indicator;
   private static Sprite centerSprite;
   private static Sprite pointerSprite;
   // 360 degrees in 16.16 fixed point
   private static int fullAngle = 23592960;

   public WheelMenu(MenuDef def) {
      super(def);
   }

   /**
    * Puts the wheel centre at mid-screen with a fixed radius of 60 pixels.
    */
   public final void recalcVisible() {
      super.recalcVisible();
      this.centerX = GameCanvas.screenWidth >> 1;
      this.centerY = GameCanvas.screenHeight >> 1;
      this.radius = 60;
   }

   /**
    * The indicator does not loop, so after a focus change resets it to frame 0 it plays once, and
    * paint stops drawing it on its last frame.
    */
   public static void loadSprites(short centerId, int pointerId, short indicatorId) {
      centerSprite = MenuController.instance.engine.getSprite(centerId);
      pointerSprite = MenuController.instance.engine.getSprite(pointerId);
      indicator = MenuController.instance.engine.getSprite(indicatorId);
      indicator.setLooping(false);
   }

   /**
    * Drops the removed item's button and resets focus to the first item with angleOffset a full
    * turn behind, so the wheel spins back into place. Only item 0 is visible at first; the rest
    * reappear as handleKeys sweeps past them. When the key is absent (-1) the arrays stay as they
    * were.
    */
   public final int removeItem(String key) {
      int removed = super.removeItem(key);
      Sprite[] kept = new Sprite[this.buttons.length - 1];
      int count = 0;

      for(int i = 0; i < this.buttons.length; ++i) {
         if (removed != i && count < kept.length) {
            kept[count] = this.buttons[i];
            ++count;
         }
      }

      if (removed != -1) {
         this.buttons = kept;
         this.visible = new boolean[this.items.length];
         focusIndex = 0;
         this.angleOffset = -fullAngle - focusIndex * this.getAngleStep();
         this.visible[0] = true;
         indicator.setFrame(0);
      }

      return removed;
   }

   public final void setFocus(int index) {
      // No range check here; wrapIndex folds focusIndex into range wherever it is read.
      focusIndex = index;
   }

   public final int getFocus() {
      return this.wrapIndex(0);
   }

   private int wrapIndex(int offset) {
      return MathUtil.wrap(focusIndex - offset, this.items.length);
   }

   public final String handleKeys() {
      int delta;
      for(delta = 0; delta < this.visible.length; ++delta) {
         // An item becomes visible once its angle, angleOffset plus its share of the circle,
         // reaches the focus target; entries are never cleared here.
         if (this.angleOffset + this.getAngleStep() * delta >= -this.getAngleStep() * focusIndex) {
            this.visible[delta] = true;
         }
      }

      // ease the wheel toward the cursor's angle, snapping once close enough
      delta = -this.getAngleStep() * focusIndex - this.angleOffset;
      if (delta != 0) {
         // Each call moves a quarter of the gap: with 6 items, focus 1 and offset 0, the gap is
         // -3932160 (60 degrees) and the step -983040 (15 degrees). Once a step is 13107 or less,
         // a fifth of a degree, the wheel snaps to the target.
         int step = delta / 4;
         if (Math.abs(step) <= (1 << 16) / 5) {
            this.angleOffset = -this.getAngleStep() * focusIndex;
         } else {
            this.angleOffset += step;
         }
      }

      indicator.advance();
      String command = null;
      Hud.getWideTextWidth();
      Hud.getFont(1).lineHeight();
      // A touch inside the centre sprite's box, centred on the wheel centre, picks the focused
      // item.
      if (GameCanvas.isPointInRect(this.centerX - centerSprite.getWidth() / 2, this.centerY - centerSprite.getHeight() / 2, centerSprite.getWidth(), centerSprite.getHeight())) {
         command = this.keyAt(this.getFocus());
         GameCanvas.clearTouch();
      }

      // Soft-key touches turn the focus by one item and restart the indicator animation.
      if (GameCanvas.isTouchInRect(GameCanvas.leftSoftKeyRect)) {
         --focusIndex;
         indicator.setFrame(0);
         GameCanvas.clearTouch();
      } else if (GameCanvas.isTouchInRect(GameCanvas.rightSoftKeyRect)) {
         ++focusIndex;
         indicator.setFrame(0);
         GameCanvas.clearTouch();
      }

      // Keys 4 and 8 do the same; without repeatKeys the key state is cleared, so a held key moves
      // the focus only once.
      if (GameCanvas.isKeyHeld(4)) {
         --focusIndex;
         indicator.setFrame(0);
         if (!this.repeatKeys) {
            GameCanvas.clearKeys();
         }
      } else if (GameCanvas.isKeyHeld(8)) {
         ++focusIndex;
         indicator.setFrame(0);
         if (!this.repeatKeys) {
            GameCanvas.clearKeys();
         }
      } else if (GameCanvas.isActionHeld()) {
         GameCanvas.clearKeys();
         command = this.keyAt(this.getFocus());
      } else if (GameCanvas.isKeyHeld(2048)) {
         command = "CANCEL";
         GameCanvas.clearKeys();
      }

      return command;
   }

   public final void paint(Graphics g) {
      GameCanvas.clipToScreen(g);
      int leftX = GameCanvas.leftSoftKeyRect[0] + 5;
      int leftY = GameCanvas.leftSoftKeyRect[1] + 5;
      int rightX = GameCanvas.rightSoftKeyRect[0] + 5;
      int rightY = GameCanvas.rightSoftKeyRect[1] + 5;
      g.drawImage(null, leftX, leftY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(null, rightX, rightY, Graphics.TOP | Graphics.LEFT);
      centerSprite.paint(g, this.centerX, this.centerY);

      // Each visible button is drawn over a pointer sprite: the last pointer frame for the focused
      // item, the one before it for the others, and button frame 1 when focused.
      for(int i = 0; i < this.visible.length; ++i) {
         if (this.visible[i]) {
            boolean focused = i == this.wrapIndex(0);
            leftX = i;
            this.wrapIndex(leftX);
            pointerSprite.setFrame(leftX == this.getFocus() ? pointerSprite.getFrameCount() - 1 : pointerSprite.getFrameCount() - 2);
            pointerSprite.paint(g, this.wheelX(leftX), this.itemY(leftX));
            this.buttons[leftX].setFrame(focused ? 1 : 0);
            this.buttons[leftX].paint(g, this.wheelX(leftX), this.itemY(leftX));
         }
      }

      String[] lines = null;
      // A one-word label stays on a single line; longer text is wrapped to the centre sprite's
      // width.
      if (this.displayAt(this.getFocus()).indexOf(' ') == -1) {
         lines = new String[]{this.displayAt(this.getFocus())};
      } else {
         lines = wrapText(this.displayAt(this.getFocus()), 1, centerSprite.getWidth());
      }

      // The block of lines is centred vertically on the wheel centre and raised by 5 pixels, with
      // 4 pixels of spacing added to each line.
      int lineHeight = GraphicsContext.fontHeight(1) + 4;
      int textHeight = lineHeight * lines.length;
      int y = this.centerY;

      for(int i = 0; i < lines.length; ++i) {
         GraphicsContext.drawText(1, lines[i], GameCanvas.screenWidth / 2, y - lineHeight / 2 - textHeight / 2 - 5 + GraphicsContext.fontHeight(1) / 2, Graphics.TOP | Graphics.HCENTER);
         y += lineHeight;
      }

      GameCanvas.clipToScreen(g);
      if (indicator.getFrame() != indicator.getFrameCount() - 1) {
         indicator.paint(g, this.centerX, this.centerY);
      }

   }

   // breaks the text into lines by turning spaces into '%' separators
   public static String[] wrapText(String text, int font, int maxWidth) {
      int lineWidth = 0;
      int breakPos = 0;
      int lineCount = 0;
      String[] lines = null;

      for(int i = 0; i < text.length(); ++i) {
         if ('%' == text.charAt(i)) {
            // A break already in the text counts as a line, and no later break moves before it.
            lineWidth = 0;
            breakPos = i;
            ++lineCount;
         } else {
            if (text.charAt(i) == ' ') {
               breakPos = i;
            }

            // Keeps a 20-pixel margin inside the width; on overflow the last space becomes '%' and
            // scanning resumes after it. A word wider than that, with no space left to break at,
            // stays whole on its line.
            if ((lineWidth += GraphicsContext.getCharWidth(1, text.charAt(i))) > maxWidth - 20 && text.charAt(breakPos) == ' ') {
               lineWidth = 0;
               text = text.substring(0, breakPos) + "%" + text.substring(breakPos + 1);
               i = breakPos;
               ++lineCount;
            }
         }
      }

      // There is one more line than there are separators: two separators give three lines.
      lines = new String[lineCount + 1];

      // lineCount is reused as the line index while splitting at the inserted separators.
      for(lineCount = 0; text.indexOf('%') != -1; ++lineCount) {
         lines[lineCount] = text.substring(0, text.indexOf('%'));
         text = text.substring(text.indexOf('%') + 1);
      }

      lines[lineCount] = text;
      return lines;
   }

   /**
    * Item angle in whole degrees: the offset plus index times the step, wrapped into one turn,
    * with the 16 fraction bits dropped.
    */
   private int itemAngle(int index) {
      return MathUtil.wrap(0 + this.angleOffset + this.getAngleStep() * index, fullAngle) >> 16;
   }

   /**
    * With 6 items this is 3932160, which is 60 degrees in 16.16.
    */
   private int getAngleStep() {
      return fullAngle / this.items.length;
   }

   // horizontal position from a polynomial sine approximation in 16.16 fixed point
   private int wheelX(int index) {
      int angle = this.itemAngle(index);
      angle = toFixedRadians(angle);
      int sign = 1;
      // These checks mirror the angle down to at most 102943 and set the sign, so the odd
      // polynomial below works only on small arguments; at angle 0 the result is centerX.
      if (angle > 102943 && angle <= 205887) {
         angle = 205887 - angle;
      } else if (angle > 205887 && angle <= 308830) {
         angle -= 205887;
         sign = -1;
      } else if (angle > 308830) {
         angle = 411774 - angle;
         sign = -1;
      }

      int square = multiplyFixed(angle, angle);
      int term = multiplyFixed(498, square);
      term -= 10882;
      int poly = multiplyFixed(term, square) + 65536;
      return this.centerX + (this.radius * (sign * multiplyFixed(poly, angle)) >> 16);
   }

   // vertical position from a polynomial cosine approximation in 16.16 fixed point
   private int itemY(int index) {
      int angle = this.itemAngle(index);
      angle = toFixedRadians(angle);
      int sign = 1;
      // At angle 0 the polynomial is 65536 with sign 1, so the item sits radius pixels below
      // centerY, which is where the focused item rests.
      if (angle > 102943 && angle <= 205887) {
         angle = 205887 - angle;
         sign = -1;
      } else if (angle > 102943 && angle <= 308830) {
         angle -= 205887;
         sign = -1;
      } else if (angle > 308830) {
         angle = 411774 - angle;
      }

      int square = multiplyFixed(angle, angle);
      int term = multiplyFixed(2328, square);
      term -= 32551;
      int poly = multiplyFixed(term, square) + 65536;
      return this.centerY + (this.radius * (poly * sign) >> 16);
   }

   /**
    * The long operands keep the product in 64 bits before the shift: 65536 * 65536 >> 16 is 65536,
    * that is one times one.
    */
   private static int multiplyFixed(long a, long b) {
      return (int)(a * b >> 16);
   }

   // degrees to 16.16 fixed-point radians
   private static int toFixedRadians(int degrees) {
      // Example: 90 degrees gives 90 * 205884 / 180 = 102942.
      degrees = MathUtil.wrap(degrees, 360);
      return degrees * 205884 / 180;
   }
}
