import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
// implements a screen menu. the paint() call DOES NOT flush the graphics context.
//
public class Menu {
    public static final int TYPE_PLAIN = 0;
    public static final int TYPE_INT = 1;
    public static final int TYPE_ON_OFF = 2;
    public static final int TYPE_CHOICE = 3;

    // maximum number of menu items
    static final int MAX_ITEMS = 8;

    // default border and padding (between menu and text/content)
    static final int PADDING = 3;

    // predefined menu styles (indexed by name)
    static Hashtable styles;

    MenuStyle style; // current style
    Graphics g; // menu graphics buffer
    Image image; // menu image buffer

    // menu coordinates
    int originX;
    int originY;
    int width;
    int height;

    int contentX;
    int contentY;
    int contentWidth;
    int textX;

    int lineHeight; // text height for menu items
    int valueLineHeight; // text height for private (description) values

    int itemCount; // number of items in menu
    int maxValueCount; // maximum number of "values" for an item
    int valueAreaHeight; // height of private (description) values area

    int titleHeight; // text height for menu title
    int maxItemWidth; // widest item text, in characters

    String title; // menu title

    // item selection
    int selected; // selected menu item index
    ValueOption[] items; // menu items

    //
    // menu styling methods
    //
    public static void register(BitmapFont titleFont, BitmapFont itemFont, BitmapFont valueFont,
            int borderColor, int backgroundColor, int selectionColor, String name) {
        if (styles == null) {
            styles = new Hashtable();
        }

        styles.put(name, new MenuStyle(titleFont, itemFont, valueFont, borderColor, backgroundColor,
                selectionColor));
    }

    private String separator = " : ";

    //
    // menu item methods
    //
    public Menu(String name, String title) {
        items = new ValueOption[MAX_ITEMS];
        style = (MenuStyle) Menu.styles.get(name);

        // With no style the menu is left half-built; layout() and paint() then fail on the null
        // style.
        if (style == null)
            return; // failed to find predefined "name" style

        itemCount = 0;
        maxValueCount = 0;
        // Widths count characters, starting from the title so the menu is never narrower than it.
        maxItemWidth = title.length();
        this.title = title;
    } // public Menu (String name, String title)

    //--------------------------------------------------------------------------
    //
    // Register a menu item description (used to pre-calculate sizes).
    // Call this repeatedly, than layout, than paint the menu.
    //
    public void addItem(ValueOption item) {
        // Items beyond MAX_ITEMS are dropped without notice.
        if (itemCount >= MAX_ITEMS)
            return; // no more max items

        items[itemCount++] = item;

        if (item.optionCount > maxValueCount) {
            maxValueCount = item.optionCount;
        }

        int len;
        int maxLen;
        int maxChoiceLen;

        // Room for the longer of the two labels after the separator keeps the width fixed as the
        // value toggles.
        len = separator.length();
        if (Strings.yesLabel.length() > Strings.noLabel.length())
            maxLen = len + Strings.yesLabel.length();
        else
            maxLen = len + Strings.noLabel.length();

        len = separator.length();
        if (Strings.onLabel.length() > Strings.offLabel.length())
            maxChoiceLen = len + Strings.onLabel.length();
        else
            maxChoiceLen = len + Strings.offLabel.length();

        int size;

        size = item.label.length();
        switch (item.mode) {
            case TYPE_PLAIN:
                break;
            case TYPE_INT:
                // Allows for the longest number, using maxValue's digit count plus two more
                // characters.
                size += Integer.toString(item.maxValue).length() + 2;
                break;
            case TYPE_ON_OFF:
                size += maxLen;
                break;
            case TYPE_CHOICE:
                size += maxChoiceLen;
                break;
        }

        if (size > maxItemWidth) {
            maxItemWidth = size;
        }
    } // public void addItem (ValueOption item)

    //--------------------------------------------------------------------------
    //
    // lay out the menu and build its frame image
    //
    public void layout() {
        int charHeight = style.itemFont.getCharHeight();
        int charWidth = style.itemFont.getCharSpacing();

        lineHeight = charHeight + 2;

        if (style.valueFont != null)
            valueLineHeight = style.valueFont.getCharHeight() + 1;

        // Character count times spacing, plus padding; 10 characters at 6 pixels give 60 + 6 - 2 =
        // 64.
        contentWidth = (maxItemWidth * charWidth) + (2 * PADDING) - 2;
        width = contentWidth + (2 * PADDING) + 4;

        // Centers the menu horizontally; text is drawn centered on the screen middle.
        originX = (bluelava.getScreenWidth() - width) / 2;
        contentX = originX + PADDING + 2;
        textX = bluelava.getScreenWidth() / 2;

        height = (itemCount * lineHeight) + (2 * PADDING) + 1;

        if (maxValueCount > 0) {
            // Space for the longest option list of any item, so the frame need not change with
            // selection.
            valueAreaHeight = (maxValueCount * valueLineHeight) + 2;
            height += valueAreaHeight;
        } else {
            height += 2;
            valueAreaHeight = 2; // for 3D border around item values
        }

        // Centered before the title is added; the title grows the box upward so the item area
        // stays put.
        originY = (bluelava.getScreenHeight() - height) / 2;
        contentY = originY + PADDING + 1;

        if (title != null) {
            titleHeight = style.titleFont.getCharHeight();
            height += titleHeight + 2;
            originY -= titleHeight + 2;
        } else {
            contentY++;
            height++;
        }

        // The frame is drawn once into this buffer and copied on every paint.
        image = Image.createImage(width, height);
        g = image.getGraphics();

        drawFrame();

        return;
    } // public void layout()

    //--------------------------------------------------------------------------
    //
    // [Re]draws the image buffer containing the menu background and frame.
    //
    public void drawFrame() {
        //
        // figures out points
        //
        int pntShadow = height - valueAreaHeight - 2;
        // The item area sits below the title bar, or 3 pixels from the top without a title.
        int pntHeader = (title != null) ? (titleHeight + 4) : 3;
        int pntValue;

        //
        // draw 3D rectangle around menu + background
        //
        g.setColor(0, 0, 0); // outer wireframe
        g.drawRect(0, 0, width - 1, height - 1);

        g.setColor(style.backgroundColor); // menu background
        g.fillRect(1, 1, width - 2, height - 2);

        pntValue = pntShadow + 1;

        //
        // draw "shadow" lines for 3D effect
        //
        g.setColor(style.shadowColor);
        g.drawLine(width - 2, 1, width - 2, height - 2); // small right vertical
        g.drawLine(1, height - 2, width - 2, height - 2); // small bottom horizontal
        g.drawLine(3, pntHeader, width - 5, pntHeader); // item area top
        g.drawLine(3, pntHeader, 3, pntShadow); // item area left

        //
        // draw "highlight" lines for 3D effect
        //
        g.setColor(style.highlightColor);
        g.drawLine(1, 1, 1, height - 2); // small left highlight
        g.drawLine(1, 1, width - 2, 1); // small top highlight
        g.drawLine(3, pntShadow, width - 4, pntShadow); // item area bottom
        g.drawLine(width - 4, pntHeader, width - 4, pntShadow); // item area right

        //
        // draw inner border
        //
        g.setColor(style.borderColor);
        g.drawRect(2, 2, width - 5, height - 5);

        //
        // draw menu title
        //
        if (title != null) {
            g.fillRect(2, 2, width - 4, titleHeight + 2);
            style.titleFont.drawString(g, title, width / 2, 3, 1);
        }

        if (maxValueCount > 0) {
            // Fills the value area with the border color behind the option text.
            g.fillRect(2, pntValue, width - 4, (valueLineHeight * maxValueCount) + 1);
        }

        return;
    } // public void drawFrame()

    //--------------------------------------------------------------------------
    //
    // draws the entire menu onto the given graphics context
    //
    public void paint(Graphics to) {
        // The clip is left set to the menu bounds after painting.
        to.setClip(originX, originY, width, height);

        // Anchor 20 is TOP | LEFT.
        to.drawImage(image, originX, originY, 20);

        //
        // highlight selected item
        //
        if (selected >= 0) {
            to.setColor(style.selectionColor); // selected item
            to.fillRect(contentX, contentY + (lineHeight * selected), contentWidth, lineHeight);
        }

        //
        // draw menu items
        //
        String text;
        int y = contentY + 1;

        for (int i = 0; i < itemCount; i++) {
            switch (items[i].mode) {
                case TYPE_INT:
                    text = items[i].label + separator + Integer.toString(items[i].value);
                    break;
                case TYPE_ON_OFF:
                    text = items[i].label + separator
                            + (items[i].value == 0 ? Strings.noLabel : Strings.yesLabel);
                    break;
                case TYPE_CHOICE:
                    text = items[i].label + separator
                            + (items[i].value == 0 ? Strings.offLabel : Strings.onLabel);
                    break;
                default:
                    text = items[i].label;
                    break;
            }

            style.itemFont.drawString(to, text, textX, y, 1);

            y += lineHeight;
        }

        //
        // draw values for selected item
        //
        int optionCount = items[selected].optionCount;

        if (optionCount > 0) {
            y += 2;

            for (int i = 0; i < optionCount; i++) {
                style.valueFont.drawString(to, items[selected].options[i], textX, y, 1);
                y += valueLineHeight;
            }
        }

        return;
    } // public void paint (Graphics to)

    //--------------------------------------------------------------------------
    //
    // handle generic menu keys (up, down, left, right), falling thru to unhandled
    // (false) on keys
    //
    public boolean handleKey(int keyCode) {
        // With no selection every key falls through to the caller.
        if (selected < 0)
            return false;

        switch (keyCode) {
            case 1:
            case 12:
                // Up and down stop at the ends, returning false so the caller can react.
                if (selected > 0) {
                    selected--;
                    break;
                }

                return false;
            case 2:
            case 18:
                if (selected < itemCount - 1) {
                    selected++;
                    break;
                }

                return false;
            case 3:
            case 14:
                if (items[selected].mode > 0) {
                    int value = items[selected].value;

                    // Left and right wrap between minValue and maxValue for any item with a value.
                    if (value > items[selected].minValue) {
                        value--;
                    } else {
                        value = items[selected].maxValue;
                    }
                    items[selected].value = value;
                    break;
                }

                return false;
            case 4:
            case 16:
                if (items[selected].mode > 0) {
                    int value = items[selected].value;

                    if (value < items[selected].maxValue) {
                        value++;
                    } else {
                        value = items[selected].minValue;
                    }
                    items[selected].value = value;
                    break;
                }

                return false;
            case 5:
            case 15:
            case 22:
            case 23:
            case 24:
                // Select keys cycle only on-off and choice items; plain and numeric items return
                // false so the caller acts on them.
                if (items[selected].mode > 1) {
                    int value = items[selected].value;

                    if (value < items[selected].maxValue) {
                        value++;
                    } else {
                        value = items[selected].minValue;
                    }
                    items[selected].value = value;
                    break;
                }

                return false;
            case 0:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 17:
            case 19:
            case 20:
            case 21:
            default:
                return false;
        }

        return true;
    } // public boolean handleKey (int keyCode)

    //--------------------------------------------------------------------------
    //
    // return id of currently selected menu item
    //
    public int getSelectedId() {
        // Returns the item's id, not its index, so ids stay stable when items are skipped.
        return items[selected].slot;
    } // public int getSelectedId ()

    //--------------------------------------------------------------------------
    //
    // return "value" of item indexed by "id"
    //
    public int getValueById(int id) {
        for (int i = 0; i < itemCount; i++) {
            if (items[i].slot == id) {
                return items[i].value;
            }
        }

        // -1 means no item has that id.
        return -1;
    } // public int getValueById (int id)

    //--------------------------------------------------------------------------
    //
    // set an item value
    //
    public void setValueAt(int idx, int value) {
        // Takes a position, unlike getValueById which takes an id.
        items[idx].setValue(value);
    } // public void setValueAt (int idx, int value)

    //--------------------------------------------------------------------------
    //
    // select the item with the given id (-1 clears the selection)
    //
    public void selectById(int id) {
        if (id == -1) {
            selected = -1;
            return;
        }

        // Without a match the selection is unchanged; with duplicate ids the last one wins.
        for (int i = 0; i < itemCount; i++) {
            if (items[i].slot == id) {
                selected = i;
            }
        }
    } // public void selectById (int id)

    //------------------------------------------------------------------------
    //
    // nested menu style class
    //
    static class MenuStyle {
        BitmapFont titleFont;
        BitmapFont itemFont;
        BitmapFont valueFont;

        int borderColor;
        int highlightColor;
        int shadowColor;

        int backgroundColor;
        int selectionColor;

        //
        // menu style constructor
        //
        public MenuStyle(BitmapFont titleFont, BitmapFont itemFont, BitmapFont valueFont,
                int borderColor, int backgroundColor, int selectionColor) {
            this.titleFont = titleFont;
            this.itemFont = itemFont;
            this.valueFont = valueFont;
            this.backgroundColor = backgroundColor;
            this.selectionColor = selectionColor;
            this.borderColor = borderColor;
            // Halves each channel; the mask drops bits shifted in from the channel above.
            this.shadowColor = (borderColor >>> 1) & 0x7F7F7F;
            // Each channel moves halfway to 255, so a border of 0x204060 gives a highlight of
            // 0x8F9FAF.
            this.highlightColor = ((((((borderColor >>> 16) & 0xFF) + 255) / 2) << 16)
                    | ((((((borderColor >>> 8) & 0xFF) + 255) / 2) << 8))
                    | (((borderColor & 0xFF) + 255) / 2));
        } // public MenuStyle
    } // static class MenuStyle

} // end public class Menu
