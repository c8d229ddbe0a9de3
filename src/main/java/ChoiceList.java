/*
 * Keeps a list of up to 96 text entries and lays them out inside a SpriteGroup frame whose slots
 * give the title, content and scroll-arrow areas; each entry has an id, an enabled flag, and an
 * optional label and shortcut. In mode 1 a cursor moves between enabled entries and the view
 * scrolls to keep it visible. In any other mode the list holds one text entry that is paged by
 * pageStep. Most mutators end in updateLayout, which measures entries through
 * GameController.instance, picks the normal or focused content slot and recomputes the viewport;
 * it does nothing while frame is null. Wrapping mode splits enabled entries into viewport-high
 * groups and shows one group at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChoiceList
{
    /**
     * Per-entry flag: disabled entries add no height in measureTotal, are passed over by
     * findEnabled and are not painted. Wrapping uses it to hide entries outside the current group.
     */
    public boolean enabled[];
    /**
     * Pixel distance from the top of the content to the top of the viewport; paintSlot subtracts
     * it from each entry's offset.
     */
    public int scrollOffset;
    public String items[];
    public int itemIds[];
    /**
     * Index of the highlighted entry in mode 1; moveCursor keeps it between firstVisible and
     * lastVisible.
     */
    public int cursor;
    /**
     * Index of the first enabled entry, set by updateLayout; with lastVisible it bounds cursor
     * motion and painting.
     */
    public int firstVisible;
    public int lastVisible;
    public int itemCount;
    /**
     * Top of each entry in content pixels, filled by measureTotal. A disabled entry records the
     * same offset as the next enabled one.
     */
    public int itemOffsets[];
    public int gap;
    /**
     * When set, content that fits the viewport is centred vertically through contentInset.
     */
    public boolean dirty;
    /**
     * Scroll granularity in pixels; scroll offsets are rounded up to a multiple of it, and a zero
     * step would make the modulo in moveCursor and scrollForward throw.
     */
    public int pageStep;
    /**
     * Height of all enabled entries plus the gaps between them, from measureTotal.
     */
    public int totalHeight;
    public String title;
    public BitmapFont painter;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    public int originX;
    public int originY;
    public int contentInset;
    /**
     * True when the content is taller than the normal slot, so the focused slot is used and
     * scrolling is enabled.
     */
    public boolean overflow;
    /**
     * Content rectangle as x, y, width, height, taken from the selected slot with padding removed
     * and the title shift applied.
     */
    public short viewport[];
    public short bounds[];
    public int frameHeight;
    public int frameWidth;
    /**
     * Row height used to trim an overflowing viewport to whole rows; -1 turns trimming off.
     */
    public short maxHeight;
    public byte rawIndex;
    /**
     * 1 selects the cursor list; any other value selects a single text entry paged by scrolling.
     */
    public byte mode;
    /**
     * Blink countdown lowered by tickTimer; while it is positive, paint hides the selected entry
     * on alternate periods.
     */
    public int timerLeft;
    public int timerPeriod;
    public boolean canScrollDown;
    public boolean canScrollUp;
    public boolean showFrame;
    /**
     * Selected id reported outside mode 1; -1 means none, which reselectCurrent ignores.
     */
    public int previousId;
    public int leftSoftKey;
    public int padding;
    public String labels[];
    /**
     * Key codes that getKeyCode returns for inserted entries; -1 means none.
     */
    public short shortcuts[];
    public int rightSoftKey;
    public boolean repeatEnabled;
    public SpriteGroup frame;
    public boolean wrapping;
    /**
     * Group number of each entry in wrapping mode, counted from 1; -1 marks entries that were
     * disabled when the groups were built. Stays null until layoutGroups runs with wrapping on.
     */
    public short groups[];
    public int groupCount;
    public int currentGroup;
    /**
     * Suppresses updateLayout while many entries change, so layout runs once afterwards.
     */
    public boolean batchUpdate;
    public int pendingSelect;
    /**
     * Frame slot indices. titleSlot and the arrow slots use -1 for none; normalSlot frames content
     * that fits and focusedSlot content that overflows.
     */
    public int titleSlot;
    public int selectedSlot;
    public int focusedSlot;
    public int normalSlot;
    public int upSlot;
    public int downSlot;
    public String caption;

    public ChoiceList()
    {
        timerLeft = 0;
        timerPeriod = 0;
        previousId = -1;
        labels = new String[96];
        shortcuts = new short[96];
        maxHeight = -1;
        showFrame = true;
        enabled = new boolean[96];
        items = new String[96];
        itemIds = new int[96];
        itemOffsets = new int[97];
        mode = 1;
        title = "";
        viewport = new short[4];
        bounds = new short[4];
        // mode is already 1 here, so reset only empties the list, and its updateLayout returns
        // early because frame is still null.
        reset();
        pageStep = 1;
        repeatEnabled = true;
    }

    public final void setup(byte newMode, BitmapFont font, String text, int index, int x, int y, int w, int h, int spacing)
    {
        mode = newMode;
        // Modes other than 1 reset the list to its single empty text entry; mode 1 keeps the
        // existing entries.
        if(mode != 1)
            reset();
        gap = spacing;
        title = text;
        rawIndex = (byte)index;
        painter = font;
        setArea(x, y, w, h);
    }

    public final void markDirty()
    {
        dirty = true;
    }

    public final void setMaxHeight(int height)
    {
        maxHeight = (short)height;
    }

    public final void setSlots(SpriteGroup group, short title, short normal, short focused, short up, short down)
    {
        frame = group;
        titleSlot = title;
        normalSlot = normal;
        focusedSlot = focused;
        upSlot = up;
        downSlot = down;
    }

    public final int paintTitle(Graphics g, int x, int y, int w, int h)
    {
        // updateLayout calls this with a null Graphics and compares the result against the title
        // slot height.
        return GameController.instance.drawText(g, this, title, x, y, w, h);
    }

    public final void refresh()
    {
        // Re-enabling first matters: clearGroups relayouts with every grouped entry enabled, so
        // layoutGroups splits offsets that cover all of them.
        clearGroups();
        layoutGroups();
    }

    public final void clearGroups()
    {
        // Each setItemSelected would otherwise relayout; batching defers that work to the single
        // updateLayout below.
        batchUpdate = true;
        if(groups != null)
        {
            // Only entries that had a group are re-enabled. Entries marked -1 were disabled before
            // grouping and stay disabled.
            for(int i = 0; i < itemCount; i++)
                if(groups[i] >= 0)
                    setItemSelected(getItemId(i), true);
        }
        batchUpdate = false;
        updateLayout();
    }

    public final void layoutGroups()
    {
        if(wrapping)
        {
            groups = new short[96];
            groupCount = 1;
            // Greedy split by height: an entry whose bottom reaches the current limit opens a new
            // group, whose limit lies one viewport below that entry's top. With a viewport height
            // of 100, entry heights of 40 and a gap of 5, the offsets are 0, 45 and 90; the third
            // entry ends at 130, so it starts group 2 with a limit of 190.
            int limit = viewport[3];
            for(int j = 0; j < itemCount; j++)
            {
                if(isEnabledAt(j))
                {
                    if(itemOffsets[j] + measureItem(getItemId(j), viewport[2]) >= limit)
                    {
                        limit = itemOffsets[j] + viewport[3];
                        groupCount++;
                    }
                    groups[j] = (short)groupCount;
                } else
                {
                    groups[j] = -1;
                }
            }
            // Shows group 1, which disables every entry outside it.
            selectIndex(1);
        }
    }

    public final void setWrapping(boolean on)
    {
        if(!on)
            clearGroups();
        wrapping = on;
    }

    public final void selectIndex(int i)
    {
        // Group numbers wrap: 0 becomes the last group and groupCount + 1 becomes 1.
        if(i < 1)
            i = groupCount;
        else
        if(i > groupCount)
            i = 1;
        currentGroup = i;
        batchUpdate = true;
        for(i = 0; i < itemCount; i++)
            if(currentGroup == groups[i])
                setItemSelected(getItemId(i), true);
            else
                setItemSelected(getItemId(i), false);

        batchUpdate = false;
        updateLayout();
        // Moves the cursor to the first entry of the newly shown group.
        selectId(getItemId(firstVisible));
    }

    public final void selectNext()
    {
        selectIndex(currentGroup + 1);
    }

    public final void selectPrevious()
    {
        selectIndex(currentGroup - 1);
    }

    public final int getItemId(int idx)
    {
        return itemIds[idx];
    }

    public final String getItemText(int idx)
    {
        return items[idx];
    }

    public final boolean isEnabledAt(int idx)
    {
        return enabled[idx];
    }

    public final void setItemId(int idx, int value)
    {
        itemIds[idx] = value;
    }

    public final void setItemText(int idx, String value)
    {
        items[idx] = value;
    }

    public final void setEnabledAt(int idx, boolean value)
    {
        enabled[idx] = value;
    }

    public final void reset()
    {
        // Mode 1 empties the list. Other modes keep exactly one entry with id -1, whose text
        // startWithText extends.
        if(mode == 1)
        {
            itemCount = 0;
            updateLayout();
        } else
        {
            itemCount = 1;
            itemIds[0] = -1;
            items[0] = "";
            enabled[0] = true;
        }
    }

    public final void reselectCurrent()
    {
        if(previousId != -1)
            selectId(previousId);
    }

    public final int indexOfId(int id)
    {
        for(int i = 0; i < itemCount; i++)
            if(getItemId(i) == id)
                return i;

        return -1;
    }

    public final int findEnabled(int idx, int offset, boolean wrapAround)
    {
        int direction;
        if(offset > 0)
            direction = 1;
        else
        if(offset < 0)
            direction = -1;
        else
            return idx;
        // Steps one index at a time and counts only enabled entries, staying within
        // firstVisible..lastVisible; at an edge it either stops there or jumps to the other end.
        // With firstVisible 2, lastVisible 5, idx 5 and offset 1, wrapping gives 2 if entry 2 is
        // enabled, while not wrapping returns 5.
        while(offset != 0)
        {
            idx += direction;
            if(idx < firstVisible)
                if(!wrapAround)
                    return firstVisible;
                else
                    idx = lastVisible;
            else
            if(idx > lastVisible)
                if(!wrapAround)
                    return lastVisible;
                else
                    idx = firstVisible;
            if(isEnabledAt(idx))
                offset -= direction;
        }
        return idx;
    }

    public final int getSelectedId()
    {
        if(mode == 1)
            return getItemId(cursor);
        else
            return previousId;
    }

    public final void setArea(int x, int y, int w, int h)
    {
        areaX = x;
        areaY = y;
        areaWidth = w;
        areaHeight = h;
    }

    public final int measureTotal(int maxWidth)
    {
        int total = 0;
        for(int i = 0; i < itemCount; i++)
        {
            int height = measureItem(getItemId(i), maxWidth);
            // A disabled entry records the current total but adds nothing to it.
            itemOffsets[i] = total;
            if(isEnabledAt(i))
                total += height + gap;
        }

        // The trailing gap is dropped: heights 20 and 30 with a gap of 4 give offsets 0 and 24 and
        // a totalHeight of 54. With no enabled entry the result is -gap.
        totalHeight = total - gap;
        return totalHeight;
    }

    public final void updateLayout()
    {
        if(frame == null || batchUpdate)
            return;
        // The visible range spans the first through the last enabled entry. If none is enabled,
        // the method stops with firstVisible 0 and lastVisible itemCount - 1 and leaves the
        // viewport unchanged.
        firstVisible = 0;
        lastVisible = itemCount - 1;
        boolean anyVisible = false;
        for(int i = 0; i < itemCount; i++)
            if(isEnabledAt(i))
            {
                if(!anyVisible)
                {
                    firstVisible = i;
                    anyVisible = true;
                }
                lastVisible = i;
            }

        if(!anyVisible)
            return;
        // The frame is sized to the whole area before any slot bounds are computed; frame.width
        // and frame.height are read back below for centring.
        frame.height = areaHeight;
        frame.width = areaWidth;
        int titleBottom = -1;
        if(titleSlot != -1)
        {
            frame.computeBounds(titleSlot, bounds);
            int neededHeight;
            // Only a title taller than its slot sets titleBottom; otherwise it stays -1 and never
            // shifts the content.
            if((neededHeight = paintTitle(null, 0, 0, bounds[2], 0)) > bounds[3])
                titleBottom = bounds[1] + neededHeight;
        }
        frame.computeBounds(normalSlot, bounds);
        // Padding moves the left edge right and reduces the width by the same amount.
        bounds[0] += padding;
        bounds[2] -= padding;
        int totalHeightNormal = measureTotal(bounds[2]);
        selectedSlot = normalSlot;
        overflow = false;
        int contentTop = bounds[1];
        int contentHeight = bounds[3];
        // a title taller than its slot pushes the content down
        if(titleBottom >= contentTop)
        {
            int shift = titleBottom - contentTop + 1;
            contentTop += shift;
            contentHeight -= shift;
        }
        // Content that does not fit switches to the focused slot, whose bounds get the same
        // padding and title shift.
        if(totalHeightNormal > contentHeight)
        {
            selectedSlot = focusedSlot;
            overflow = true;
            frame.computeBounds(selectedSlot, bounds);
            bounds[0] += padding;
            bounds[2] -= padding;
            contentTop = bounds[1];
            contentHeight = bounds[3];
            if(titleBottom >= contentTop)
            {
                int shift = titleBottom - contentTop + 1;
                contentTop += shift;
                contentHeight -= shift;
            }
            if(maxHeight != -1)
            {
                // Trims the height to maxHeight plus whole steps of maxHeight + gap that stay
                // under the available height. With maxHeight 30, gap 5 and 100 available, 30 grows
                // to 65; 100 is not under 100, so 65 is used.
                int visibleHeight = maxHeight;
                int pageSize = maxHeight + gap;
                for(; visibleHeight + pageSize < contentHeight; visibleHeight += pageSize);
                contentHeight = Math.min(contentHeight, visibleHeight);
            }
        }
        frameWidth = frame.width;
        frameHeight = frame.height;
        // Centres the frame within the area.
        originX = (areaWidth - frameWidth) / 2 + areaX;
        originY = (areaHeight - frameHeight) / 2 + areaY;
        frame.setBounds(originX, originY, frameWidth, frameHeight);
        frame.computeBounds(selectedSlot, viewport);
        viewport[0] += padding;
        // The viewport keeps the slot's x and width but takes the title-adjusted top and height
        // computed above.
        viewport[1] = (short)contentTop;
        viewport[2] -= padding;
        viewport[3] = (short)contentHeight;
        contentInset = 0;
        if(!overflow && dirty)
            contentInset = (viewport[3] - totalHeightNormal) / 2;
        // Clamps the cursor and scroll position to the new layout. Outside mode 1 moveCursor
        // returns at once, so the arrow flags are refreshed separately.
        moveCursor(false);
        if(mode != 1)
            updateScrollFlags();
    }

    public final void startWithText(String word)
    {
        // Appends to the single text entry and restarts paging from the top.
        scrollOffset = 0;
        setItemText(0, getItemText(0) + word);
        itemIds[0] = -1;
        updateLayout();
        measureItem(getItemId(0), viewport[2]);
    }

    public final boolean appendItem(int id, String text)
    {
        int i = this.itemCount;
        // The new entry starts enabled, with no label and no shortcut; the method always returns
        // true.
        shortcuts[this.itemCount] = -1;
        labels[this.itemCount] = null;
        this.itemCount++;
        setItemId(i, id);
        setItemText(i, text);
        setEnabledAt(i, true);
        updateLayout();
        return true;
    }

    public final void setTitle(String text)
    {
        title = text;
        updateLayout();
    }

    public final void setItemSelected(int id, boolean enabled)
    {
        int idx;
        // Toggles the enabled flag of the entry with this id and ignores unknown ids. Disabling
        // reselects the current id, so selectId moves the cursor forward off the disabled entry.
        if((idx = indexOfId(id)) == -1)
            return;
        setEnabledAt(idx, enabled);
        updateLayout();
        if(!enabled)
            selectId(getSelectedId());
    }

    public final void clearItems()
    {
        scrollOffset = 0;
        // Empties the text of entry 0, which outside mode 1 is the only entry.
        setItemText(0, "");
        updateLayout();
    }

    public final void removeId(int id)
    {
        removeAt(indexOfId(id));
    }

    public final void removeAt(int i)
    {
        if(i == -1)
            return;
        // Shifts every later entry down one place in all the parallel arrays, groups included when
        // they exist.
        for(int j = i; j < itemCount - 1; j++)
        {
            itemIds[j] = itemIds[j + 1];
            items[j] = items[j + 1];
            enabled[j] = enabled[j + 1];
            if(groups != null)
                groups[j] = groups[j + 1];
            shortcuts[j] = shortcuts[j + 1];
            labels[j] = labels[j + 1];
        }

        itemCount--;
        // If the cursor now points past the end, scrollBackward moves it to the previous enabled
        // entry in mode 1, or pages up in other modes.
        if(cursor >= itemCount)
            scrollBackward();
        updateLayout();
    }

    public final void setCaption(String caption)
    {
        // In mode 1 the text is drawn separately by paint through drawCaption; otherwise it
        // replaces the single text entry.
        if(mode == 1)
        {
            this.caption = caption;
            updateLayout();
            return;
        } else
        {
            clearItems();
            startWithText(caption);
            return;
        }
    }

    public final int measureItem(int id, int maxWidth)
    {
        // Measures by calling renderItem with a null Graphics and no highlight, so the height
        // comes from GameController.instance.drawItem.
        return renderItem(null, id, 0, 0, 0, maxWidth, false);
    }

    public final void tickTimer(int amount)
    {
        // Counts down only while positive, so the timer stops once it reaches zero or goes below.
        if(timerLeft > 0)
            timerLeft -= amount;
    }

    public final void setTimer(int left, int period)
    {
        timerLeft = left;
        timerPeriod = period;
    }

    public final void paint(Graphics g)
    {
        applyScrollState();
        frame.setBounds(originX, originY, frameWidth, frameHeight);
        if(showFrame)
            frame.paint(g);
        if(titleSlot != -1)
        {
            frame.computeBounds(titleSlot, bounds);
            paintTitle(g, bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        int x = viewport[0];
        // y is the viewport top pushed down by the centring inset; h is the viewport's bottom edge
        // rather than a height, which paintSlot compares against y + endY.
        int y = viewport[1] + contentInset;
        int w = viewport[2];
        int h = (y + viewport[3]) - contentInset;
        int itemWidth = 0;
        // The largest value from GameController.instance.measureItem over the visible range is passed to
        // every item.
        for(int i = firstVisible; i <= lastVisible; i++)
            itemWidth = Math.max(GameController.instance.measureItem(this, getItemId(i), w), itemWidth);

        // while the timer runs, the selection blinks
        boolean hideCursor = timerLeft > 0 && (timerLeft / timerPeriod & 1) == 0;
        // With timerPeriod 10, timerLeft 25 gives 25 / 10 = 2, which is even, so the selected
        // entry is skipped; timerLeft 15 gives 1 and the entry is drawn.
        for(int i = firstVisible; i <= lastVisible; i++)
            if(isEnabledAt(i) && (!hideCursor || getSelectedId() != getItemId(i)))
                paintSlot(g, i, itemWidth, x, y, w, h);

        // Replaces the clip left by paintSlot with a 1024-pixel square before the caption is
        // drawn.
        g.setClip(0, 0, 1024, 1024);
        GameController.instance.drawCaption(g, this, caption, frame);
    }

    public final void paintSlot(Graphics g, int i, int itemWidth, int x, 
            int y, int w, int h)
    {
        int startY;
        // startY and endY are entry edges measured from the viewport top. Entries that start below
        // the viewport height or end above its top are skipped.
        if((startY = itemOffsets[i] - scrollOffset) > viewport[3])
            return;
        int endY;
        if((endY = measureEnd(i) - scrollOffset) >= 0)
        {
            // The clip covers the part of the entry inside the viewport, from max(0, startY) down
            // to the smaller of the bottom edge h and the entry end, one pixel inclusive. The
            // entry itself is drawn at its unclipped top.
            g.setClip(x, y + Math.max(0, startY), w, (Math.min(h, y + endY) - (y + Math.max(0, startY))) + 1);
            int id = getItemId(i);
            renderItem(g, id, itemWidth, x, y + startY, w, i == cursor);
            return;
        } else
        {
            return;
        }
    }

    public final int renderItem(Graphics g, int id, int itemWidth, int x, int y, 
            int w, boolean isCursor)
    {
        return GameController.instance.drawItem(g, this, id, itemWidth, x, y, w, isCursor);
    }

    public final int measureEnd(int i)
    {
        int nextIndex;
        // An entry ends one gap above the next enabled entry. When findEnabled finds none further
        // down, it returns i itself and the entry ends at totalHeight.
        if((nextIndex = findEnabled(i, 1, false)) == i)
            return totalHeight;
        else
            return itemOffsets[nextIndex] - gap;
    }

    public final void setPageStep(int step)
    {
        // Layout runs first, so a non-positive step can take the current viewport height and page
        // by one full screen.
        updateLayout();
        if(step > 0)
            pageStep = step;
        else
            pageStep = viewport[3];
    }

    public final void moveCursor(boolean wrap)
    {
        if(mode != 1)
            return;
        // An empty list leaves lastVisible at -1, below firstVisible 0, and nothing moves.
        if(lastVisible < firstVisible)
            return;
        // Brings the cursor back into the visible range; with wrap it jumps to the opposite end
        // instead of the nearest one.
        if(cursor < firstVisible)
        {
            if(wrap)
                cursor = lastVisible;
            else
                cursor = firstVisible;
        } else
        if(cursor > lastVisible)
            if(wrap)
                cursor = firstVisible;
            else
                cursor = lastVisible;
        if(!overflow)
        {
            scrollOffset = 0;
            canScrollDown = false;
            canScrollUp = false;
        } else
        {
            int itemTop = itemOffsets[cursor] - scrollOffset;
            int itemBottom = measureEnd(cursor) - scrollOffset;
            int spanHeight = itemBottom - itemTop;
            boolean doScroll = false;
            int cursorY = 0;
            // An entry that ends below the viewport is scrolled so its bottom meets the viewport
            // bottom, or so its top meets the viewport top when the entry is taller than the
            // viewport. An entry above the top is aligned to the top.
            if(itemBottom > viewport[3])
            {
                if(spanHeight > viewport[3])
                    cursorY = 0;
                else
                    cursorY = -(viewport[3] - spanHeight);
                doScroll = true;
            } else
            if(itemTop < 0)
            {
                doScroll = true;
                cursorY = 0;
            }
            if(doScroll)
            {
                // keep the offset on a page step boundary
                scrollOffset = itemOffsets[cursor] + cursorY;
                // Rounding is upward: an entry at offset 120 and 30 high in a 100-pixel viewport
                // gives 50, and a pageStep of 20 turns that into 60.
                if(scrollOffset % pageStep != 0)
                    scrollOffset += pageStep - scrollOffset % pageStep;
            }
            // These flags drive the arrow slots through applyScrollState.
            canScrollUp = scrollOffset > 0;
            canScrollDown = scrollOffset + viewport[3] < totalHeight;
        }
        applyScrollState();
    }

    public final void applyScrollState()
    {
        if(frame != null)
        {
            if(downSlot != -1)
                frame.setVisible(downSlot, canScrollDown);
            if(upSlot != -1)
                frame.setVisible(upSlot, canScrollUp);
        }
    }

    private void updateScrollFlags()
    {
        if(viewport != null)
        {
            // Same flag rule as in moveCursor, for the paged modes where moveCursor returns at
            // once.
            canScrollDown = scrollOffset + viewport[3] < totalHeight;
            canScrollUp = scrollOffset > 0;
        }
        applyScrollState();
    }

    public final void scrollBackward()
    {
        // In mode 1 the key moves the cursor by one enabled entry and wraps when repeatEnabled is
        // set. Other modes page the text up and stop at 0.
        if(mode == 1)
        {
            cursor = findEnabled(cursor, -1, repeatEnabled);
            moveCursor(repeatEnabled);
            return;
        }
        scrollOffset -= pageStep;
        if(scrollOffset < 0)
            scrollOffset = 0;
        updateScrollFlags();
    }

    public final void scrollForward()
    {
        if(mode == 1)
        {
            cursor = findEnabled(cursor, 1, repeatEnabled);
            moveCursor(repeatEnabled);
            return;
        }
        // Content that fits the viewport never scrolls.
        if(totalHeight <= viewport[3])
            return;
        scrollOffset += pageStep;
        // Past the end, the offset is clamped to the last full page and then rounded up to
        // pageStep. With totalHeight 250, viewport 100, pageStep 40 and offset 120, the step gives
        // 160, the clamp gives 150, and rounding gives 160.
        if(scrollOffset + viewport[3] > totalHeight)
        {
            scrollOffset = totalHeight - viewport[3];
            if(scrollOffset % pageStep != 0)
                scrollOffset += pageStep - scrollOffset % pageStep;
        }
        if(scrollOffset < 0)
            scrollOffset = 0;
        updateScrollFlags();
    }

    public final void selectId(int id)
    {
        int idx;
        // An unknown id keeps the current cursor. A cursor on a disabled entry moves forward to
        // the next enabled one without wrapping.
        if((idx = indexOfId(id)) != -1)
            cursor = idx;
        if(cursor >= 0 && !isEnabledAt(cursor))
            cursor = findEnabled(cursor, 1, false);
        moveCursor(false);
    }

    public final boolean handleKey(int keyCode)
    {
        // Compares against Canvas game-action constants, so the argument is a game action. Every
        // handled direction returns true, even when wrapping is off and nothing changes.
        switch(keyCode)
        {
        case Canvas.UP:
            scrollBackward();
            return true;

        case Canvas.DOWN:
            scrollForward();
            return true;

        case Canvas.RIGHT:
            if(wrapping)
                selectNext();
            return true;

        case Canvas.LEFT:
            if(wrapping)
                selectPrevious();
            return true;
        }
        return false;
    }

    public final void insertItem(int index, String text, String label, short shortcut)
    {
        // skip over entries that already carry negative ids
        int slot;
        // The new id counts the negative-id entries stepped over: with index 3 and itemIds[3]
        // equal to -1 (and itemIds[4] not negative), slot becomes 4 and the id is -(4 - 3) - 1 =
        // -2.
        for(slot = index; itemIds[slot] < 0; slot++);
        insertAt(slot, -(slot - index) - 1, text);
        // insertAt clears the shortcut and label, so they are set only after it returns.
        shortcuts[slot] = shortcut;
        labels[slot] = label;
    }

    public final void insertAt(int index, int id, String text)
    {
        // Moves entries from index onward up one place, starting at the top so nothing is
        // overwritten before it is copied. Groups shift only in wrapping mode, where the new entry
        // gets group 0.
        for(int i = itemCount + 1; i >= index; i--)
        {
            itemIds[i + 1] = itemIds[i];
            items[i + 1] = items[i];
            enabled[i + 1] = enabled[i];
            if(wrapping)
                groups[i + 1] = groups[i];
            shortcuts[i + 1] = shortcuts[i];
            labels[i + 1] = labels[i];
        }

        itemIds[index] = id;
        items[index] = text;
        enabled[index] = true;
        if(wrapping)
            groups[index] = 0;
        shortcuts[index] = -1;
        labels[index] = null;
        itemCount++;
        updateLayout();
    }

    public final void pruneItems()
    {
        clearGroups();
        // Walks backwards so each removal shifts only entries already checked; groups are cleared
        // before the pass and rebuilt after it.
        for(int i = itemCount - 1; i >= 0; i--)
            if(itemIds[i] < 0)
                removeAt(i);

        layoutGroups();
    }

    public final short getKeyCode(int id)
    {
        // In mode 1 a negative id maps to its entry's stored shortcut when one was given; every
        // other id is returned narrowed to short.
        if(mode == 1 && id < 0)
        {
            int index = indexOfId(id);
            if(shortcuts[index] != -1)
                return shortcuts[index];
        }
        return (short)id;
    }

    public final String getItemLabel(int idx)
    {
        return labels[idx];
    }
}
