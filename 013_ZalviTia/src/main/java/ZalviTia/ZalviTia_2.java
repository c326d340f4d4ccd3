/*
 * A MIDlet that runs a GameCanvas from its own thread: startApp shows the canvas and starts the
 * loop, and the loop repaints and paces each frame until state reaches 0, then destroys the app. A
 * command listener turns menu commands into actionCode values for the canvas, and the exit command
 * ends the loop by setting state to 0. state goes from 1 (created) to 2 (running) to 0 (ending).
 */
package ZalviTia;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ZalviTia_2 extends MIDlet implements Runnable {
   private Thread gameThread = new Thread(this);
   public Display display;
   public GameCanvas gameCanvas;
   public volatile byte paintPending;
   /**
    * Lifecycle callbacks and the command listener write this while the game thread reads it, so it
    * is volatile.
    */
   public volatile byte state = 1;
   public long elapsedTime;   //Tiempo empleado en el último frame (milisegundos)
   public long frameDelay;
   private Command leftCommand = null;
   private Command rightCommand = null;
   public Command playCommand = new Command("Jugar", 4, 1);
   public Command exitCommand = new Command("Salir", 7, 1);
   public Command acceptCommand = new Command("Aceptar", 4, 1);
   public Command backCommand = new Command("Volver", 2, 1);
   public Command pauseCommand = new Command("Pausa", 6, 1);
   public Command actionCommand = new Command("Acción", 4, 1);
   public int actionCode = 0;
   private CommandListener commandListener;
   
   /**
    * Each slot is removed and re-added only when its command changes, so passing the current pair
    * again does nothing; null empties a slot.
    */
   public void setSoftCommands(Command left, Command right) {
      if (this.leftCommand != null && this.leftCommand != left) {
         this.gameCanvas.removeCommand(this.leftCommand);
      }

      if (this.rightCommand != null && this.rightCommand != right) {
         this.gameCanvas.removeCommand(this.rightCommand);
      }

      if (this.leftCommand != left) {
         this.leftCommand = left;
         if (this.leftCommand != null) {
            this.gameCanvas.addCommand(this.leftCommand);
         }
      }

      if (this.rightCommand != right) {
         this.rightCommand = right;
         if (this.rightCommand != null) {
            this.gameCanvas.addCommand(this.rightCommand);
         }
      }

   }
   
   public ZalviTia_2() {
	   // Traduce cada comando a un código que procesa el canvas
	   this.commandListener = new CommandListener() {
	      public void commandAction(Command command, Displayable displayable) {
	         // Accept and play both give 42, action gives 53, and back and pause share 35. Exit
	         // stops the loop, and any other command is ignored.
	         if (command != acceptCommand && command != playCommand) {
	            if (command == actionCommand) {
	               actionCode = 53;
	            } else if (command != backCommand && command != pauseCommand) {
	               if (command == exitCommand) {
	                  state = 0;
	               }
	            } else {
	               actionCode = 35;
	            }
	         } else {
	            actionCode = 42;
	         }
	      }
	   };
	   this.display = Display.getDisplay(this);
	   this.gameCanvas = new GameCanvas(this);
	   this.gameCanvas.setCommandListener(this.commandListener);
      
      // An IOException from prepare is dropped, so the MIDlet is still built when loading fails.
      try {
         this.gameCanvas.prepare();
      } catch (IOException e) {
      }

   }

   public void startApp() {
      // startApp can run again after a pause, and the state check stops a second Thread.start,
      // which would throw.
      if (this.state == 1) {
         this.display.setCurrent(this.gameCanvas);
         this.gameThread.start();
         this.state = 2;
      }

   }

   public void pauseApp() {
      // Only screen 0 with subState 0 switches to screen 11, and every other screen is left as it
      // is.
      if (this.gameCanvas.screen == 0 && this.gameCanvas.subState == 0) {
         this.gameCanvas.onPause();
         this.gameCanvas.screen = 11;
         this.gameCanvas.repaint();
      }

   }

   public void destroyApp(boolean unconditional) {
      this.state = 0;
   }

   public void run() {
      while(this.state != 0) {
         if (this.gameCanvas.screen != 0) {
            // A frame takes at least 66 ms (about 15 fps) while screen is non-zero and 50 ms
            // (20 fps) in play; a 20 ms paint then waits 30 ms in play.
            this.frameDelay = 66L;
         } else {
            this.frameDelay = 50L;
         }

         try {
            this.paintPending = 1;
            long frameStart = System.currentTimeMillis();
            this.gameCanvas.repaint();
            this.gameCanvas.serviceRepaints();

            // Espera a que el canvas termine de pintar el frame
            while(this.paintPending != 0 && this.state != 0 && this.gameCanvas.isShown()) {
               Thread.yield();
            }

            this.elapsedTime = System.currentTimeMillis() - frameStart;
            if (this.elapsedTime < this.frameDelay) {
               synchronized(this) {
                  // Nothing shown calls notify, so this wait works as a sleep for the rest of the
                  // frame.
                  this.wait(this.frameDelay - this.elapsedTime);
               }
            }

            // This time includes the wait, so a 20 ms paint in play gives about 50 ms.
            this.elapsedTime = System.currentTimeMillis() - frameStart;
         } catch (InterruptedException e) {
         }
      }

      this.destroyApp(false);
      this.notifyDestroyed();
   }
}
