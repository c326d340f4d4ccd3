/*
 * Builds cached tile images and a screen layout, then composes each game frame from five
 * off-screen panels: hold, stats, board, queue and score. init picks a cell size so twenty rows
 * fit the screen height and renders seven colours of sixteen edge-mask block tiles plus sixteen
 * border tiles into the static arrays. It then calls drawFrame, which paints the backdrop and
 * labels into the shared back buffer and, on its first call, computes panel geometry and allocates
 * the panel images. render does nothing until drawFrame has set ready. It restores each panel from
 * the back buffer at that panel's offset, overlays its contents, copies it to the target, and
 * draws the falling piece last inside a clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameRenderer
{
	/**
	 * Set by the constructor; refreshFrame dereferences it, so a renderer must exist before that
	 * call.
	 */
	public static GameRenderer instance;

	/** this is not instance-specific **/
	static int cellSize;

	/**
	 * Stored by init before drawFrame runs, because drawFrame derives the whole layout from them.
	 */
	int screenWidth;
	int screenHeight;

	/**
	 * Computed once by drawFrame, when boardImage is still null.
	 */
	int boardLeft;
	int boardPadding;
	int boardTop;
	int panelWidth;
	int fieldWidth;
	int fieldHeight;
	int previewX;
	int previewY;
	/**
	 * Height of the hold panel; the stats panel sits directly below it on screen.
	 */
	int topImageHeight;

	int sideTop;

	int sideCenterX;

	int sideLevelY;

	int sideGoalY;

	int rightX;
	int rightCenterX;
	int rightY;
	int rightCellSize;

	/**
	 * The score panel shares the queue panel's x; bottomHeight is the queue image's height, used
	 * as the score panel's top y.
	 */
	int bottomX;
	int bottomHeight;
	int bottomCenterX;
	int bottomY;

	/** this is not instance-specific **/
	public static Image[][]	blockImages	= new Image[7][16];

	/**
	 * Indexed by the same four-bit edge mask as the block tiles.
	 */
	public static Image[]	borderImages	= new Image[16];

	BitmapFont	font;

	Image		topImage, sideImage, rightImage, boardImage,
			bottomImage;

	Graphics	topGraphics, sideGraphics, rightGraphics,
			boardGraphics, bottomGraphics;

	/**
	 * Set at the end of drawFrame; render returns early until then because the panel images do not
	 * exist yet.
	 */
	boolean		ready;

	public GameRenderer()
	{
		instance = this;
	}

	/**
	 * Drops the tile images and sets cacheCleared; ready and the panel images are left as they
	 * are.
	 */
	public void clearCache()
	{
		for (int i = 0; i < borderImages.length; i++)
			borderImages[i] = null;

		for (int i = 0; i < blockImages[0].length; i++)
			for (int j = 0; j < blockImages.length; j++)
				blockImages[j][i] = null;

		cacheCleared = true;
	}

	private boolean	cacheCleared	= false;

	public boolean isCleared()
	{
		return cacheCleared;
	}

	public void init(int w, int h)
	{
		int cr, cg, cb;

		// Starts at 9 and shrinks until 20 rows fit: with a screen height of 160, 9*20=180 is too
		// tall and 8*20=160 fits, so cellSize is 8.
		cellSize = 9;

		while (cellSize * 20 > bluelava.screenHeight)
			--cellSize;

		bluelava.updateCursor();

		// Clearing largeFont drops the menu's large font, which the menu recreates on demand.
		Backdrop.largeFont = null;

		// The font is loaded once and reused by later init calls.
		if (font == null)
			font = new BitmapFont("/a5b.fnt");

		bluelava.updateCursor();

		// i is 0..6, so the default branch is never taken; it only gives cr, cg and cb a definite
		// value for the compiler.
		for (int i = 0; i < 7; i++)
		{
			bluelava.updateCursor();

			switch (i)
			{
				case 0:
					// dark blue
					cr = 85;
					cg = 85;
					cb = 255;

					break;

				case 1:
					// orange
					cr = 255;
					cg = 128;
					cb = 0;

					break;
				case 2:
					// green
					cr = 0;
					cg = 192;
					cb = 0;

					break;

				case 3:
					// red
					cr = 255;
					cg = 0;
					cb = 0;

					break;

				case 4:
					// light blue
					cr = 0;
					cg = 240;
					cb = 240;

					break;

				case 5:
					// yellow
					cr = 240;
					cg = 240;
					cb = 0;

					break;

				case 6:
					// magenta
					cr = 252;
					cg = 0;
					cb = 252;

					break;

				default:
					cr = 0;
					cg = 0;
					cb = 0;
			}

			// j is an edge mask: bit 1 is left, 2 bottom, 4 right, 8 top, and a clear bit means
			// that edge is drawn. So j=0 is a lone block with every edge, and j=15 has none.
			for (int j = 0; j < 16; j++)
			{
				blockImages[i][j] = Image.createImage(cellSize, cellSize);
				drawBlock(blockImages[i][j], cr, cg, cb, j, cellSize);
			}
		}

		bluelava.updateCursor();

		for (int i = 0; i < 16; i++)
		{
			borderImages[i] = Image.createImage(cellSize, cellSize);

			// Same mask convention: each clear bit draws a line along that side, red or grey for
			// cells under 4 px.
			boolean l = (i & 1) == 0;
			boolean b = (i & 2) == 0;
			boolean r = (i & 4) == 0;
			boolean t = (i & 8) == 0;

			Graphics ig = borderImages[i].getGraphics();

			ig.setColor(0, 0, 0);
			ig.fillRect(0, 0, cellSize, cellSize);

			if (cellSize < 4)
			{
				ig.setColor(128, 128, 128);
			} else
			{
				ig.setColor(255, 0, 0);
			}

			// k is the last pixel and l2 the one before it; with cellSize 8 these are 7 and 6.
			int k = cellSize - 1;
			int l2 = cellSize - 2;

			if (l)
					ig.drawLine(0, 0, 0, b ? l2 : k);

			if (b)
					ig.drawLine(0, l2, r ? l2 : k, l2);

			if (r)
					ig.drawLine(l2, 0, l2, b ? l2 : k);

			if (t)
					ig.drawLine(0, 0, r ? l2 : k, 0);

			// When two neighbouring sides are both open, a corner pixel is filled so the borders
			// of adjoining cells meet.
			if (t == false && l == false)
					ig.drawLine(0, 0, 0, 0);

			if (t == false && r == false)
					ig.drawLine(l2, 0, k, 0);

			if (b == false && l == false)
					ig.drawLine(0, l2, 0, k);

			if (b == false && r == false)
			{
				ig.drawLine(l2, l2, k, l2);
				ig.drawLine(l2, l2, l2, k);
			}
		}

		this.screenWidth = w;
		this.screenHeight = h;

		bluelava.updateCursor();

		// Style 1 is passed through to Backdrop.drawBackdrop.
		drawFrame(1);
		bluelava.repaintNow();
	}

	/**
	 * Paints a bevelled tile. The left and top outer edges get a highlight of each channel +120,
	 * capped at 255. The bottom and right outer edges get a black line plus a shade one pixel
	 * inside of each channel −120, floored at 0. For orange (255,128,0) the highlight is
	 * (255,248,120) and the shade (135,8,0).
	 */
	void drawBlock(Image img, int cr, int cg, int cb, int edges,
			int cellSize)
	{
		Graphics ig = img.getGraphics();

		boolean l = (edges & 1) == 0;
		boolean b = (edges & 2) == 0;
		boolean r = (edges & 4) == 0;
		boolean t = (edges & 8) == 0;

		int er = (cr >= 135) ? 255 : cr + 120;
		int eg = (cg >= 135) ? 255 : cg + 120;
		int eb = (cb >= 135) ? 255 : cb + 120;

		int cr2 = (cr <= 120) ? 0 : cr - 120;
		int cg2 = (cg <= 120) ? 0 : cg - 120;
		int cb2 = (cb <= 120) ? 0 : cb - 120;

		int k = cellSize - 1;
		int l2 = cellSize - 2;

		// draw base
		ig.setColor(cr, cg, cb);
		ig.fillRect(0, 0, cellSize, cellSize);

		// draw highlights
		ig.setColor(er, eg, eb);

		// left
		if (l)
				ig.drawLine(0, 0, 0, k);

		// top
		if (t)
				ig.drawLine(0, 0, k, 0);

		// shadows
		// bottom
		if (b)
		{
			// black
			ig.setColor(0, 0, 0);
			ig.drawLine(0, k, k, k);

			// color
			ig.setColor(cr2, cg2, cb2);

			// corner
			if (r)
					ig.drawLine(0, l2, l2, l2);
			else
				ig.drawLine(0, l2, k, l2);
		}

		// right
		if (r)
		{
			// black
			ig.setColor(0, 0, 0);
			ig.drawLine(k, 0, k, k);

			// color
			ig.setColor(cr2, cg2, cb2);

			if (b)
					ig.drawLine(l2, 0, l2, l2);
			else
				ig.drawLine(l2, 0, l2, k);
		}

		// corner highlight

		if ( !t || !l)
		{
			ig.setColor(er, eg, eb);
			ig.drawLine(0, 0, 0, 0);
		}

		// corner shadow
		if (b && l)
		{
			// Where the bottom shadow meets the left highlight, that corner pixel is reset to the
			// base colour.
			ig.setColor(cr, cg, cb);
			ig.drawLine(0, l2, 0, l2);
		}

		// corner shadow
		if (r && t)
		{
			ig.setColor(cr, cg, cb);
			ig.drawLine(l2, 0, l2, 0);
		}

		// When bottom and right are both shared, a small inner corner is drawn: black at (k,k) and
		// shade lines at l2.
		if ( !b && !r)
		{
			ig.setColor(0, 0, 0);
			ig.drawLine(k, k, k, k);

			ig.setColor(cr2, cg2, cb2);
			ig.drawLine(l2, l2, k, l2);
			ig.drawLine(l2, l2, l2, k);
		}
	}

	public void render(Graphics g, GameThread gameThread)
	{
		if ( !ready)
			return;

		// Each panel's Graphics is fetched on first use and reused afterwards.
		if (topGraphics == null)
				topGraphics = topImage.getGraphics();

		Graphics ig = topGraphics;
		// Restores the panel background from the back buffer; the hold panel sits at the origin,
		// so no offset is needed.
		ig.drawImage(bluelava.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

		// The hold preview is placed at previewX/previewY plus the shape's offset for its
		// rotation, and is skipped while paused.
		if (gameThread.heldPiece != null)
				if ( !gameThread.isPaused())
				{
					Piece heldShape = gameThread.heldPiece.shape;
					int rotation = gameThread.heldPiece.rotation;

					heldShape.drawOutline(ig, previewX + heldShape.getOffsetX(rotation), previewY
							+ heldShape.getOffsetY(rotation), rotation);
					heldShape.drawRotated(ig, heldShape.imageIndex, previewX + heldShape.getOffsetX(rotation),
							previewY + heldShape.getOffsetY(rotation), rotation);
				}

		gameThread.clearStateChanged();
		g.drawImage(topImage, 0, 0, Graphics.LEFT | Graphics.TOP);

		if (sideGraphics == null)
				sideGraphics = sideImage.getGraphics();

		ig = sideGraphics;
		// The stats panel sits at screen y topImageHeight, so the back buffer is drawn shifted up
		// by that amount.
		ig.drawImage(bluelava.backBuffer, 0, -topImageHeight,
				Graphics.LEFT | Graphics.TOP);

		gameThread.gameState.drawStats(ig, sideCenterX, sideLevelY, sideGoalY);

		if (bottomGraphics == null)
				bottomGraphics = bottomImage.getGraphics();

		ig = bottomGraphics;
		ig.drawImage(bluelava.backBuffer, -bottomX, -bottomHeight,
				Graphics.LEFT | Graphics.TOP);

		gameThread.gameState.drawScore(ig, bottomCenterX, bottomY);

		gameThread.gameState.clearDirty();

		g.drawImage(sideImage, 0, topImageHeight, Graphics.LEFT | Graphics.TOP);
		g.drawImage(bottomImage, bottomX, bottomHeight, Graphics.LEFT
				| Graphics.TOP);

		// The board panel is redrawn only when the board reports it is needed; otherwise the image
		// from the last redraw is blitted again.
		if (gameThread.board.needsRedraw())
		{
			if (boardGraphics == null)
					boardGraphics = boardImage.getGraphics();

			ig = boardGraphics;
			ig.drawImage(bluelava.backBuffer, -boardLeft, 0,
					Graphics.LEFT | Graphics.TOP);

			gameThread.board.draw(ig, boardPadding, boardTop, cellSize);
		}

		g.drawImage(boardImage, boardLeft, 0, Graphics.LEFT | Graphics.TOP);

		// The queue panel is redrawn only while the generator is active; otherwise the previous
		// image is reused.
		if (gameThread.generator.isActive())
		{
			if (rightGraphics == null)
					rightGraphics = rightImage.getGraphics();

			ig = rightGraphics;
			ig.drawImage(bluelava.backBuffer, -rightX, 0, Graphics.LEFT
					| Graphics.TOP);

			gameThread.generator.drawQueue(ig, rightCenterX, rightY, rightCellSize);
		}

		g.drawImage(rightImage, rightX, 0, Graphics.LEFT | Graphics.TOP);

		if (gameThread.currentPiece != null)
				if ( !gameThread.isPaused())
				{
					// Clips to the playfield so piece cells outside it are not drawn; the clip
					// remains set on g afterwards.
					g.setClip(boardLeft + boardPadding, boardTop, fieldWidth,
							fieldHeight);
					gameThread.currentPiece.draw(g, boardLeft + boardPadding,
							boardTop, cellSize);
				}
	}

	public static void refreshFrame(int style)
	{
		instance.drawFrame(style);
	}

	/**
	 * Repaints the backdrop, playfield box and labels on every call, but each panel's geometry is
	 * computed only while its image is null. Example with cellSize 8 on a 176×208 screen:
	 * fieldWidth 80, fieldHeight 160, panelWidth 83, boardLeft (176−83)/2−3=43, boardTop 24.
	 */
	void drawFrame(int boxStyle)
	{
		Graphics ig = bluelava.backBuffer.getGraphics();

		Backdrop.drawBackdrop(bluelava.backBuffer, boxStyle);

		if (boardImage == null)
		{
			this.fieldWidth = cellSize * 10;
			this.fieldHeight = cellSize * 20;
			this.panelWidth = fieldWidth + 3;
			this.boardLeft = (screenWidth - panelWidth) / 2 - 3;
			this.boardPadding = 2;
			this.boardTop = (screenHeight - fieldHeight) / 2;

			boardImage = Image.createImage(panelWidth, screenHeight);
		}

		ig.setColor(0, 0, 0);
		// The black field extends one pixel left of the board, and the cyan rectangle frames it.
		ig.fillRect(boardLeft + boardPadding - 1, boardTop, fieldWidth + 1,
				fieldHeight);

		ig.setColor(0, 200, 255);

		ig.drawRect(boardLeft + boardPadding - 2, boardTop - 1,
				fieldWidth + 2, fieldHeight + 1);

		if (topImage == null)
		{
			int width = boardLeft;
			// With the example numbers: height 24+7+16+16+2=65, previewX 21, previewY 49.
			int height = boardTop + 7 + cellSize * 2 + cellSize * 2 + 2;

			previewX = width / 2;
			previewY = height - cellSize * 2;

			topImage = Image.createImage(width, height);
		}

		font.drawString(ig, Strings.holdLabel, previewX, boardTop
				- 1, 1);

		if (sideImage == null)
		{
			int width = topImage.getWidth();
			topImageHeight = topImage.getHeight();

			sideCenterX = width / 2;

			int height = screenHeight - topImageHeight;

			// Relative to the stats panel, placing the stats 38 px above the field bottom:
			// 24+160−38−65=81, so sideLevelY is 89 and sideGoalY 106.
			sideTop = boardTop + fieldHeight - 38 - topImageHeight;
			sideLevelY = sideTop + 8;
			sideGoalY = sideTop + 25;

			sideImage = Image.createImage(width, height);
		}

		font.drawString(ig, Strings.levelShortLabel, sideCenterX,
				topImageHeight + sideLevelY - 8, 1);

		font.drawString(ig, Strings.goalLabel, sideCenterX, topImageHeight
				+ sideGoalY - 8, 1);

		if (rightImage == null)
		{
			rightX = boardLeft + panelWidth;

			int width = screenWidth - rightX;

			rightCenterX = width / 2;
			rightY = boardTop + 7 + 4 + cellSize;

			// With cellSize 8: rightCellSize 19, rightY 43, and a queue image height of
			// 43+19*4=119.
			if (cellSize > 3)
			{
				this.rightCellSize = cellSize * 2 + 3;
			} else
			{
				this.rightCellSize = cellSize * 2 + 1;
			}

			rightImage = Image.createImage(width, rightY + rightCellSize * 4);
		}

		font.drawString(ig, Strings.nextLabel, rightX + rightCenterX,
				boardTop - 1, 1);

		if (bottomImage == null)
		{
			int width = rightImage.getWidth();

			bottomX = rightX;
			bottomHeight = rightImage.getHeight();

			int height = screenHeight - bottomHeight;

			bottomCenterX = width / 2;
			// Converts the goal row's screen y into score-panel coordinates, so the score lines up
			// with the goal: 65+106−119=52.
			bottomY = topImageHeight + sideGoalY - bottomHeight;

			bottomImage = Image.createImage(width, height);
		}

		font.drawString(ig, Strings.scoreLabel, bottomX + bottomCenterX,
				bottomHeight + bottomY - 8, 1);

		ready = true;
	}
}
