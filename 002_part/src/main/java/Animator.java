/*
 * On each timer tick, asks the canvas to advance its animations.
 */
import java.util.TimerTask;

class Animator extends TimerTask {

	private TarotCanvas tCanvas;
	
	Animator(TarotCanvas tCanvas) {
		this.tCanvas = tCanvas;
	}
	
	public void run() {

		tCanvas.updateAnims();

	}

}
