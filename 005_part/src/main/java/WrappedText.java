/*
 * Holds up to 1600 characters, breaks them into lines with Main.layoutText and shows one page of
 * lines at a time. configure must run before setText, because the width and lines per page it sets
 * feed the layout; setText then returns to the first page. Inside the text, '*' opens highlighted
 * text and a trailing '|' on a line closes it, and paint carries that state from line to line.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text area that accepts a string and controls its layout and pagination.
 */
final class WrappedText
{
    private char[] text = new char[1600];
    private int len;
    private int page;
    /**
     * Start offset of each laid-out line; count entries are in use, and each line runs to the next
     * start, or to len for the last.
     */
    private short[] offset = new short[200];
    private int count;
    private Object font;
    private int color;
    private int highlightColor;
    private int x;
    private int y;
    private int w;
    private int h;
    private int maxLines;
    private int lineH;

    final int pageCount()
    {
        // This rounds up: 11 lines at 5 per page give 3 pages, and no lines give 0.
        return (count + maxLines - 1) / maxLines;
    }

    final int getPage()
    {
        return page;
    }

    final void nextPage()
    {
        page++;
    }

    final void configure(int x, int y, int w, int h, Object font, int lineH, int color, int highlightColor)
    {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.font = font;
        this.lineH = lineH;
        // Each line takes lineH plus one pixel of spacing, so h = 100 with lineH = 9 fits 10
        // lines.
        this.maxLines = this.h / (lineH + 1);
        this.color = color;
        this.highlightColor = highlightColor;
    }

    final void setText(String text)
    {
        len = text.length();
        for (int i = 0; i < len; i++)
            this.text[i] = text.charAt(i);
        this.count = Main.layoutText(this.text, len, w, offset, (Font) font, maxLines);
        this.page = 0;
    }

    final void updatePage(Main app)
    {
        int previousPage = page;
        // moveCursor returns the new page, and items are refreshed and a redraw requested only
        // when it changed.
        page = app.moveCursor(page, pageCount(), false);
        if (page != previousPage)
        {
            GameController.refreshItems();
            GameController.requestRedraw(false);
        }
    }

    final void paint(Graphics g)
    {
        if (font instanceof Font)
            g.setFont((Font) font);

        int firstLine = page * maxLines,
                lastLine = Main.min(firstLine + maxLines, count) - 1,
                yy = y;
        // The highlight state at the top of a page depends on the text before it, so a span opened
        // on an earlier page carries over.
        boolean highlighted = isHighlighted(firstLine);

        for (int i = firstLine; i <= lastLine; i++)
        {
            int line = getLineStart(i), to = getLineEnd(i);

            // skip leading '|' markers
            while (text[line] == '|')
            {
                line++;
                // Painting stops if leading '|' markers run to the end of the text.
                if (line == len)
                    return;
            }

            // '*' starts highlighted text
            if (text[line] == '*')
            {
                line++;
                highlighted = true;
            }

            // set text color
            g.setColor(highlighted ? highlightColor : color);

            // a trailing '|' ends the highlighted text
            if (text[to - 1] == '|')
            {
                to--;
                highlighted = false;
            }

            // draw string for the line
            if (to > line)
                g.drawChars(text, line, to - line, x, yy, Graphics.LEFT | Graphics.TOP);

            // This spacing matches the lineH + 1 used to work out maxLines.
            yy += lineH + 1;
        }
    }

    /**
     * Walks backward from the start of the line; the nearest '*' before any '|' means the line
     * opens highlighted.
     */
    private boolean isHighlighted(int line)
    {
        int i = getLineStart(line);
        do
        {
            if (text[i] == '*')
                return true;
            else if (text[i] == '|')
                return false;
        } while (--i >= 0);
        return false;
    }

    // Gets start offset of line
    private final int getLineStart(int line)
    {
        return offset[line];
    }

    // Gets end offset of line
    private final int getLineEnd(int line)
    {
        if (line + 1 < count)
            return offset[line + 1];
        else
            return len;
    }
}
