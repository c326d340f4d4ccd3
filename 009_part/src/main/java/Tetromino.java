/**
 * Describes a four-block piece laid out at (0,0), (0,-1), (1,0) and (-1,-1), drawn with image 4
 * and starting in rotation 3. canMove checks the column and row limits for each rotation and then
 * the cells the piece would cover, using row bitmasks for horizontal pairs; 3 << x - 1 shifts by
 * x-1, so at x = 4 it covers columns 3 and 4. canMoveDown tests only the cells below the piece's
 * current lowest blocks. The offset getters scale the tables by half a cell, so index 1 gives
 * -cellSize horizontally.
 */
public class Tetromino extends Piece
{
    static int offsetX[] = {
        -1, -2, -1, 0
    };
    static int offsetY[] = {
        0, -1, -2, -1
    };

    Tetromino()
    {
        blocks[0].setPosition(0, 0);
        blocks[1].setPosition(0, -1);
        blocks[2].setPosition(1, 0);
        blocks[3].setPosition(-1, -1);
        imageIndex = 4;
        rotation = 3;
        initKicksDefault();
        updateOffsets();
    }

    public boolean canMove(PlayField board, int x, int y, int rot)
    {
        switch(rot)
        {
        case 0:
            if(x < 1)
                return false;
            if(x > 8)
                return false;
            if(y > 19)
                return false;
            if(board.hasMaskOverlap(3 << x - 1, y - 1))
                return false;
            if(board.hasMaskOverlap(3 << x, y))
                return false;
            break;

        case 1:
            if(x < 0)
                return false;
            if(x > 8)
                return false;
            if(y > 18)
                return false;
            if(board.isCellFilled(x + 1, y - 1))
                return false;
            if(board.hasMaskOverlap(3 << x, y))
                return false;
            if(board.isCellFilled(x, y + 1))
                return false;
            break;

        case 2:
            if(x < 1)
                return false;
            if(x > 8)
                return false;
            if(y > 18)
                return false;
            if(board.hasMaskOverlap(3 << x - 1, y))
                return false;
            if(board.hasMaskOverlap(3 << x, y + 1))
                return false;
            break;

        case 3:
            if(x < 1)
                return false;
            if(x > 9)
                return false;
            if(y > 18)
                return false;
            if(board.isCellFilled(x, y - 1))
                return false;
            if(board.hasMaskOverlap(3 << x - 1, y))
                return false;
            if(board.isCellFilled(x - 1, y + 1))
                return false;
            break;
        }
        return true;
    }

    public boolean canMoveDown(PlayField board, int x, int y, int rot)
    {
        switch(rot)
        {
        case 0:
            if(y >= 19)
                return false;
            if(board.isCellFilled(x - 1, y))
                return false;
            if(board.hasMaskOverlap(3 << x, y + 1))
                return false;
            break;

        case 1:
            if(y >= 18)
                return false;
            if(board.isCellFilled(x + 1, y + 1))
                return false;
            if(board.isCellFilled(x, y + 2))
                return false;
            break;

        case 2:
            if(y >= 18)
                return false;
            if(board.isCellFilled(x - 1, y + 1))
                return false;
            if(board.hasMaskOverlap(3 << x, y + 2))
                return false;
            break;

        case 3:
            if(y >= 18)
                return false;
            if(board.isCellFilled(x, y + 1))
                return false;
            if(board.isCellFilled(x - 1, y + 2))
                return false;
            break;
        }
        return true;
    }

    public int getOffsetX(int index)
    {
        return offsetX[index] * GameRenderer.cellSize / 2;
    }

    public int getOffsetY(int index)
    {
        return offsetY[index] * GameRenderer.cellSize / 2;
    }
}
