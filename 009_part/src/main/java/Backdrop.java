/*
 * Paints a level backdrop. It first fills a top-to-bottom gradient from a dark red/blue mix to a
 * bright one, then draws 13 rows of small squares, each drawn or skipped at random. The squares'
 * colours step toward the gradient's end colour while green rises. The level picks one of five
 * palettes, so levels 1 and 6 look alike. Colours are stepped in 16.16 fixed point.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Backdrop {
   static Random    random;

   public static BitmapFont smallFont;
   public static BitmapFont largeFont;
   public static BitmapFont tinyFont;

   public static void drawBackdrop(Image image, int level) {
      drawGradient(image.getGraphics(), image.getWidth(), image.getHeight(), level);
   }

   // Draws a vertical gradient, then rows of randomly placed squares over it.
   public static void drawGradient(Graphics g, int screenW, int screenH, int level) {
      if (random == null) random = new Random();
      // Level 1 maps to palette 0, and levels 0 and below clamp to it. Example: level 8 gives base
      // 2, so red runs from 16 to 102 and blue from 24 to 153.
      --level;
      if (level < 0) level = 0;
      int base = level % 5;

      int red1 = base * 8;
      int blue1 = 40 - base * 8;
      int red2 = base * 51;
      int blue2 = 255 - base * 51;

      // Shift binds looser than minus, so this is (red2 - red1) << 16 divided by the height. A
      // zero screenH throws ArithmeticException.
      int redInc = (red2 - red1 << 16) / screenH;
      int blueInc = (blue2 - blue1 << 16) / screenH;
      int red =  red1 << 16;
      int blue = blue1 << 16;

      for (int y = 0; y < screenH; ++y) {
         g.setColor(red>>16, 0, blue>>16);
         g.drawLine(0, y, screenW, y);
         red += redInc;
         blue += blueInc;
      }

      // The squares start at four fifths of the end colour and climb back toward it over 12 steps,
      // clamped to 255.
      red1 = red2 - red2 / 5;
      blue1 = blue2 - blue2 / 5;

      red = red1 << 16;
      int green = 0;
      blue = blue1 << 16;
      redInc = (red2 - red1 << 16) / 12;
      int greenInc = 0x050000;
      blueInc = (blue2 - blue1 << 16) / 12;

      int tileH = screenH / 11;
      int rad = tileH - 2;

      int y = 1;
      // Rows are screenH / 11 tall, so the 13 rows run past the bottom edge. Each square leaves a
      // 2-pixel gap.
      for (int band = 0; band <= 12; ++band) {
         g.setColor(red>>16, green>>16, blue>>16);

         red += redInc;
         if (red > 0xff0000) red = 0xff0000;
         else if (red < 0) red = 0;
         green += greenInc;
         if (green > 0xff0000) green = 0xff0000;
         else if (green < 0) green = 0;
         blue += blueInc;
         if (blue > 0xff0000) blue = 0xff0000;
         else if (blue < 0) blue = 0;

         int x = 1;
         for (int i = 0; i <= (screenW / tileH); ++i) {
            if (random.nextInt() > 0) {
               g.fillRect(x, y, rad, rad);
            }
            x += tileH;
         }
         y += tileH;
      }

      // Clearing the field makes the next call build a newly seeded Random.
      random = null;
   }

}
