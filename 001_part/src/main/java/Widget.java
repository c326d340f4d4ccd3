/**
 * Implements one node type whose kind byte, fixed at construction, picks its behaviour: painting,
 * key handling, focus target, visibility and part rendering each switch on kind, and the three
 * constructors set up different fields per kind. Container kinds keep children in an array with a
 * count and selectedIndex and step the selection on keys. Other kinds tile a background, draw one
 * or more lines of text, or draw a backdrop frame. A widget that owns resources runs
 * loadResources, then polls isReady, then build, and later unload; the read methods fill fields
 * from a load chunk.
 */
public class Widget extends Element {
    public Engine engine;
    public int initParam;
    public byte kind;
    public byte mode;
    public Widget parent;
    public Widget[] subWidgets;
    public EnvelopeVoice[] animations;
    public short[][] frameData;
    public byte phase;
    public short halfWidth;
    public int timeLeft;
    /**
     * Per-line text widths for kind 8, used for horizontal alignment; single-line painting reads
     * only element 0.
     */
    public short[] cellWidths;
    /**
     * Start offsets of each text line in cells; line i spans rowOffsets[i] up to rowOffsets[i +
     * 1], so it needs one more entry than the line count.
     */
    public short[] rowOffsets;
    public ChunkRef tileMap;
    public ChunkRef cells;
    public byte[] buffer;
    public Sprite background;
    public Timer timer;
    /**
     * Scroll origin: container kinds paint children shifted by posX - origX and posY - origY.
     */
    public short origX;
    public short origY;
    public short lastFrame;
    /**
     * First text line shown; lines before it are neither drawn nor counted in vertical alignment.
     */
    public short frameStart;
    public short unitWidth;
    public short unitHeight;
    /**
     * When set, navigation passes over children whose focusable flag is false.
     */
    public boolean looping;
    /**
     * Number of text lines for kind 8 painting; build sets it from height and initParam.
     */
    public short columns;
    public Element[] children;
    /**
     * Index into children of the current selection; -1 means none, and then kind 0's getTarget
     * returns the widget itself. It is also the frame drawn by the default kind and the value
     * renderFrame saves.
     */
    public int selectedIndex;
    public int cursor;
    public Element selectedChild;
    /**
     * Meaning depends on kind: it picks which event codes step the selection, whether a background
     * is tiled, and whether text is drawn as several lines.
     */
    public boolean selected;
    /**
     * Number of children navigation works over; for kind 9 it is half the sprite's frame count
     * instead.
     */
    public int count;
    public int score;
    /**
     * Alignment code handed to Engine.alignX and alignY when drawing text; starts from
     * engine.defaultLayer, or 0 for kinds 1 and 8.
     */
    public byte layer;
    /**
     * When set, stepping past either end of children continues from the other end.
     */
    public boolean wrap;
    public Sprite backdrop;
    public short layoutWidth;
    public boolean scrollable;
    public ChunkRef data;
    public byte index;
    public byte flags;
    public byte state;
    public boolean focusable;
    public Element firstChild;
    public Element focusTarget;
    public Widget owner;
    public Widget scrollBar;
    public Widget prevSibling;
    public Widget nextSibling;
    /**
     * One-value scratch array that renderFrame and renderPart read a packed value into.
     */
    public int[] pixelRows;
    public LinkedTask listener;
    public byte id;
    public short bubbleX;
    public short bubbleY = -1;
    public short offsetX;
    public short offsetY;

    public Widget(Engine engine, int initParam, int kind) {
        // The implicit Element() call leaves the widget visible; engine must be non-null because
        // layer is copied from engine.defaultLayer.
        this.kind = (byte)kind;
        subWidgets = new Widget[7];
        animations = new EnvelopeVoice[7];
        frameData = new short[32][];
        this.engine = engine;
        unitHeight = 33;
        this.initParam = initParam;
        layer = engine.defaultLayer;
        for (int idx = 0; idx < subWidgets.length; idx++){
            subWidgets[idx] = null;
        }
    }
    
    public boolean onFireKey(Element elem, int key, int event) {
        // Consumes a key only when it is in -122..-120 and the low byte of event is 17; the flag
        // passed to Engine.focus is true for -121 and -120 and false for -122. Anything else falls
        // to Element.handleKey, which returns false.
        if (key < -122 || key > -120 || (byte)event != 17)
            return super.handleKey(elem, key, event);
        boolean flip = key != -122;
        Engine.focus(flip, this);
        return true;
    }
    
    public boolean handleNavKey(Element elem, int key, int event) {
        if (key < -122 || key > -120)
            return super.handleKey(elem, key, event);
        // Keys outside -122..-120 already returned false through Element.handleKey. Here the low
        // byte of event picks a step: 15 and 16 when selected is set, 13 and 14 otherwise, giving
        // dir -1 or 1.
        int dir = 0;
        byte eventCode = (byte)event;
        if (selected){
            if (eventCode == 15)
                dir = -1;
            else if (eventCode == 16)
                dir = 1;
        } else if (eventCode == 13){
            dir = -1;
        } else if (eventCode == 14){
            dir = 1;
        }
        if (dir != 0){
            // With no children a step is consumed without doing anything.
            if (count <= 0)
                return true;
            // Only when nextSibling is set is focus handed to a neighbour, nextSibling for dir 1
            // and prevSibling for dir -1; the step then carries on below.
            if (this.nextSibling != null){
                Widget neighbor;
                if (dir == 1)
                    neighbor = nextSibling;
                else
                    neighbor = prevSibling;
                Engine.focus(key != -122, neighbor);
            }
            // Only key -120 moves the selection inside this widget; -122 and -121 fall through to
            // the index match further down.
            if (key == -120){
                boolean handled;
                if (kind != 5){
                    // Step through the children, wrapping around or stopping at the ends
                    int cur = selectedIndex;
                    int j = cur;
                    int last = count;
                    boolean wrap = this.wrap;
                    boolean loop = looping;
                    // Without wrap, stepping past either end keeps the starting index, so the walk
                    // stops at the first or last child. With wrap it continues cyclically and
                    // stops if it comes back to the starting index. With looping set,
                    // non-focusable children are skipped, so without wrap a walk that finds no
                    // focusable child in that direction stays on the starting one.
                    for (;;) {
                        // Example with count 4, starting at 3, dir 1: j becomes 4 and wraps to 0;
                        // without wrap that differs from newIdx, so j goes back to 3; with wrap
                        // and looping, 0 is taken unless child 0 is not focusable, in which case
                        // the walk tries 1, then 2, and stops back at 3.
                        j += dir;
                        int newIdx = j;
                        if (j < 0)
                            j = last - 1;
                        if (j >= last)
                            j = 0;
                        if (wrap){
                            if (j == cur)
                                break;
                        } else if (j != newIdx){
                            j = cur;
                            break;
                        }
                        // Children are cast to Widget here, so with looping set every child in the
                        // range must be a Widget.
                        if (loop && !((Widget)children[j]).focusable)
                            continue;
                        break;
                    }
                    Engine.selectIndex(j, true, this);
                    handled = true;
                } else {
                    // Kind 5 scrolls instead of selecting: going forward it takes the first child
                    // whose second value from Engine.measureChild is positive, going back the last
                    // child whose value is negative.
                    int sel = -1;
                    short[] posSize = new short[2];
                    Element[] kids = children;
                    if (dir == 1){
                        for (int i = 0; i < count; i++){
                            Engine.measureChild(posSize, kids[i], true, owner);
                            if (posSize[1] > 0){
                                sel = i;
                                break;
                            }
                        }
                    } else {
                        for (int i = count - 1; i >= 0; i--){
                            Engine.measureChild(posSize, kids[i], false, owner);
                            if (posSize[1] < 0){
                                sel = i;
                                break;
                            }
                        }
                    }
                    boolean done;
                    if (sel >= 0){
                        Element child = kids[sel];
                        // A child for which Engine.isKindOf(kind, 8) holds is scrolled by one of
                        // its line heights in the step direction; any other child is handed to
                        // Engine.scrollTo.
                        if (child instanceof Widget && Engine.isKindOf(((Widget)child).kind, (byte)8)){
                            Engine.scrollBy((short)0, (short)(dir * Engine.lineHeight(((Widget)kids[sel]).cells)), owner);
                        } else {
                            Engine.scrollTo(kids[sel], dir == 1, owner);
                        }
                        Engine.refresh(this);
                        done = true;
                    } else {
                        // No such child leaves the key unhandled, so the index match below still
                        // runs.
                        done = false;
                    }
                    handled = done;
                }
                if (handled)
                    return true;
            }
        }
        // Fallback for any in-range key not yet consumed: the first child whose index equals the
        // event's low byte is selected and focused, skipping non-focusable children when looping
        // is set. Kind 5 never matches this way.
        boolean handled = false;
        if (kind != 5){
            for (int i = 0; i < count; i++){
                Widget child = (Widget)children[i];
                if (child.focusable || !looping){
                    if (eventCode == child.index){
                        Engine.selectIndex(i, true, this);
                        Engine.focus(key != -122, child);
                        handled = true;
                        break;
                    }
                }
            }
        }
        if (handled)
            return true;
        return super.handleKey(elem, key, event);
    }
    
    public void renderFrame(int mode, boolean hasContent, MotionState state) {
        // Mode 7 saves or restores the selection through state; other modes go to
        // Engine.applyPart.
        if (mode == 7){
            if (hasContent){
                // pixelRows must already exist; Widget(int) allocates it only for kinds that fall
                // out of its switch.
                int[] scratch = pixelRows;
                Engine.readValues(scratch, 1, state);
                // The index sits in the upper 16 bits; the arithmetic shift keeps the sign, so a
                // stored -65536 comes back as -1.
                int newIdx = scratch[0] >> 16;
                Engine.setIndex(newIdx, this);
            } else {
                int val = selectedIndex;
                // Example: selectedIndex 3 is stored as 196608, and -1 as -65536. Only slot 4 of
                // state.values is written.
                int v = (val << 16);
                int[] arr = Engine.newValues(1);
                arr[0] = v;
                for (int i = 0; i < 1; i++){
                    state.values[4 + i] = arr[i];
                }
            }
        } else {
            Engine.applyPart(mode, hasContent, state, this);
        }
    }
    
    public void clearSelection() {
        // Focus is dropped only while the widget is both visible and selected. It then calls
        // Element.onLoad directly, so kind 8's onLoad, which calls this method, does not loop.
        if (visible && selected){
            Engine.dropFocus(this);
        }
        super.onLoad();
    }
    
    public void setVisible(boolean v) {
        // Uses Element.releaseFocus for the widget itself, because this class's releaseFocus calls
        // setVisible for most kinds and would recurse. Each child in the firstChild and next chain
        // gets the virtual call, so child widgets of those kinds repeat this step for their own
        // children.
        super.releaseFocus(v);
        for (Element e = firstChild; e != null; e = e.next){
            e.releaseFocus(v);
        }
        // The event carries 1 for shown and 0 for hidden.
        Engine.postEvent(this, -123, v ? 1 : 0, this);
    }
    
    public void reset() {
    }
    
    public void tick(int now, int dt) {
        // Kind 1 ignores the tick.
        if (kind != 1)
            super.tick(now, dt);
        else {
        }
    }
    
    public void onHide() {
    }
    
    public void onStart() {
    }
    
    public void paint(Sprite canvas) {
        switch (kind){
        case 3: 
        case 4: 
        case 5: 
        case 7: 
        case 1: 
        case 0: 
            {
                // Container kinds shift the canvas so children paint relative to the scroll
                // origin, then shift it back before returning. Example: posX 10 and origX 4 give
                // tx 6.
                short tx = (short)(posX - origX);
                short ty = (short)(posY - origY);
                Engine.translate(tx, ty, canvas);
                if (scrollable){
                    // Restrict the clip to the scrolled content area while painting the children
                    short clipX = (short)(canvas.anchorX - canvas.originX);
                    short clipY = (short)(canvas.width - canvas.originY);
                    short clipW = canvas.height;
                    short clipH = canvas.anchorY;
                    short left = origX;
                    short top = origY;
                    int clipRight = clipX + clipW;
                    int right = left + width;
                    int clipBottom = clipY + clipH;
                    int bottom = top + height;
                    if (clipX > left){
                        left = clipX;
                    }
                    if (clipY > top){
                        top = clipY;
                    }
                    if (clipRight < right){
                        right = clipRight;
                    }
                    if (clipBottom < bottom){
                        bottom = clipBottom;
                    }
                    short cw = (short)(right - left);
                    short ch = (short)(bottom - top);
                    // An empty intersection skips painting the children altogether; otherwise the
                    // saved clip is put back afterwards so later drawing is not limited to this
                    // widget.
                    if (cw > 0 && ch > 0){
                        Engine.setClip(left, top, cw, ch, canvas);
                        Engine.paintChildren(canvas, this);
                        Engine.setClip(clipX, clipY, clipW, clipH, canvas);
                    }
                } else {
                    Engine.paintChildren(canvas, this);
                }
                Engine.translate((short)-tx, (short)-ty, canvas);
                return;
            }
        case 2: 
            {
                Sprite tile = background;
                if (tile != null){
                    // A widget that is neither selected nor focusable gets one blit of the
                    // background at its own size; either flag switches to tiling.
                    if (!selected && !focusable){
                        Engine.blit(tile, posX, posY, (short)0, (short)0, width, height, canvas);
                    } else {
                        // Tile the background over the visible part of the widget
                        short tileW = background.width;
                        short tileH = background.height;
                        short dx = posX;
                        short dy = posY;
                        short dw = width;
                        short dh = height;
                        short dx2 = (short)(dx + canvas.originX);
                        short dy2 = (short)(dy + canvas.originY);
                        short left = dx2;
                        short top = dy2;
                        int clipRight = canvas.anchorX + canvas.height;
                        int right = dx2 + dw;
                        int clipBottom = canvas.width + canvas.anchorY;
                        int bottom = dy2 + dh;
                        if (canvas.anchorX > dx2)
                            left = canvas.anchorX;
                        if (canvas.width > dy2)
                            top = canvas.width;
                        if (clipRight < right)
                            right = clipRight;
                        if (clipBottom < bottom)
                            bottom = clipBottom;
                        short cw = (short)(right - left);
                        short ch = (short)(bottom - top);
                        if (cw > 0 && ch > 0){
                            // fullHeight holds when the widget's top and bottom both lie inside
                            // the vertical clip.
                            boolean fullHeight = dy2 == top && (short)(dy2 + dh - 1) == (short)(top + ch - 1);
                            short lastX = (short)(left + cw - 1);
                            int skipped = left - dx2;
                            int firstIdx = 0;
                            // Whole tiles left of the clip are skipped. Example: tileW 16, widget
                            // at absolute x 0, clip from 40 to 99: skipped 40, firstIdx 2, first
                            // tile at 32, and tiles at 32, 48, 64, 80, 96 give tileCount 5.
                            if (skipped > 0){
                                firstIdx = skipped / tileW;
                            }
                            int tileCount = 0;
                            int tileX = dx2 + firstIdx * tileW;
                            int drawY = dy;
                            int startX = tileX - canvas.originX;
                            while (tileX <= lastX){
                                tileX += tileW;
                                tileCount++;
                            }
                            short minX = (short)(left - canvas.originX);
                            short maxX = (short)(lastX - canvas.originX);
                            // Every row of the widget is drawn from its top, not only rows inside
                            // the clip; each row and the last column are cut to the height and
                            // width still left in the widget.
                            for (int rowY = 0; rowY < dh; rowY += tileH){
                                int tx = startX;
                                short hClip;
                                if (tileH < (hClip = (short)(dh - rowY))){
                                    hClip = tileH;
                                }
                                int drawnW = firstIdx * tileW;
                                for (int col = 0; col < tileCount; col++){
                                    short wClip;
                                    if (tileW < (wClip = (short)(dw - drawnW))){
                                        wClip = tileW;
                                    }
                                    // canvas.visible is raised only for tiles lying wholly inside
                                    // the horizontal clip of a widget whose full height is inside
                                    // the vertical clip, and is cleared once the loops end.
                                    canvas.visible = fullHeight && tx >= minX && tx + tileW < maxX;
                                    Engine.blit(tile, (short)tx, (short)drawY, (short)0, (short)0, wClip, hClip, canvas);
                                    tx += tileW;
                                    drawnW += wClip;
                                }
                                drawY += tileH;
                            }
                            canvas.visible = false;
                        }
                    }
                }
                return;
            }
        case 8: 
            {
                ChunkRef tileset = tileMap;
                ChunkRef cellData = cells;
                // Text is drawn only when the first byte of tileMap's data is non-zero and cells
                // is set.
                boolean emptyTileset = tileset.data[0] == 0;
                if (!emptyTileset && cellData != null){
                    // Selected widgets with more than one line take the multi-line path; all
                    // others draw as one line.
                    if (selected && columns > 1){
                        // Multi-line text: only the lines inside the clip are drawn
                        short[] cellOffsets = rowOffsets;
                        short lineCount = columns;
                        short dx = posX;
                        short dy = posY;
                        short dw = width;
                        short dh = height;
                        short startIdx = frameStart;
                        byte lay = layer;
                        short[] cellWidths = this.cellWidths;
                        if (cellData != null){
                            int lineH = Engine.lineHeight(cellData);
                            short dx2 = (short)(dx + canvas.originX);
                            // The block being aligned is lineH times the number of lines from
                            // frameStart onward.
                            short alignOfs = (short)(canvas.originY + Engine.alignY(lay, dh, (short)(lineH * (lineCount - startIdx))));
                            short dy2 = (short)(dy + alignOfs);
                            boolean insideX = dx2 >= canvas.anchorX && (short)(dx2 + dw - 1) <= (short)(canvas.anchorX + canvas.height - 1);
                            short clipTop = canvas.width;
                            short clipBottom = (short)(canvas.width + canvas.anchorY - 1);
                            short bottom = (short)(dy2 + dh - 1);
                            int topClip = clipTop - dy2;
                            int start = startIdx;
                            int firstY = dy2;
                            // Lines wholly above the clip are skipped. Example: lineH 10, aligned
                            // top 5, clip top 28: topClip is 23, so drawing starts two lines down
                            // and firstY is 28.
                            if (topClip > 0){
                                firstY = dy2 + topClip;
                                start = startIdx + topClip / lineH;
                            }
                            // When every remaining line is above the clip, nothing is drawn and
                            // the method returns below.
                            if (start <= lineCount - 1){
                                short lastY = bottom;
                                if (bottom > clipBottom)
                                    lastY = clipBottom;
                                short curY = (short)(dy2 - canvas.originY + (start - startIdx) * lineH);
                                int visTop = firstY - alignOfs;
                                int visBottom = lastY - alignOfs;
                                int i = start;
                                int rowY = dy + (start - startIdx) * lineH;
                                int nextY;
                                do {
                                    nextY = rowY + lineH;
                                    // visible is raised only for lines wholly inside the clip
                                    // vertically, and only when the widget lies wholly inside it
                                    // horizontally.
                                    canvas.visible = insideX && rowY >= visTop && nextY - 1 <= visBottom;
                                    int len = cellOffsets[i + 1] - cellOffsets[i];
                                    Engine.drawText(canvas, tileset, (short)(dx + Engine.alignX(lay, dw, cellWidths[i])), curY, cellOffsets[i], len, cellData);
                                    curY += lineH;
                                    i++;
                                    rowY = nextY;
                                } while (i < lineCount && nextY <= visBottom);
                                canvas.visible = false;
                                return;
                            }
                        }
                    } else {
                        short dx = posX;
                        short dy = posY;
                        short dw = width;
                        short dh = height;
                        byte lay = layer;
                        int textLen = Engine.measure(this.tileMap.data);
                        // The first stored width serves as the text width for alignment.
                        short horizOfs = this.cellWidths[0];
                        if (tileset.data[0] != 0){
                            short dx2 = (short)(dx + canvas.originX);
                            short dy2 = (short)(dy + canvas.originY);
                            short clipX = canvas.anchorX;
                            short clipY = canvas.width;
                            short clipW = canvas.height;
                            short clipH = canvas.anchorY;
                            boolean inside = dx2 >= clipX && dy2 >= clipY && (short)(dx2 + dw - 1) <= (short)(clipX + clipW - 1)
                                    && (short)(dy2 + dh - 1) <= (short)(clipY + clipH - 1);
                            // A widget wholly inside the clip draws with visible raised, one that
                            // overlaps partly draws without raising it, and one with no overlap
                            // draws nothing. Touching edges count as overlap because the tests use
                            // >=.
                            if (inside){
                                canvas.visible = true;
                            } else {
                                boolean overlaps = dx2 + dw >= clipX && dy2 + dh >= clipY && clipX + clipW >= dx2 && clipY + clipH >= dy2;
                                if (!overlaps)
                                    return;
                            }
                            int lineH = Engine.lineHeight(cellData);
                            Engine.drawText(canvas, tileset, (short)(dx + Engine.alignX(lay, dw, horizOfs)), (short)(dy + Engine.alignY(lay, dh, (short)lineH)), 0, textLen, cellData);
                            canvas.visible = false;
                        }
                    }
                }
                return;
            }
        case 6: 
        default: 
            // Kind 6 and unlisted kinds draw the backdrop frame numbered by selectedIndex at the
            // widget's position, or nothing when there is no backdrop.
            if (backdrop != null){
                backdrop.drawFrame(selectedIndex, canvas, posX, posY);
            }
            return;
        }
    }
    
    public Element getTarget() {
        Element result;
        // Kind 4 redirects to focusTarget when focusable and one is set; kind 0 follows its
        // selected child, recursing through nested containers until one with no selection or of
        // another kind returns itself.
        switch (kind){
        case 4: 
            if (focusable && focusTarget != null){
                result = focusTarget;
            } else {
                result = this;
            }
            return result;
        case 0: 
            if (selectedIndex != -1){
                Element sel = children[selectedIndex];
                result = sel.getTarget();
            } else {
                result = this;
            }
            return result;
        }
        return super.getTarget();
    }
    
    public boolean handleKey(Element elem, int key, int event) {
        // Kind 4 gets only the single key check of onFireKey, kinds 0 and 5 get full navigation,
        // and all others return false through Element.handleKey.
        switch (kind){
        case 4: 
            return onFireKey(elem, key, event);
        case 0: 
        case 5: 
            return handleNavKey(elem, key, event);
        }
        return super.handleKey(elem, key, event);
    }

    public Widget(Widget parent, Sprite pixelData, int kind){
        this.kind = (byte)kind;
        // Kind 9 keeps its parent for renderPart and sets count to half the sprite's frames, so 10
        // frames give 5; other kinds only go through Engine.initFrame. No arrays are allocated
        // here, so subWidgets, animations and frameData stay null.
        if (kind == 9){
            Engine.initFrame(parent, pixelData, this);
            this.parent = parent;
            count = pixelData.frameCount() / 2;
        } else {
            Engine.initFrame(parent, pixelData, this);
        }
    }
    
    public void releaseFocus(boolean v) {
        // Container kinds go through setVisible, which also reaches every child and posts a
        // visibility event; other kinds only get the focus check of Element.releaseFocus.
        switch (kind){
        case 0: 
        case 1: 
        case 3: 
        case 4: 
        case 5: 
        case 7: 
            setVisible(v);
            return;
        }
        super.releaseFocus(v);
    }
    
    public void renderPart(int mode, boolean hasContent, MotionState state) {
        switch (kind){
        case 6: 
            renderFrame(mode, hasContent, state);
            return;
        case 9: 
            // With content and an active parent, the read index is offset by count, so a value
            // below count lands in the second half of the frames: 2 << 16 with count 5 gives index
            // 7. Otherwise renderFrame runs, which for mode 7 reads the index without the offset.
            if (hasContent && Engine.isActive(parent)){
                int[] scratch = pixelRows;
                Engine.readValues(scratch, 1, state);
                int width = scratch[0] >> 16;
                int total = width + count;
                Engine.setIndex(total, this);
            } else {
                renderFrame(mode, hasContent, state);
            }
            return;
        }
        Engine.applyPart(mode, hasContent, state, this);
    }
    
    public void onLoad() {
        switch (kind){
        case 8: 
            clearSelection();
            return;
        }
        super.onLoad();
    }
    
    public void update() {
        switch (kind){
        case 8: 
            // Kind 8 relays itself out only when selected and layoutWidth no longer equals width.
            if (selected && layoutWidth != width){
                Engine.relayout(this);
            }
            return;
        }
        super.update();
    }
    
    public Widget(int kind){
        this.kind = (byte)kind;
        switch (kind){
        case 0: 
            children = new Element[16];
            // selected ends false for kind 0, so it steps on event codes 13 and 14; selectedIndex
            // -1 starts with no selection and looping makes steps skip non-focusable children.
            selected = true;
            selectedIndex = -1;
            looping = true;
            selected = false;
            return;
        case 5: 
            // Kind 5 keeps selected set, so it steps on codes 15 and 16.
            children = new Element[16];
            selected = true;
            return;
        case 8: 
            layer = 0;
            tileMap = new ChunkRef(2);
            columns = 1;
            return;
        case 1: 
            buffer = new byte[25];
            mode = 0;
            index = 0;
            phase = 0;
            focusable = true;
            state = 0;
            layer = 0;
            timer = new Timer();
            // Kind 1 becomes the session screen and its own focus target and takes the canvas
            // bounds as its own; MainScreen gets this through super(1).
            Engine.session.screen = this;
            focusTarget = this;
            short[] region = Engine.canvas.bounds;
            Engine.setBounds(region[0], region[1], region[2], region[3], this);
            return;
        case 7: 
        case 4: 
        case 3: 
        case 2: 
            return;
        }
        // Only kinds not listed in the switch reach this line and get pixelRows.
        pixelRows = Engine.newValues(1);
    }
    
    public void readState(ChunkRef loadChunk) {
        Engine.readElement(loadChunk, this);
        tileMap = null;
        tileMap = (ChunkRef)Engine.readObject((short)0x0011, false, false, loadChunk);
        cells = (ChunkRef)Engine.readObject((short)0x0008, false, false, loadChunk);
        layer = Engine.readByte(layer, loadChunk);
        Engine.readShort((short)0, loadChunk);
        selected = Engine.readBoolean(selected, loadChunk);
        // After the reads, layout is rebuilt, and a widget read with selected false is collapsed.
        Engine.relayout(this);
        if (!selected){
            Engine.collapse(this);
        }
    }
    
    public void readGeometry(ChunkRef loadChunk) {
        Engine.readElement(loadChunk, this);
        origX = Engine.readShort(origX, loadChunk);
        origY = Engine.readShort(origY, loadChunk);
        scrollable = Engine.readBoolean(scrollable, loadChunk);
        flags = Engine.readByte(flags, loadChunk);
        // The stored child count bounds the loop: zero or a negative count attaches nothing, and
        // each object read is attached in stored order.
        short count = Engine.readShort((short)0, loadChunk);
        for (int i = 0; i < count; i++){
            Engine.attach(this, (Element)Engine.readObject((short)0xffffffc6, true, false, loadChunk));
        }
    }
    
    public void readFlags(ChunkRef loadChunk) {
        Engine.readElement(loadChunk, this);
        background = (Sprite)Engine.readObject((short)0xffffffeb, true, false, loadChunk);
        // selected and focusable decide how kind 2 paints its background; the next three values
        // are read and dropped.
        selected = Engine.readBoolean(selected, loadChunk);
        focusable = Engine.readBoolean(focusable, loadChunk);
        Engine.readBoolean(false, loadChunk);
        Engine.readBoolean(false, loadChunk);
        Engine.readShort((short)0, loadChunk);
    }
    
    public void loadResources() {
        // The session screen must be a MainScreen or the cast fails; isReady then reports whether
        // this chunk has loaded.
        data = Engine.loadChunk((byte)15, true, (MainScreen)Engine.session.screen);
    }
    
    public boolean isReady() {
        // Valid only after loadResources has set data; unload sets it back to null.
        return data.loaded;
    }
    
    public void unload() {
        // owner and scrollBar are detached only if build attached them, which hasParent shows by
        // owner being set.
        if (hasParent()){
            Engine.attach(null, owner);
            Engine.attach(null, scrollBar);
        }
        owner = null;
        data = null;
        Engine.freeChunk((byte)15, (MainScreen)Engine.session.screen);
    }
    
    public void build() {
        // Needs data loaded. Entry 0 gives the owner, whose bounds this widget copies, and entry 8
        // the scroll bar; entries 2 to 7 become kind-9 sub-widgets, with entry 6 used for both
        // slots 2 and 5.
        owner = (Widget)Engine.getEntry(0, data);
        Engine.setBounds(owner.posX, owner.posY, owner.width, owner.height, this);
        Engine.attach(this, owner);
        scrollBar = (Widget)Engine.getEntry(8, data);
        Engine.attach(this, scrollBar);
        timer = (Timer)Engine.getEntry(1, data);
        Sprite sprite2 = (Sprite)Engine.getEntry(2, data);
        subWidgets[0] = new Widget(this, sprite2, 9);
        Sprite sprite4 = (Sprite)Engine.getEntry(4, data);
        subWidgets[1] = new Widget(this, sprite4, 9);
        Sprite sprite6 = (Sprite)Engine.getEntry(6, data);
        subWidgets[2] = new Widget(this, sprite6, 9);
        Sprite sprite5 = (Sprite)Engine.getEntry(5, data);
        subWidgets[3] = new Widget(this, sprite5, 9);
        Sprite sprite6_2 = (Sprite)Engine.getEntry(6, data);
        subWidgets[5] = new Widget(this, sprite6_2, 9);
        Sprite sprite3 = (Sprite)Engine.getEntry(3, data);
        subWidgets[4] = new Widget(this, sprite3, 9);
        Sprite sprite7 = (Sprite)Engine.getEntry(7, data);
        subWidgets[6] = new Widget(this, sprite7, 9);
        // Entries 9 to 15 are animations, each bound to the sub-widget in the same slot and reset
        // to frame 7, position 0, elapsed 0; entries 16 to 47 fill frameData.
        for (int i = 0; i < 7; i++){
            animations[i] = (EnvelopeVoice)Engine.getEntry(9 + i, data);
            animations[i].component = subWidgets[i];
            animations[i].frame = 7;
            animations[i].position = 0;
            animations[i].elapsed = 0;
        }
        for (int i = 0; i < 32; i++){
            frameData[i] = (short[])Engine.getEntry(16 + i, data);
        }
        halfWidth = (short)(width / 2);
        // Example: initParam 262144 halves to 131072, which shifted right by 16 is 2, so a height
        // of 30 gives 28 columns.
        columns = (short)(height - (initParam / 2 >> 16));
        Engine.initState(0, 0, this);
        Engine.setProperty((short)10, 0, this);
    }
    
    public boolean hasParent() {
        return owner != null;
    }
}
