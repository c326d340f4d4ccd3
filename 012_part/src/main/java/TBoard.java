/**
 * Models a Tower of Hanoi board as a 3-column by 10-row grid of cell codes, stored column by
 * column in a 30-int array. Row 0 holds the cursor or the disk it carries, and rows 2 to 9 are the
 * pegs. Init lays out a level, Move applies one step and then recomputes State, and
 * GetCell/SetCell give bounds-checked access to the grid.
 */
public class TBoard {
	public TBoard() {
		Init(1);
	}

	public void Init(int level) {
		// Out-of-range levels become 1, so NextLevel from level 6 restarts at level 1.
		if (level < 1 || level > 6) level = 1;
		fLevel  = level;
		fState = bsNone;
		fPos   = 1;
		fArray[0]  = bsEmpty;
		fArray[1]  = bsEmpty;
		fArray[10] = bsFocused; 
		fArray[11] = bsEmpty;
		fArray[20] = bsEmpty;
		fArray[21] = bsEmpty;
		for (int i = 2; i < 10; i++) {
			fArray[i]    = bsPin;
			fArray[i+10] = bsPin;
			fArray[i+20] = bsPin;
		}
		// Stacks level+2 disks on the middle column, largest lowest: for level 1, cells 19, 18 and
		// 17 (rows 9, 8, 7) get 13, 12 and 11, so a disk's size is its code minus bsDisk.
		for (int i = 0; i < level+2; i++)
			fArray[19 - i] = bsDisk + level+2 - i;
	}
	
	public void Restart() {
		Init(fLevel);
		
	}

	public boolean Move(int dr) {
		int k, n;
		boolean res = false;
		k = GetCell(fPos, 0);
		switch (dr) {
			case bsLeft:
				if (fPos > 0) {
					SetCell(fPos--, 0, bsEmpty);
					SetCell(fPos, 0, k);
				}
				// Hitting an edge moves nothing but still counts as valid, so no error is shown.
				res = true;
				break;
			case bsRight:
				if (fPos < 2) {
					SetCell(fPos++, 0, bsEmpty);
					SetCell(fPos, 0, k);
				}
				res = true;
				break;
			case bsUp:
				// Lifting needs an empty hand and takes the first disk found from row 2 down,
				// which is the top of the stack.
				if (k == bsFocused) {
					int i;
					for (i = 2; i < 10; i++) {
						int t = GetCell(fPos, i);
						if (t >= bsDisk) { res = true; break; }
					}
					if (res) {
						SetCell(fPos, 0, GetCell(fPos, i));
						SetCell(fPos, i, bsPin);
					}
				}
				break;
			case bsDown:
				if (k >= bsDisk) {
					int i, j;
					for (i = 2; i < 10; i++) {
						j = GetCell(fPos, i);
						// A disk may only rest on a larger one, meaning a higher code.
						if (j >= bsDisk) { res = k < j; break; }
					}
					if (res) {
						SetCell(fPos, 0, bsFocused);
						SetCell(fPos, i-1, k);
					} else {
						// When i reaches 10 the column holds no disk, so the carried disk drops to
						// row 9.
						if (i == 10) {
							SetCell(fPos, 0, bsFocused);
							SetCell(fPos, 9, k);
							res = true;
						}	
					}
				}
				break;
		}
		// Counts disks per column, left in k, middle in n and right in m; the next loop adds held
		// disks to n, so a disk in hand blocks completion.
		k = 0;
		n = 0;
		int m = 0, i;
		for (i = 0; i < 10; i++) {
			if (GetCell(0, i) >= bsDisk) k++;
			if (GetCell(1, i) >= bsDisk) n++;
			if (GetCell(2, i) >= bsDisk) m++;
		}
		for (i = 0; i < 3; i++)
			if (GetCell(i, 0) >= bsDisk) n++;
		if (n == 0 && (k == 0 || m == 0)) {
			fState = bsLevelComplete;
			if (fLevel == 6) fState = bsGameComplete;
		} else if (!res) fState = bsError;
		else fState = bsNone;
		return res;
	}
	
	public int State() { return fState; }
	
	public int Level() { return fLevel; }
	
	public void NextLevel() {
		Init(fLevel + 1);
	}
	
	public int GetCell(int x, int y) { 
		int res = bsEmpty;
		if ( (x >= 0 && x <= 2) && (y >= 0 && y <= 9) ) 
			res = fArray[x*10 + y];
		return res;
	}
	
	public void SetCell(int x, int y, int state) { 
		if ( (x >= 0 && x <= 2) && (y >= 0 && y <= 9) ) 
			fArray[x*10 + y] = state;
	}
	
	private int fArray[] = new int[30];
	private int fPos;
	private int fLevel;
	private int fState;

	public static final int bsLeft  = 0;
	public static final int bsRight = 1;
	public static final int bsUp    = 2;
	public static final int bsDown  = 3;
	public static final int bsEmpty = 0;
	public static final int bsPin    = 1;
	public static final int bsFocused = 2;
	public static final int bsDisk = 10;
	public static final int bsNone = 0;
	public static final int bsError = 1;
	public static final int bsLevelComplete = 2;
	public static final int bsGameComplete = 3;
}
