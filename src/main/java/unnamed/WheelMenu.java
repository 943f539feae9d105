package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WheelMenu extends MenuScreen {
   private int angleOffset;
   private int radius;
   private int centerX;
   private int centerY;
   private boolean[] visible;
   private Sprite[] buttons;
   private static Sprite indicator;
   private static Sprite centerSprite;
   private static Sprite pointerSprite;
   // 360 degrees in 16.16 fixed point
   private static int fullAngle = 23592960;

   public WheelMenu(MenuDef var1) {
      super(var1);
   }

   public final void recalcVisible() {
      super.recalcVisible();
      this.centerX = GameCanvas.screenWidth >> 1;
      this.centerY = GameCanvas.screenHeight >> 1;
      this.radius = 60;
   }

   public static void loadSprites(short var0, int var1, short var2) {
      centerSprite = MenuController.instance.engine.getSprite(8);
      pointerSprite = MenuController.instance.engine.getSprite(9);
      indicator = MenuController.instance.engine.getSprite(7);
      indicator.setEnabled(false);
   }

   public final int removeItem(String var1) {
      int var2 = super.removeItem(var1);
      Sprite[] var3 = new Sprite[this.buttons.length - 1];
      int var4 = 0;

      for(int var5 = 0; var5 < this.buttons.length; ++var5) {
         if (var2 != var5 && var4 < var3.length) {
            var3[var4] = this.buttons[var5];
            ++var4;
         }
      }

      if (var2 != -1) {
         this.buttons = var3;
         this.visible = new boolean[this.items.length];
         focusIndex = 0;
         // Starts one full turn back so the wheel eases in toward the cursor angle.
         this.angleOffset = -fullAngle - focusIndex * this.getAngleStep();
         this.visible[0] = true;
         indicator.setFrame(0);
      }

      return var2;
   }

   public final void setFocus(int var1) {
      focusIndex = var1;
   }

   public final int getFocus() {
      return this.wrapIndex(0);
   }

   private int wrapIndex(int var1) {
      // Index relative to the cursor, wrapped into the item count.
      return MathUtil.wrap(focusIndex - var1, this.items.length);
   }

   public final String handleKeys() {
      int var1;
      for(var1 = 0; var1 < this.visible.length; ++var1) {
         // Items whose angle has come within the cursor's sweep become visible and stay visible.
         if (this.angleOffset + this.getAngleStep() * var1 >= -this.getAngleStep() * focusIndex) {
            this.visible[var1] = true;
         }
      }

      // ease the wheel toward the cursor's angle, snapping once close enough
      var1 = -this.getAngleStep() * focusIndex - this.angleOffset;
      if (var1 != 0) {
         int var2 = var1 / 4;
         // Snaps when the quarter step is under 0.2 (13107 in 16.16), which stops endless small
         // steps.
         if (Math.abs(var2) <= (1 << 16) / 5) {
            this.angleOffset = -this.getAngleStep() * focusIndex;
         } else {
            this.angleOffset += var2;
         }
      }

      indicator.advance();
      String var4 = null;
      int var5 = this.centerY;
      Hud.getWideTextWidth();
      Hud.getFont(1).lineHeight();
      if (GameCanvas.isPointInRect(this.centerX - centerSprite.getWidth() / 2, var5 - centerSprite.getHeight() / 2, centerSprite.getWidth(), centerSprite.getHeight())) {
         var4 = this.keyAt(this.getFocus());
         GameCanvas.clearTouch();
      }

      if (GameCanvas.isTouchInRect(GameCanvas.leftSoftKeyRect)) {
         --focusIndex;
         indicator.setFrame(0);
         GameCanvas.clearTouch();
      } else if (GameCanvas.isTouchInRect(GameCanvas.rightSoftKeyRect)) {
         ++focusIndex;
         indicator.setFrame(0);
         GameCanvas.clearTouch();
      }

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
         var4 = this.keyAt(this.getFocus());
         new StringBuffer().append("Event: ").append(var4).toString();
      } else if (GameCanvas.isKeyHeld(2048)) {
         var4 = "CANCEL";
         GameCanvas.clearKeys();
      }

      return var4;
   }

   public final void paint(Graphics var1) {
      GameCanvas.clipToScreen(var1);
      int var2 = GameCanvas.leftSoftKeyRect[0] + 5;
      int var3 = GameCanvas.leftSoftKeyRect[1] + 5;
      int var4 = GameCanvas.rightSoftKeyRect[0] + 5;
      int var5 = GameCanvas.rightSoftKeyRect[1] + 5;
      var1.drawImage(null, var2, var3, 20);
      var1.drawImage(null, var4, var5, 20);
      int var6 = this.centerY;
      centerSprite.paint(var1, this.centerX, var6);

      for(int var9 = 0; var9 < this.visible.length; ++var9) {
         if (this.visible[var9]) {
            boolean var8 = var9 == this.wrapIndex(0);
            var2 = var9;
            this.wrapIndex(var2);
            pointerSprite.setFrame(var2 == this.getFocus() ? pointerSprite.getFrameCount() - 1 : pointerSprite.getFrameCount() - 2);
            pointerSprite.paint(var1, this.wheelX(var2), this.itemY(var2));
            this.buttons[var2].setFrame(var8 ? 1 : 0);
            this.buttons[var2].paint(var1, this.wheelX(var2), this.itemY(var2));
         }
      }

      String[] var10 = null;
      // Text with no spaces is shown on one line without wrapping.
      if (this.displayAt(this.getFocus()).indexOf((char)32) == -1) {
         var10 = new String[]{this.displayAt(this.getFocus())};
      } else {
         var10 = wrapText(this.displayAt(this.getFocus()), 1, centerSprite.getWidth());
      }

      int var11 = GraphicsContext.fontHeight(1) + 4;
      int var12 = var11 * var10.length;
      int var13 = var6;

      for(int var14 = 0; var14 < var10.length; ++var14) {
         GraphicsContext.drawText(1, var10[var14], GameCanvas.screenWidth / 2, var13 - var11 / 2 - var12 / 2 - 5 + GraphicsContext.fontHeight(1) / 2, 17);
         var13 += var11;
      }

      GameCanvas.clipToScreen(var1);
      if (indicator.getFrame() != indicator.getFrameCount() - 1) {
         indicator.paint(var1, this.centerX, var6);
      }

   }

   // breaks the text into lines by turning spaces into '%' separators
   public static String[] wrapText(String var0, int var1, int var2) {
      int var3 = 0;
      int var4 = 0;
      int var5 = 0;
      String var6 = "%";
      String[] var8 = null;

      for(int var7 = 0; var7 < var0.length(); ++var7) {
         if ('%' == var0.charAt(var7)) {
            // A break already in the text counts as a line, and no later break moves before it.
            var3 = 0;
            var4 = var7;
            ++var5;
         } else {
            if (var0.charAt(var7) == ' ') {
               var4 = var7;
            }

            // Keeps a 20-pixel margin inside the width; on overflow the last space becomes '%' and
            // scanning resumes after it. A word wider than that, with no space left to break at,
            // stays whole on its line.
            if ((var3 += GraphicsContext.getCharWidth(1, var0.charAt(var7))) > var2 - 20 && var0.charAt(var4) == ' ') {
               var3 = 0;
               var0 = var0.substring(0, var4) + var6 + var0.substring(var4 + 1);
               var7 = var4;
               ++var5;
            }
         }
      }

      var8 = new String[var5 + 1];

      // var5 is reused to count lines while splitting at the inserted separators.
      for(var5 = 0; var0.indexOf('%') != -1; ++var5) {
         var8[var5] = var0.substring(0, var0.indexOf('%'));
         var0 = var0.substring(var0.indexOf('%') + 1);
      }

      var8[var5] = var0;
      return var8;
   }

   private int itemAngle(int var1) {
      // Wraps the angle into one full turn, then drops the fraction to get whole degrees.
      return MathUtil.wrap(0 + this.angleOffset + this.getAngleStep() * var1, fullAngle) >> 16;
   }

   private int getAngleStep() {
      return fullAngle / this.items.length;
   }

   // horizontal position from a polynomial sine approximation in 16.16 fixed point
   private int wheelX(int var1) {
      int var2 = this.centerX;
      int var3 = this.radius;
      int var4 = this.itemAngle(var1);
      var4 = normalizeAngle(var4);
      int var5 = 1;
      // 102943, 205887, 308830 and 411774 are pi/2, pi, 3pi/2 and 2pi in 16.16; the angle is
      // folded into the first quadrant with a sign.
      if (var4 > 102943 && var4 <= 205887) {
         var4 = 205887 - var4;
      } else if (var4 > 205887 && var4 <= 308830) {
         var4 -= 205887;
         var5 = -1;
      } else if (var4 > 308830) {
         var4 = 411774 - var4;
         var5 = -1;
      }

      // Computes x(1 + x^2(c1 + c2·x^2)), an odd polynomial for sine.
      int var6 = multiplyFixed(var4, var4);
      int var7 = multiplyFixed(498, var6);
      var7 -= 10882;
      int var8 = multiplyFixed(var7, var6) + 65536;
      return var2 + (var3 * (var5 * multiplyFixed(var8, var4)) >> 16);
   }

   // vertical position from a polynomial cosine approximation in 16.16 fixed point
   private int itemY(int var1) {
      int var2 = this.centerY;
      int var3 = this.radius;
      int var4 = this.itemAngle(var1);
      var4 = normalizeAngle(var4);
      int var5 = 1;
      if (var4 > 102943 && var4 <= 205887) {
         var4 = 205887 - var4;
         var5 = -1;
      } else if (var4 > 102943 && var4 <= 308830) {
         var4 -= 205887;
         var5 = -1;
      } else if (var4 > 308830) {
         var4 = 411774 - var4;
      }

      // Computes 1 + x^2(c1 + c2·x^2), an even polynomial for cosine.
      int var6 = multiplyFixed(var4, var4);
      int var7 = multiplyFixed(2328, var6);
      var7 -= 32551;
      int var8 = multiplyFixed(var7, var6) + 65536;
      return var2 + (var3 * (var8 * var5) >> 16);
   }

   private static int multiplyFixed(long var0, long var2) {
      // Multiplies in long so the 16.16 product does not overflow before the shift.
      return (int)(var0 * var2 >> 16);
   }

   // degrees to 16.16 fixed-point radians
   private static int normalizeAngle(int var0) {
      var0 = MathUtil.wrap(var0, 360);
      // 205884 / 180 is about pi / 180 in 16.16; 90 degrees gives 102942.
      return var0 * 205884 / 180;
   }
}
