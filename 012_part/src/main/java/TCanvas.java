/*
 * Draws the board and turns key presses into board moves for the MIDlet's main screen. The screen
 * is split into 3 columns and 10 rows, one board cell each. paint and keyPressed both lock the
 * same board, so a repaint never sees a half-applied move. After each move, a status banner shows
 * the board state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TCanvas extends Canvas {

	private int fWallColor = 0x404080;
	private int fEmptyColor = 0xd0b0b0;
	private int fBallColor = 0xf00000;
	private int fSelectedColor = 0x00a0a0;
	private int fFocusedColor = 0xb0a0a0;

	/**
	 * Disk colours are indexed by disk size minus one; at most 8 sizes occur, at level 6.
	 */
	private int [] fClr = new int[] {
		0xff0000, 0x00ff00, 0x0000ff,
		0x800000, 0x008000, 0x000080,
		0x00ffff, 0xff00ff, 0xffff00,
		0x808000, 0x008080, 0x800080,
		0x400000, 0x004000, 0x000040};
		
	private int fHeight;
	private int fWidth;
	private Font fFont;
	private int fFontHeight;
	private TPuzzleMIDlet fMIDlet;

	private Display fDisplay;
	
	public TCanvas(TPuzzleMIDlet midlet) {
		fHeight = getHeight();
		fWidth = getWidth();
		fFont = Font.getDefaultFont();
		fFontHeight = fFont.getHeight();
		fMIDlet = midlet;
		fDisplay = Display.getDisplay(fMIDlet);
    	fBoard = new TBoard();
    	Init();
	}

	private void fSetColors() {
		fWallColor = 0xdfd4bf;
		fEmptyColor = 0xfff4df;
		fBallColor = 0xff0000;
		fFocusedColor = 0x4040ff;
	}

	public void Init() {
		fSetColors();
	}

	public void Restart() {
		fBoard.Restart();
		repaint();
	}

	public void NextLevel() {
		fBoard.NextLevel();
		repaint();
	}

	protected void keyPressed(int keyCode) {
		// Shares this lock with paint, so a move and a repaint cannot interleave.
		synchronized (fBoard) {
			int action = getGameAction(keyCode);
			int move = 0;
			boolean valid = true;;
	
			int state = fBoard.State();
			// Once a level is solved, any key starts the next one instead of moving.
			if (state == TBoard.bsLevelComplete) 
				fBoard.NextLevel();
			else {
				// The digits 2/4/6/8 are key codes, the arrows game actions.
				switch (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ? keyCode : action) {
					case Canvas.LEFT:
		            case Canvas.KEY_NUM4:
		                fBoard.Move(TBoard.bsLeft);
		                break;
	
					case Canvas.RIGHT:
		            case Canvas.KEY_NUM6:
 		                fBoard.Move(TBoard.bsRight);
		                break;
	
					case Canvas.UP:
		            case Canvas.KEY_NUM2:
 		                fBoard.Move(TBoard.bsUp);
		                break;
	
					case Canvas.DOWN:
		            case Canvas.KEY_NUM8:
 		                fBoard.Move(TBoard.bsDown);
		                break;
	
					default:
		               	// Keys that are neither arrows nor the digits 2/4/6/8 cause no repaint.
		               	valid = false;
							break;
				}
			}
			if (valid) repaint();
		}
	}

	/**
	 * Draws s on a grey box centred on x, two pixels wider on each side than the text, and returns
	 * the y just below the box.
	 */
	private int strW(Graphics g, int x, int y, int clr, String s) {
	
		int h = g.getFont().getHeight() + 2;
		int w = g.getFont().stringWidth(s) + 4;
		g.setColor(0x909090);
		g.fillRect(x - w / 2, y, w, h);
		g.setColor(clr);
		g.drawString(s, x, y + 1, g.HCENTER | g.TOP);
		return y + h;
	}


	protected void paint(Graphics g) {
		synchronized (fBoard) {
			int i,j,x,y,dx,dy;
			g.getClipX();
			g.getClipY();
			int clipw = getWidth();
			int cliph = getHeight();
			int dr, drx, dry;
			x = 0; y = 0;
			// Each cell is a third of the width and a tenth of the height.
			dx = clipw / 3;
			dy = cliph / 10;
			if (dx < dy) dr = dx; else dr = dy;
			if (dr <= 13) dr++;
			drx = (dx - dr)/2;
			dry = (dy - dr)/2;
			g.setColor(fEmptyColor);
			g.fillRect(0, 0, clipw, cliph);
			y = 0;
			int k, mm, kk, nn;
			int n = dx/2;
			for (i = 0; i < 10; i++) {
				x = 0;
				for (j = 0; j < 3; j++) {
					k = fBoard.GetCell(j, i);
					if (k >= TBoard.bsDisk) {
						nn = k - TBoard.bsDisk;
						g.setColor(fClr[nn-1]);
						// Width grows with size relative to the level: at level 1, size 3 gives
						// (dx-2)*4/4, the full cell, and size 1 gives half of that.
						nn = (dx-2)*(nn+1)/(fBoard.Level()+3);
						g.fillRoundRect(
							x+(dx-nn)/2, y, 
							nn, dy,  3, 3);
					} else if (k == TBoard.bsFocused) {
						g.setColor(255, 0, 0);
						// Draws horizontal lines that narrow row by row around the cell centre,
						// forming a downward-pointing triangle for the empty cursor.
						mm = dy-2;
						for (kk = 1; kk < mm; kk++)
							g.fillRect(x+dx/2-mm+kk, y+kk, (mm-kk)*2, 1);
					} else if (k == TBoard.bsPin) {
						g.setColor(0, 0, 0);
						g.fillRect(x+n-1, y, 2, dy);
					}
					x += dx;
				}
				y += dy;
			}
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			g.setFont(f);
			dx = clipw / 2;
			switch (fBoard.State()) {
				case TBoard.bsError:
					// The banner starts at the second cell row; bsNone draws nothing.
					dy = strW(g, dx, dy, 0xff0000, "Нельзя !");
					break;
				case TBoard.bsLevelComplete:
					dy = strW(g, dx, dy, 0xffff00, "Уровень " + fBoard.Level() + " завершен");
					break;
				case TBoard.bsGameComplete:
					dy = strW(g, dx, dy, 0xff00ff, "Игра завершена");
					break;
			}
		}
	}

    private TBoard fBoard;
}
