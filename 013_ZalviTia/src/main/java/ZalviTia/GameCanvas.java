package ZalviTia;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * La pantalla del juego que ZalviTia_2 mueve: cada paint es un frame. screen es 1 en el título, 0
 * en juego y 11 en pausa; subState es 0 cuando la pantalla está quieta.
 */
public class GameCanvas extends Canvas {
   public int screen = 1;
   public int subState = 0;
   private ZalviTia_2 midlet;
   private Font font;
   private long frames;   // frames jugados
   private int actions;   // veces que actuó Acción

   GameCanvas(ZalviTia_2 midlet) {
      this.midlet = midlet;
   }

   /** Prepara lo que la pantalla usa antes de mostrarse. */
   public void prepare() throws IOException {
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   }

   /** La aplicación se pausa en juego: no hay sonido ni temporizadores que parar. */
   public void onPause() {
   }

   /** Las teclas *, 5 y # dan los mismos códigos que los comandos. */
   protected void keyPressed(int keyCode) {
      // Other keys leave actionCode untouched.
      if (keyCode == KEY_STAR || keyCode == KEY_NUM5 || keyCode == KEY_POUND) {
         this.midlet.actionCode = keyCode;
      }
   }

   protected void paint(Graphics g) {
      // The code is taken and cleared each frame, so a key or command acts in one frame only. A
      // second one before the paint replaces the first.
      int code = this.midlet.actionCode;
      this.midlet.actionCode = 0;
      if (this.screen == 1) {
         // 42, 53 and 35 are the key codes of *, 5 and #.
         if (code == 42) {
            this.screen = 0;
         }
      } else if (this.screen == 0) {
         // Only frames in play are counted.
         this.frames++;
         if (code == 53) {
            this.actions++;
         } else if (code == 35) {
            this.screen = 11;
         }
      } else if (this.screen == 11) {
         if (code == 42) {
            this.screen = 0;
         } else if (code == 35) {
            this.screen = 1;
         }
      }

      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(0xffffff);
      g.setFont(this.font);
      int x = this.getWidth() / 2;
      if (this.screen == 1) {
         // The soft commands are set again every frame from the current screen.
         this.midlet.setSoftCommands(this.midlet.playCommand, this.midlet.exitCommand);
         g.drawString("ZalviTia", x, this.getHeight() / 3, Graphics.HCENTER | Graphics.TOP);
      } else if (this.screen == 0) {
         this.midlet.setSoftCommands(this.midlet.actionCommand, this.midlet.pauseCommand);
         g.drawString("Frames: " + this.frames, x, 20, Graphics.HCENTER | Graphics.TOP);
         g.drawString("Acción: " + this.actions, x, 40, Graphics.HCENTER | Graphics.TOP);
      } else {
         this.midlet.setSoftCommands(this.midlet.acceptCommand, this.midlet.backCommand);
         g.drawString("Pausa", x, this.getHeight() / 3, Graphics.HCENTER | Graphics.TOP);
      }
      // Reset only after the frame is drawn.
      this.midlet.paintPending = 0;
   }
}
