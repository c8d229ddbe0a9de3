/*
 * Runs one modal widget at a time: a speaker dialog with paged text and status icons, a choice
 * menu with an optional countdown or random auto-selection, a prompt list, a catch-the-item
 * mini-game board, a letter-grid name entry and a fade transition, chosen by the mode field that
 * each setup method writes. paint, tick, advance, handleKey, setSoftKeys and saveState all switch
 * on mode. paint sets active, and advance and handleKey do nothing until it has run. A widget
 * reports completion through finished and closed, and saveState writes its result (selected id,
 * score or entered text) into the script VM and completes the step. The static rect, phase and
 * showTime are shared by every instance, and showTime serves both the choice countdown and the
 * transition fade.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/* Modal widget: dialogs, choice menus, text entry, mini-game board and transitions */
public final class DialogScene
{
    /**
     * Values of mode. Each setup method writes one: createMenu 1, setPrompt 2, initEntityDialog 3,
     * loadItems 11, startTextEntry 15 and start 16.
     */
    static final int WIDGET_CHOICE = 1;
    static final int WIDGET_PROMPT = 2;
    static final int WIDGET_ENTITY = 3;
    static final int WIDGET_BOARD = 11;
    static final int WIDGET_TEXT_ENTRY = 15;
    static final int WIDGET_TRANSITION = 16;

    public byte mode;
    /**
     * Set when the widget has done its work: a confirmed menu or prompt, a closed board, an
     * accepted name, a finished dialog or an ended transition. In this class only resetFinished
     * clears it.
     */
    public boolean finished;
    /**
     * Set by every paint. advance and handleKey return at once while it is false. onSoftKey and
     * resetCounters clear it, so dialog timers pause until the next paint.
     */
    public boolean active;
    /**
     * Set together with finished on every closing path except close(). paintCountdown,
     * handleKeyMenu, paintTextEntry and handleKeyText check it.
     */
    public boolean closed;
    /**
     * Requests a full repaint of the static parts such as panel, portrait and title. Other frames
     * redraw only what changes, and paintEntity and paintBoard clear it after drawing.
     */
    public boolean dirty;

    public int layerId;
    public int scriptId;
    public String text = "";
    public String title = "";
    /**
     * Menu shown in choice and prompt modes. createMenu allocates a new one, while setPrompt
     * borrows engine.tempScreen instead.
     */
    public ChoiceList menu;

    /* GenericDialog */
    
    public int timer;
    /**
     * timer, above, grows while the widget is active and drives the typewriter reveal. elapsed
     * grows only while waiting. Both are in the time units that advance receives, and setText and
     * page turns reset them.
     */
    public int elapsed;
    
    /**
     * True once the current page is fully revealed or skipped with -6. paintEntity then passes -1
     * instead of a character count, and onSoftKey treats the next -6 as a page turn or a finish.
     */
    public boolean waiting;
    /**
     * Lines laid out on the current page, recomputed by each paintEntity. accumulated counts the
     * lines on earlier pages, so lineCount + accumulated >= totalLines means the end of the text
     * is on screen.
     */
    public int lineCount;
    public int accumulated;
    
    /**
     * While set, the status icons include the bonus. It is raised once the last page is shown and
     * the bonus changes the icons.
     */
    public boolean warning;
    /**
     * Starts at 2400 and counts down in updateTimers. Above 1000 the icons blink, so the first
     * 1400 units blink and the rest show the bonus steadily.
     */
    public int warnTime;
    
    /**
     * Text area of the dialog, taken from bound 44 of component 23 in setText and passed to
     * layoutText.
     */
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    
    /**
     * Lines the whole text needs at width boxW. lineLimit is how many lines fit in boxH, for
     * example boxH 50 with lineHeight 16 gives 3.
     */
    public int totalLines;
    public int lineLimit;

    /* Entity whose status value is corrected by the bonus */
    public int bonusEntityId;
    /**
     * Amount shown in the status value only while warning is set. finish clears it, so a bonus
     * shows for a single dialog.
     */
    public int bonus;
    /**
     * Font line height plus gap, set by initEntityDialog. setText divides by it, so it must be set
     * before any text is given.
     */
    public int lineHeight;
    /**
     * Font for body text. paintEntity uses engine.smallFont for the speaker name instead.
     */
    public BitmapFont font;
    
    /**
     * Speaker id. 0 uses the left panel, -1 means no portrait, and positive ids can get status
     * icons.
     */
    public short entityId;
    /**
     * charId picks the location image and backdropId its frame for drawFrame. paintBackdrop reuses
     * both for the transition's location card.
     */
    public short backdropId;
    public short charId;
    /**
     * Expression index passed to drawSprite and loadAttributes. setScene maps -1 to 1.
     */
    public short emotion;
    /**
     * Status icon image and the number of stacked copies. setOverlay writes both, and 0 draws
     * nothing.
     */
    public short overlayId;
    public int stackCount;
    
    /**
     * Taken from GameController.game in the constructor. resources is that engine's uiManager and
     * serves the image, sprite and attribute lookups.
     */
    public GameController engine;
    public MapScreen resources;
    /**
     * Supplies status values, names and the key/value pairs substituted into titles and text.
     * initEntityDialog sets it, so it must run before setEntity, setTitle or setText.
     */
    public SaveData entityTable;
    
    /**
     * Scratch bounds [x, y, width, height] filled by computeBounds. Being static, it is shared by
     * all instances and holds valid data only until the next computeBounds call.
     */
    public static short[] rect = new short[4];

    /* ChoiceDisplay */
    
    public static byte phase;

    /**
     * Full period between automatic choices, 30% longer than the lifetime passed to
     * setTimedChoices. remaining restarts from it.
     */
    public int timeLimit;
    /**
     * Countdown length after setCountdown's 30% extension. paintCountdown divides by it.
     */
    public short duration;

    /**
     * Static, so all instances see one value. In choice mode it is the remaining countdown time,
     * and in transition mode it is the fade step, which runs from 6 down to 0.
     */
    public static int showTime;
    
    /* Countdown until the next automatic choice */
    public int remaining;
    
    /* Delay before a confirmed menu or a completed board is closed */
    public int closeTimer;
    
    /**
     * Set for timed random choices. The menu then ignores navigation keys, and updateCountdown
     * moves the highlight to another random item every timeLimit.
     */
    public boolean autoSelect;
    /**
     * Set by the first setCountdown. It enables the visible countdown and makes -6 start the close
     * delay instead of closing at once.
     */
    public boolean hasTimer;
    
    /**
     * Number of face items. A nonzero value makes LEFT and RIGHT scroll the menu as well.
     */
    public short faceCount;
    public short[] faceIds;

    /* TextEntry */
    
    private SpriteGroup widget;
    /**
     * Confirmation menu shown when an empty name is accepted, which is inputMode 3.
     */
    private ChoiceList resultMenu;

    /**
     * Width in pixels of one letter cell in the grid.
     */
    private byte cellWidth;
    /**
     * Focus of the name entry: 0 the letter grid, 1 the first button (deletes a letter), 2 the
     * second button (accepts the name), 3 the empty-name confirmation.
     */
    private byte inputMode;
    
    /**
     * Number of letters in the name. cursor is the grid index 0..25 of the highlighted letter,
     * which is 'a' + cursor.
     */
    private int charCount;
    private int cursor;
    
    /**
     * Grid shape from initTextEntry: letters per row, number of rows, index of the last row's
     * first letter and that row's letter count. For example, perRow 7 gives rowCount 4,
     * lastRowStart 21 and lastRowCols 5.
     */
    private int perRow;
    private int rowCount;
    private int lastRowStart;
    private int lastRowCols;

    /**
     * Grid area, bound 29 of component 21. Unlike rect, each instance keeps its own.
     */
    private short[] widgetBounds;

    /* MinigameBoard */
    
    public byte motion;

    /**
     * Direction of the player item, +1 or -1 after resetAll, and -6 negates it. In orbit mode it
     * is added to angle on each advance. motion, above, selects 1 bounce, 2 slide or 3 orbit on
     * the board, and for a transition 2 picks the backdrop card.
     */
    public int velocity;
    /**
     * Remapped sprite resource of the player item, read once in loadItems.
     */
    public int itemSpriteId;

    /**
     * Player item's top-left corner within the board, in 8-bit fixed point where toFixed(1) is
     * 256.
     */
    public int fixedX;
    public int fixedY;
    /**
     * Size of the player sprite in pixels, read in loadItems and used for the edge bounces and the
     * collision box.
     */
    public int itemWidth;
    public int itemHeight;

    /**
     * Play area in screen pixels, bound 24 of component 29. Player and item positions are relative
     * to its corner.
     */
    public int boardX;
    public int boardY;
    public int boardW;
    public int boardH;

    /**
     * Orbit mode divides the orbit into orbitSteps positions (24). angle is the current position,
     * and the radii keep the item inside the board.
     */
    public int orbitSteps;
    public int angle;
    public int orbitRadiusX;
    public int orbitRadiusY;

    /**
     * Frame for each definition index, looked up through slot 4 of instanceState.
     */
    public SpriteFrame[] sprites;
    /**
     * Five ints per item definition: score, sprite resource, remaining count, width and height.
     */
    public int[] instanceData;
    public int defCount;
    /**
     * Five ints per live item in spawn order: x and y in fixed point, x and y velocity, and
     * definition index. Entries past instanceCount are not read.
     */
    public int[] instanceState;
    public int instanceCount;

    /**
     * Scales item velocities by speed / 256. spread is the random variation around speed in orbit
     * mode.
     */
    public int speed;
    public int spread;

    /**
     * Sum of the scores of caught items, clamped to 0..maxScore at the end of each updateMotion.
     * Reaching maxScore ends the game.
     */
    public int score;
    public int maxScore;
    
    /* Percent chance that a falling item gets an angled path */
    public int bonusChance;
    
    /* Angle used for an angled falling path */
    public int bonusRange;
    
    /* Percent chance that a sliding item enters from the left */
    public int slideChance;

    /**
     * Time not yet simulated. updateMotion consumes it in steps of 10 units.
     */
    public int tickAccum;

    /**
     * Items still to spawn. poolTotal is the load-time total that scales the pool bar.
     */
    public int poolCount;
    public int poolTotal;

    /**
     * Time since the last spawn, compared with spawnInterval.
     */
    public int spawnAccum;
    public int spawnInterval;

    /**
     * Width of the score label. It is measured on a full redraw and reused by partial ones to
     * clear only the digits.
     */
    public int labelWidth;
    
    /**
     * Flips on every updateTimers call and makes the bonus blink in updateStatusIcons.
     */
    public boolean toggle;

    public SpriteFrame itemSprite;

    /**
     * Time left in the current fade step. Each step lasts 71 units.
     */
    public int flashTime;
    
    public DialogScene(BitmapFont pFont)
    {
        // engine comes from the static GameController.game, so that must exist before
        // construction. The first paint is a full one because dirty starts set.
        if (pFont == null)
        {
            throw new RuntimeException("ASSERTION FAILURE: pFont != null");
        }
        
        font = pFont;
        dirty = true;
        engine = GameController.game;
        resources = engine.uiManager;
    }
    
    public final void setIds(int pLayerId, int pScriptId)
    {
        layerId = pLayerId;
        scriptId = pScriptId;
    }
    
    /**
     * Painting marks the widget active and moves engine.requestedSound into pendingSound, which the
     * next advance hands to playSound. paint has to run before advance for that event to be
     * posted.
     */
    public final void paint(Graphics canvas)
    {
        switch (mode)
        {
        case WIDGET_CHOICE:
        {
            paintCountdown(canvas);
            break;
        }

        case WIDGET_PROMPT:
        {
            menu.paint(canvas);
            break;
        }

        case WIDGET_ENTITY:
        {
            paintEntity(canvas);
            break;
        }
        
        case WIDGET_BOARD:
        {
            paintBoard(canvas);
            break;
        }
        
        case WIDGET_TEXT_ENTRY:
        {
            paintTextEntry(canvas);
            break;
        }
        
        case WIDGET_TRANSITION:
        {
            // The transition is not drawn while state 4 shows screen 26, but its fade timing still
            // runs in advance.
            if (GameController.state != 4 ||
                GameController.current.currentScreenId() != 26)
            {
                paintPhase(canvas);
            }
            
            break;
        }
        
        default:
        {
        }
        }
        
        active = true;
        
        if (engine.requestedSound != -1)
        {
            engine.pendingSound = engine.requestedSound;
            engine.requestedSound = -1;
        }
    }
    
    /**
     * Per-frame work without elapsed time. Choice mode asserts that a menu exists, dialog mode
     * refetches the portrait images, and board mode refetches the instance sprites.
     */
    public final void tick()
    {
        switch (mode)
        {
        case WIDGET_CHOICE:
        {
            checkMenu();
            break;
        }
        
        case WIDGET_ENTITY:
        {
            keepSpritesCached();
            break;
        }
        
        case WIDGET_BOARD:
        {
            updateInstances();
            break;
        }
        
        default:
        {
            break;
        }
        }
    }
    
    /**
     * tickDelta is the elapsed time that every timer here consumes, for example 50 revealed
     * characters per 1000 units in the dialog or 71 units per fade step.
     */
    public final void advance(int tickDelta)
    {
        // Nothing moves until paint has run since active was last cleared.
        if (active == false)
        {
            return;
        }
        
        switch (mode)
        {
        case WIDGET_CHOICE:
        {
            updateCountdown(tickDelta);
            break;
        }
        
        case WIDGET_ENTITY:
        {
            updateTimers(tickDelta);
            break;
        }
        
        case WIDGET_BOARD:
        {
            updateMotion(tickDelta);
            break;
        }
        
        case WIDGET_TRANSITION:
        {
            updatePhase(tickDelta);
            break;
        }
        
        default:
        {
        }
        }
        
        // The sound that paint handed over is played after the mode's update, remapped through
        // MapScreen.remapSound.
        if (engine.pendingSound != -1)
        {
            engine.playSound(MapScreen.remapSound(engine.pendingSound));
            engine.pendingSound = -1;
        }
    }
    
    public final void resetFinished()
    {
        finished = false;
    }
    
    /**
     * Picks the soft key label ids for the current mode. In text entry the right label changes to
     * 8070 once at least one letter has been typed.
     */
    public final void setSoftKeys()
    {
        switch (mode)
        {
        case WIDGET_CHOICE:
        {
            engine.setSoftKeys(8074, 8075);
            break;
        }

        case WIDGET_PROMPT:
        case WIDGET_ENTITY:
        case WIDGET_BOARD:        
        case WIDGET_TRANSITION:
        {
            // With a non-empty screen stack and screen 26 current, the right label becomes 8069.
            if (GameController.current.stackTop != -1)
            {
                if (GameController.current.currentScreenId() == 26)
                {
                    engine.setSoftKeys(8074, 8069);
                    break;
                }

                engine.setSoftKeys(8074, 8075);
                break;
            }
            
            engine.setSoftKeys(8074, 8075);
            break;
        }

        case WIDGET_TEXT_ENTRY:
        {
            if (charCount <= 0)
            {
                if (inputMode == 3)
                {
                    engine.setSoftKeys(8074, 8075);
                }
                else
                {
                    engine.setSoftKeys(8074, 8075);
                }
            }
            else
            {
                engine.setSoftKeys(8074, 8070);
            }

            break;
        }

        default:
        {
            break;
        }
        }
    }
    
    /**
     * Returns whether the key was consumed. It returns false before the first paint, for unknown
     * modes, once a menu or name entry has closed, and for board keys other than -6.
     */
    public final boolean handleKey(int keyState)
    {
        if (active == false)
        {
            return false;
        }
        
        switch (mode)
        {
        case WIDGET_CHOICE:
        {
            return handleKeyMenu(keyState);
        }
        
        case WIDGET_PROMPT:
        {
            return handleKeyPrompt(keyState);
        }
        
        case WIDGET_ENTITY:
        {
            return onSoftKey(keyState);
        }
        
        case WIDGET_BOARD:
        {
            return handleKeyToggle(keyState);
        }
        
        case WIDGET_TEXT_ENTRY:
        {
            return handleKeyText(keyState);
        }
        
        case WIDGET_TRANSITION:
        {
            return handleKeyPhase(keyState);
        }
        
        default:
        {
            break;
        }
        }
        
        return false;
    }

    /**
     * Every mode completes the script step. Only the board passes a value, its score, and the
     * other modes pass 0. Choice mode also writes the selected id to slot 0, and text entry writes
     * the name to vm.text.
     */
    public final void saveState(ScriptVm vm)
    {
        int returnValue = 0;

        switch (mode)
        {
        case WIDGET_CHOICE:
        {
            vm.slots[0] = (short)menu.getSelectedId();
            break;
        }
        
        /* The dialog result is current score */
        case WIDGET_BOARD:
        {
            returnValue = score;
            break;
        }

        /* The dialog result is its text */
        case WIDGET_TEXT_ENTRY:
        {
            vm.text = text;
            break;
        } 

        default:
        {
            break;
        }
        }

        vm.completeStep(returnValue);
    }
    
    /* ==================== START OF GENERIC DIALOG IMPLEMENTATION ====================  */
    
    public final void keepSpritesCached()
    {
        // Fetches the location image through remapTile and the status icon image on every tick,
        // discarding the results.
        if (charId != -1)
        {
            resources.getImage(MapScreen.remapTile(charId), -1);
        }
        
        if (overlayId > 0)
        {
            resources.getImage(overlayId, -1);
        }
    }
    
    /**
     * Draws the speaker dialog. On a dirty frame it draws the location, panel, portrait, status
     * icons and name, and on every frame the text body revealed by timer. It also decides when the
     * page is complete by setting waiting, which onSoftKey and updateTimers depend on.
     */
    public final void paintEntity(Graphics canvas)
    {
        /* 0 - left, 1 - right, 2 - narrator */
        int focus = 1;
        boolean flipped = false;
        
        // Entity 0 uses the left panel and the flipped layout. Other speakers use the right panel
        // and take the flipped layout only when their attribute 635 is -2.
        if (entityId == 0)
        {
            flipped = true;
            focus = 0;
        }
        else if (entityId != -1 && resources.attributes.getCellValue(entityId, 635, 1) == -2)
        {
            flipped = true;
        }

        SpriteGroup panel = engine.getComponent(23);
        
        // Panel parts for the other sides are hidden before painting, so only the speaking side's
        // frame and name area show.
        panel.setVisible(20, focus == 0);
        panel.setVisible(61, focus == 0);
        
        panel.setVisible(28, focus == 1);
        panel.setVisible(66, focus == 1);
        
        panel.setVisible(36, focus == 2);

        if (dirty == true)
        {
            /* Draw character location background */
            panel.computeBounds(18, rect);
            
            // Without a location image only the panel is drawn.
            if (charId != -1)
            {
                resources.drawFrame(canvas, charId, backdropId, rect[0], rect[1], rect[2], rect[3], flipped);
            }
            panel.paint(canvas);
        }
        
        if (dirty == true)
        {
            if (entityId != -1)
            {
                int componentId = 0;
                
                /* Draw character */
                if (flipped == true)
                {
                    componentId = 21;
                }
                else
                {
                    componentId = 29;
                }
                
                // The portrait is anchored at the bottom centre of its component bounds.
                panel.computeBounds(componentId, rect);
                resources.drawSprite(canvas, entityId, emotion, 
                    rect[0] + rect[2] / 2, rect[1] + rect[3]);
                
                if (overlayId != 0)
                {
                    componentId = 0;
                    
                    if (flipped == true)
                    {
                        componentId = 65;
                    }
                    else
                    {
                        componentId = 70;
                    }
                    
                    panel.computeBounds(componentId, rect);
                    
                    SpriteFrame icon = resources.getImage(overlayId, -1);
                    int yOff = 0;
                    
                    // Draws one icon copy per status level, stacked downward with a 1-pixel gap.
                    // For example, level 3 with 10-pixel icons draws at offsets 0, 11 and 22.
                    for (int i = 0; i < stackCount; i++)
                    {
                        icon.drawWithOffset(canvas, rect[0], rect[1] + yOff);
                        yOff += icon.getHeight() + 1;
                    }
                }
            }
            
            /* Draw name of the person who speaks */
            if (title != null)
            {
                switch (focus)
                {
                /* Computing offsets for left panel */
                case 0:
                {
                    panel.computeBounds(27, rect);
                    break;
                }
                
                /* Computing offsets for right panel */
                case 1:
                {
                    panel.computeBounds(35, rect);
                    break;
                }
                
                case 2:
                {
                    panel.computeBounds(42, rect);
                    break;
                }
                
                default:
                {
                    break;
                }
                }
                
                // The speaker name uses the engine's small font and is bottom-aligned: y is the
                // bottom of the bounds minus the measured height.
                BitmapFont font = engine.smallFont;
                int strH = font.measureHeight(title, rect[2]);
                font.drawText(canvas, title, rect[0], rect[1] + rect[3] - strH, rect[2], (short)3);
            }
        }
        
        /* Draw text */        
        if (text != null)
        {
            // Typewriter reveal at 50 characters per 1000 time units, so timer 400 shows 20
            // characters.
            int shownChars = timer * 50 / 1000;
            
            if (waiting == true)
            {
                // Once the page is complete, -1 is passed instead of a count.
                shownChars = -1;
            }
            
            // accumulated tells layoutText how many lines earlier pages already used.
            int height = font.layoutText(canvas, text, boxX, boxY, boxW, (short)1,
                boxH, accumulated, shownChars, false);
            
            // Adding one gap turns the laid-out height into whole lines. With line height 14 and
            // gap 2, three lines measure 46, and (46 + 2) / 16 gives 3.
            lineCount = (height + font.getLineGap()) / lineHeight;
            
            /* Animation is completed */
            if (font.finished == true || 
               (lineCount == lineLimit && font.truncated == true))
            {
                // The page is complete when the whole text has been revealed, or when the box is
                // full and the rest was cut off.
                waiting = true;
            }
            
            // Frame 47 is drawn only on a complete page that still has text after it.
            if (waiting == true && font.finished == false)
            {
                panel.paintFrame(canvas, 47);
            }
        }
        
        // Later frames redraw only the text, and everything else stays from the dirty frame.
        dirty = false;
    }

    /**
     * Advances the dialog clocks. Once the last page is fully shown and the bonus would change the
     * icons, it starts the status warning itself, the same check onSoftKey makes on a key press.
     */
    public final void updateTimers(int tickDelta)
    {
        toggle = !toggle;
        
        if (active == true)
        {
            timer += tickDelta;
        }
        
        if (waiting == true)
        {
            elapsed += tickDelta;
        }
        
        if (waiting == true && lineCount + accumulated >= totalLines &&
            statusChanged() == true && warning == false)
        {
            warning = true;
            warnTime = 2400;
        }
        
        if (warning == true)
        {
            // Blinks the bonus while more than 1000 units are left, then shows it steadily.
            // warnTime stops decreasing at or below 0, and the warning stays until finish.
            updateStatusIcons(entityId, warnTime > 1000);
            
            if (warnTime > 0)
            {
                warnTime -= tickDelta;
            }
        }
    }
    
    /**
     * Only -6 does anything, and every key is reported as consumed. Each press takes one step:
     * reveal the page, turn the page, start the status warning, or finish.
     */
    public final boolean onSoftKey(int keyState)
    {
        switch (keyState)
        {
        case -6:
        {
            /* Text sequence is not completed */
            if (waiting == false && (lineCount + accumulated < totalLines || statusChanged() == false))
            {
                // A press on a page still being revealed shows it whole. active is cleared, so the
                // timers wait for the next paint.
                waiting = true;
                active = false;
            }
            else
            {
                /* Show status change or proceed */
                if (lineCount + accumulated >= totalLines)
                {
                    // On the last page a status change is shown first, so finishing takes one more
                    // press after the warning starts.
                    if (statusChanged() == true && warning == false)
                    {
                        warning = true;
                        warnTime = 2400;
                    }
                    else
                    {
                        finish();
                    }
                }
                else
                {
                    /* Move on to the next page of text */
                    accumulated += lineCount;
                    // Example: with 7 lines in all and 3 per page, accumulated becomes 3 after the
                    // first page and 6 after the second, and the third page holds the last line.
                    timer = 0;
                    elapsed = 0;
                    
                    waiting = false;
                    active = false;
                    
                    dirty = true;
                    
                    /* Can close screen */
                    if (accumulated >= totalLines)
                    {
                        // Reached only when the page just turned held the end of the text.
                        if (statusChanged() == true)
                        {
                            warning = true;
                            warnTime = 2400;  
                        }
                        else
                        {
                            finish();
                        }
                    }
                    
                }
            }
            
            break;
        }
        
        default:
        {
            break;
        }
        }
        
        return true;
    }

    /**
     * Prepares dialog mode and must run before setText, setTitle or setEntity, which use the table
     * and lineHeight. lineHeight is taken from the font given to the constructor.
     */
    public final void initEntityDialog(SaveData table, BitmapFont pFont)
    {
        mode = WIDGET_ENTITY;
        entityTable = table;
        warning = false;
        overlayId = 0;
        // Passing -1 sets entityId to -1 and clears the overlay, so no portrait or icons show
        // until a speaker is set.
        updateStatusIcons(-1);
        charId = -1;
        backdropId = -1;
        emotion = 1;
        lineHeight = font.getLineHeight() + font.getLineGap();
    }

    /**
     * Non-blinking form that returns the same icon code.
     */
    public final int updateStatusIcons(int entityID)
    {
        return updateStatusIcons((short)entityID, false);
    }

    /* Returns icon id * 100 + number of icons shown for the entity status */
    public final int updateStatusIcons(short entityID, boolean blink)
    {
        entityId = entityID;
        short level = 0;
        int iconId = 0;
        dirty = true;
        setOverlay((short)0, (short)0);
        
        if (entityId > 0)
        {
            int value = entityTable.getValue(entityId, 407);
            
            // The bonus is taken out of the stored value and put back only while warning is set.
            // With blink set it comes and goes with toggle, so it alternates on each advance.
            if (bonusEntityId == entityId)
            {
                value -= bonus;
                
                if (warning == true && (toggle == true || blink == false))
                {
                    value += bonus;
                }
            }
            
            // Entities whose value 629 is 1 show no icons.
            if (entityTable.getValue(entityId, 629) != 1)
            {
                if (-3 > value || value > 3)
                {
                    throw new RuntimeException("ASSERTION FAILURE: -MAX_STATUS_ICONS <= statLikes && statLikes <= MAX_STATUS_ICONS");
                }
                
                if (value > 0)
                {
                    // Positive values use icon 8035 for the entity stored at row 0, column 601,
                    // and 8068 for all others. A zero value keeps both the id and the level at 0
                    // and draws nothing.
                    if (entityId == entityTable.getValue(0, 601))
                    {
                        iconId = 8035;
                    }
                    else
                    {
                        iconId = 8068;
                    }
                }
                
                if (value < 0)
                {
                    iconId = 8067;
                }
                
                level = (short)value;
                
                if (level < 0)
                {
                    level = (short)-level;
                }
                
                if (level > 3)
                {
                    level = 3;
                }
                
                setOverlay((short)iconId, level);
            }
        }
        
        return iconId * 100 + level;
    }

    /**
     * Starts a transition whose content is the location card: paintBackdrop draws charId with
     * frame backdropId under the title.
     */
    public final void setPortrait(String strTitle, short charID, short backdropID)
    {
        title = strTitle;
        charId = charID;
        backdropId = backdropID;
        motion = 2;
        
        start();
    }

    /**
     * Starts a transition whose content is a title and text card drawn by paintTitle.
     */
    public final void setTextPanel(String strTitle, String strText)
    {
        title = strTitle;
        text = strText;
        motion = 1;
        
        start();
    }

    /**
     * Sets the speaker, expression, name and text in that order. The name goes through setTitle's
     * substitution, and setText recomputes the paging.
     */
    public final void setEntity(short entityID, String strText, short expr)
    {
        if (entityTable.getName(entityID) == null)
        {
            throw new RuntimeException("ASSERTION FAILURE: m_pEntityTable.getName(entityID) != null");
        }
        
        if (expr < -1)
        {
            throw new RuntimeException("ASSERTION FAILURE: emotion >= -1");
        }
        
        updateStatusIcons(entityID);
        
        emotion = expr;
        
        setTitle(entityTable.getName(entityID));
        
        if (title == null)
        {
            throw new RuntimeException("ASSERTION FAILURE: m_strTitle != null");
        }
        
        setText(strText);
    }

    /**
     * A background or location id of -1 leaves the current one unchanged. The location image is
     * requested at once, remapped the same way keepSpritesCached does.
     */
    public final void setScene(short entityID, short backgroundID, short charID, short expression)
    {
        if (entityID < -2)
            throw new RuntimeException("ASSERTION FAILURE: charID >= Globals.ENGINE_PERSON_LEFT_EMPTY");
        
        if (backgroundID < -1)
            throw new RuntimeException("ASSERTION FAILURE: backdropID >= -1");
        
        if (expression < -1 || expression > 4)
            throw new RuntimeException("ASSERTION FAILURE: expression >= -1 && expression <= Globals.ENT_EXPR_ANGRY");
        
        updateStatusIcons(entityID);
        
        /* Set entity portrait */
        if (entityID != -1)
        {
            if (expression != -1)
            {
                emotion = expression;
            }
            else
            {
                emotion = 1;
            }
            
            resources.loadAttributes(entityId, emotion);
        }
        
        /* Set background for the scene */
        if (backgroundID != -1)
        {
            backdropId = backgroundID;
        }
        
        /* Set character location image */
        if (charID != -1)
        {
            charId = charID;
            resources.getImage(MapScreen.remapTile(charId), -1);
        }
    }

    public final void setTitle(String strTitle)
    {
        title = strTitle;
        
        dirty = true;
        
        for (int i = 0; i < entityTable.count; i++)
        {
            /* Replace all entities with name references */            
            String key = entityTable.keys[i];
            String value = entityTable.values[i];

            int replIdx;

            // Each replacement rescans from index 0, so text inserted by a replacement is searched
            // again, both for this key and for the keys after it.
            while ((replIdx = title.indexOf(key)) != -1)
            {
                title = title.substring(0, replIdx) + value + title.substring(replIdx + key.length());
            }
        }
    }

    public final void setText(String strText)
    {
        dirty = true;
        text = strText;
        
        for (int i = 0; i < entityTable.count; i++)
        {
            /* Replace all entities with name references */            
            String key = entityTable.keys[i];
            String value = entityTable.values[i];

            int replIdx;

            // Same substitution as setTitle, in table order. It must finish before the paging
            // below measures the text.
            while ((replIdx = text.indexOf(key)) != -1)
            {
                text = text.substring(0, replIdx) + value + text.substring(replIdx + key.length());
            }
        }
        
        /* Recompute shape of the dialog box using currently selected skin */
        engine.self.getComponent(23).computeBounds(44, rect);
        
        boxX = rect[0];
        boxY = rect[1];
        boxW = rect[2];
        boxH = rect[3];
        
        // Same height-to-lines conversion as in paintEntity. Six lines of height 14 with gap 2
        // measure 94, and (94 + 2) / 16 gives 6.
        totalLines = (font.measureHeight(text, boxW) + font.getLineGap()) / lineHeight;
        lineLimit = boxH / lineHeight;
        
        // A new text starts on its first page, unrevealed, with the timer at zero.
        waiting = false;
        elapsed = 0;
        
        resetCounters();
    }

    public final void setOverlay(short overlayID, short number)
    {
        overlayId = overlayID;
        stackCount = number;
    }

    /**
     * Sets closed only, without finished.
     */
    public final void close()
    {
        closed = true;
    }

    public final void resetCounters()
    {
        dirty = true;
        active = false;
        accumulated = 0;
        timer = 0;
    }
    
    /* Determines whether this text sequence produces changes in status area */
    public final boolean statusChanged()
    {
        // Computes the icon code with and without the bonus and compares them, then restores
        // warning. The overlay is left in the no-bonus state from the second call. With bonus 0,
        // or for any entity other than bonusEntityId, the result is false.
        boolean orig = warning;
        
        warning = true;
        
        int iconId = updateStatusIcons(entityId);
        
        warning = false;
        
        int otherIconId = updateStatusIcons(entityId);
        warning = orig;
        
        return iconId != otherIconId;
    }
    
    /**
     * Also clears the bonus and the warning, so neither carries over to the next dialog.
     */
    public final void finish()
    {
        finished = true;
        bonus = 0;
        warning = false;
    }
    
    /* ==================== START OF CHOICE DISPLAY IMPLEMENTATION ====================  */
    
    public final void checkMenu()
    {
        if (menu == null)
        {
            throw new RuntimeException("ASSERTION FAILURE: m_pFormMenu != null");
        }
    }
    
    /**
     * Every choice setup starts here, replacing any previous menu with a new one in choice mode.
     */
    public final void createMenu()
    {
        mode = WIDGET_CHOICE;
        menu = new ChoiceList();
    }
    
    /**
     * Builds a menu of numFaces items with ids 0..numFaces-1, each labelled with string 46 and its
     * number counted from 1, and copies the face ids. numFaces must not exceed 20, the size of
     * faceIds.
     */
    public final void setFacePanel(int numFaces, short[] faceIDs)
    {
        createMenu();
        
        faceIds = new short[20];
        
        if (faceCount >= 20)
        {
            throw new RuntimeException("ASSERTION FAILURE: m_numFaces < MAX_MENU_FACES");
        }
        
        menu.reset();
        
        engine.layoutScreenItem(menu, -1, 2, true);
        menu.setTitle(engine.getString(54));
        menu.repeatEnabled = true;
        menu.markDirty();
        
        faceCount = (short)numFaces;
        
        for (int i = 0; i < faceCount; i++)
        {
            faceIds[i] = faceIDs[i];
            menu.appendItem(i, engine.getString(46) + " " + (i + 1));
        }
    }
    
    /**
     * Random auto-select menu whose highlight moves every lifetime plus 30%; lifetime 1000 gives
     * timeLimit 1300.
     */
    public final void setTimedChoices(String strText, String strChoices, int lifetime)
    {
        setChoiceMenu(true, strText, strChoices);

        timeLimit = lifetime;
        timeLimit += timeLimit * 30 / 100;
        remaining = timeLimit;
    }
    
    /* Creates a form from a set of '|'-separated choices */
    public final void setChoiceMenu(boolean pAutoSelect, String strText, String strLabels)
    {
        createMenu();
        menu.reset();
        autoSelect = pAutoSelect;
        
        engine.layoutScreenItem(menu, -1, 1, true);
        menu.setTitle(strText);

        int count = strLabels.length();
        int numItems = 1;
        
        for (int i = 0; i < count; i++)
        {
            if (strLabels.charAt(i) == '|')
            {
                numItems++;
            }
        }
        
        if (numItems <= 0)
        {
            throw new RuntimeException("ASSERTION FAILURE: count > 0");
        }
        
        int i, j = 0;

        // Each '|' closes one label, and the label's id is its position; empty labels between bars
        // are kept. For example, "Yes|No|" gives Yes (0) and No (1), and the blank tail after the
        // last bar is dropped.
        for (i = 0; i < count; i++)
        {
            if (strLabels.charAt(i) == '|')
            {
                menu.appendItem(menu.itemCount, strLabels.substring(j, i));
                j = i + 1;
            }
        }

        /* Process the rest of the choices */
        if (strLabels.substring(j).trim().length() > 0)
        {
            menu.appendItem(menu.itemCount, strLabels.substring(j)); 
        }
        
        /* If this is a random choice - then highlight it automatically. */
        if (autoSelect == true)
        {
            // Ids equal positions here, so a random index is also a valid id.
            menu.selectId(GameController.randomInt() % menu.itemCount);
        }
    }
    
    /**
     * Draws nothing once closed. With a countdown, it draws the gauge and the digit centred in
     * bound 17 of the menu frame.
     */
    public final void paintCountdown(Graphics canvas)
    {
        if (closed == true)
        {
            return;
        }
        
        /* Draw selection window */
        menu.paint(canvas);
        
        if (hasTimer == true)
        {
            menu.frame.computeBounds(17, rect);
            
            // Countdown digit from 8 down to 0. With duration 1300 and showTime 650 it is 650 * 9
            // / 1300 = 4, and drawPart gets the same number.
            int timeLeft = showTime * 9 / duration;
            engine.sprites.drawPart(canvas, (short)2, timeLeft, rect[0], rect[1]);

            String strTime = String.valueOf(timeLeft);
            int xOffset = rect[0] + (rect[2] - font.getTextWidth(strTime)) / 2;
            int height = font.getLineHeight();
            int timeOffset = rect[1] + (rect[3] - height) / 2;

            font.drawText(canvas, strTime, xOffset, timeOffset);
        }
    }
    
    /**
     * Order matters here. A running close delay blocks the countdown and the random moves, and an
     * expired countdown confirms through handleKey before any random move in that call.
     */
    public final void updateCountdown(int tickDelta)
    {
        menu.tickTimer(tickDelta);
        
        // closeTimer is 0 until a confirm sets it to 1; it then counts up, and the menu closes at
        // 1200.
        if (closeTimer > 0)
        {
            closeTimer += tickDelta;
            
            if (closeTimer >= 1200)
            {
                closed = true;
                finished = true;
            }
            
            return;
        }

        /* Decrement timer and confirm the choice when it runs out */
        if (hasTimer == true)
        {
            showTime -= tickDelta;
            
            if (showTime <= 0)
            {
                // Running out of time confirms whichever item is highlighted, through
                // handleKeyMenu, which starts the close delay because hasTimer is set.
                handleKey(-6);                
                return;
            }
        }
        
        if (autoSelect == true)
        {
            remaining -= tickDelta;
            
            if (remaining <= 0)
            {
                int chosen;
                
                // The new item must differ from the current one, so with fewer than two items the
                // loop below could never end.
                if (menu.itemCount <= 1)
                {
                    throw new RuntimeException("ASSERTION FAILURE: m_pFormMenu.m_numItems > 1");
                }
                
                do
                {
                    chosen = GameController.randomInt() % menu.itemCount;
                }
                while (chosen == menu.cursor);
                
                menu.selectId(menu.getItemId(chosen));
                // Overshoot carries into the next period: timeLimit 1300 and remaining -20 give
                // 1280.
                remaining = timeLimit + remaining;
            }
        }
    }

    /**
     * Auto-select menus take no navigation keys, so the player can only confirm the random
     * highlight. Regular menus forward every key to the menu before checking for -6.
     */
    public final boolean handleKeyMenu(int keyState)
    {
        // Once closing has begun, keys are no longer consumed.
        if (closed == true || closeTimer >= 1)
        {
            return false;
        }

        if (autoSelect == false)
        {
            menu.handleKey(keyState);
            
            // Face panels also scroll on LEFT and RIGHT.
            if (faceCount > 0)
            {
                switch (keyState)
                {
                    case Canvas.LEFT:
                    {
                        menu.scrollBackward();
                        break;
                    }
                    
                    case Canvas.RIGHT:
                    {
                        menu.scrollForward();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }

        if (keyState == -6)
        {
            if (autoSelect == true || hasTimer == true)
            {
                /* Do not close the menu straightaway, but start the close countdown */
                closeTimer = 1;
                menu.setTimer(1200, 200);
            }
            else
            {
                /* For a regular popup menu - close it straightaway */
                closed = true;
                finished = true;
            }
        }

        return true;
    }
    
    /**
     * Extends the delay by 30% and starts one unit below it, so the first digit is 8: delay 1000
     * gives duration 1300 and showTime 1299. The extended value is narrowed to short, so delays
     * above 25206 wrap.
     */
    public final void setCountdown(short delay)
    {
        duration = delay;
        duration += duration * 30 / 100;
        showTime = duration - 1;
        
        /* First time the timer is enabled the menu items need to be repositioned */
        if (hasTimer == false)
        {
            hasTimer = true;
            engine.layoutScreenItem(menu, -1, 1, false);    
            menu.updateLayout();
        }
    }
    
    /* ==================== START OF ACTION LIST IMPLEMENTATION ====================  */
    
    public final boolean handleKeyPrompt(int keyCode)
    {
        switch (keyCode)
        {
        // Prompt mode has no result of its own; saveState completes its step with 0.
        case -6:
        {
            closed = true;
            finished = true;
            break;
        }

        default:
        {
            menu.handleKey(keyCode);
            break;
        }
        }

        return true;
    }

    /**
     * Uses the engine's shared tempScreen rather than a new menu, so the prompt replaces whatever
     * that screen held. strItems is passed whole to startWithText.
     */
    public final void setPrompt(String strTitle, String strItems)
    {
        mode = WIDGET_PROMPT;
        menu = engine.tempScreen;

        title = strTitle;
        text = strItems;

        engine.populateScreenType(menu, (short)2, false);
        menu.setTitle(title);
        menu.startWithText(text);
    }
    
    /* ==================== START OF MINI-GAME BOARD IMPLEMENTATION ====================  */
    
    private static final int MAX_ITEM_INSTANCES = 20;
    /**
     * Board positions and velocities are fixed point with 8 fractional bits, so 1 pixel is 256.
     */
    private static final int PRECISION_SHIFT = 8;
    
    /**
     * Sine of each whole degree from 0 to 90, scaled so that 90 degrees is 65535 and 30 degrees is
     * 32768. sin folds every other angle onto it.
     */
    public static final int[] SIN_TABLE =
    {
        0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625,
        14742, 15854, 16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550,
        25606, 26655, 27696, 28729, 29752, 30767, 31772, 32768, 33753, 34728,
        35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852,
        44695, 45525, 46340, 47142, 47930, 48702, 49460, 50203, 50931, 51643,
        52339, 53019, 53683, 54331, 54963, 55577, 56175, 56755, 57319, 57864,
        58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328,
        62672, 62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898,
        65047, 65176, 65286, 65376, 65446, 65496, 65526, 65535
    };     
    
    /**
     * toFixed(3) is 768. fromFixed shifts back and rounds toward negative infinity, so
     * fromFixed(-1) is -1.
     */
    public static final int toFixed(int x)
    {
        return x << PRECISION_SHIFT;
    }
    
    public static final int fromFixed(int x)
    {
        return x >> PRECISION_SHIFT;
    }
    
    /**
     * Folds any angle onto 0..90. For example, 210 becomes 30 with the sign flipped (-32768), and
     * 135 reads entry 45.
     */
    public static final int sin(int degrees)
    {
        while (degrees < 0)
        {
            degrees += 360;
        }
        
        while (degrees >= 360)
        {
            degrees -= 360;
        }
        
        boolean neg = false;
        
        if (degrees >= 180)
        {
            degrees -= 180;
            neg = true;
        }
  
        int index = degrees <= 90 ? degrees : 180 - degrees;
        
        if (index < 0 || index >= 91)
        {
            throw new RuntimeException("ASSERTION FAILURE: index >= 0 && index < 91");
        }
        
        return neg == true? -SIN_TABLE[index] : SIN_TABLE[index];
    }
    
    public static final int cos(int degrees)
    {
        return sin(degrees + 90);
    }
    
    /**
     * Keeps 8 fractional bits by shifting x before dividing. y must be nonzero, and x << 8 must
     * fit in an int.
     */
    public static final int fixedDiv(int x, int y)
    {
        return (x << PRECISION_SHIFT) / y;
    }
    
    /**
     * fixedMul(255, 128) is 127, since 32640 >> 8 rounds down.
     */
    public static final int fixedMul(int x, int y)
    {
        return (x * y) >> PRECISION_SHIFT;
    }
    
    /**
     * Scales sin down to 8 fractional bits, giving -256..255. Multiplying by a pixel radius then
     * gives a fixed-point offset: cosPx(0) * 40 is 10200, just under toFixed(40).
     */
    public static final int sinPx(int degrees)
    {
        return sin(degrees) >> PRECISION_SHIFT;
    }
    
    public static final int cosPx(int degrees)
    {
        return cos(degrees) >> PRECISION_SHIFT;
    }
    
    /* Reloads the sprite frames of all live instances */
    public final void updateInstances()
    {
        for (int i = 0; i < instanceCount; i++)
        {
            sprites[instanceState[i * 5 + 4]] =
                resources.getImage(instanceData[instanceState[i * 5 + 4] * 5 + 1], -1);
        }
    }

    /**
     * Draws the full background on a dirty frame and only the play area otherwise. It then draws
     * the guide line, player and items under a board clip, followed by the score, the pool bar
     * and, once isFinished, the end message. The clip is restored before anything outside the
     * board is drawn.
     */
    public final void paintBoard(Graphics canvas)
    {
        int oldX = canvas.getClipX();
        int oldY = canvas.getClipY();
        int oldWidth = canvas.getClipWidth();
        int oldHeight = canvas.getClipHeight();
        
        SpriteFrame sprite;

        int cellX = fromFixed(fixedX);
        int cellY = fromFixed(fixedY);

        SpriteGroup panel = engine.self.getComponent(29);
        
        // Remembered because dirty is cleared before the score and the bar are drawn, and they
        // still need their full redraw.
        boolean forceDraw = dirty;
        
        if (dirty == true)
        {
            panel.setBounds(0, 0, 
                GameController.getScreenWidth(), 
                GameController.getScreenHeight());
            panel.paint(canvas);
            dirty = false;
        }
        else
        {
            /* Only update mini-game area */
            canvas.setColor(10667759);
            canvas.fillRect(boardX, boardY, boardW, boardH);
        }
        
        /* Clip out of mini-game bounds */
        canvas.setClip(boardX, boardY, boardW, boardH);

        /* Draw auxiliary guide line */
        canvas.setColor(16772308);
        
        // The guide line marks the player's track: horizontal through its centre in bounce mode,
        // and vertical at mid-board in slide mode. Orbit mode draws none.
        switch (motion)
        {
        case 1:
        {
            canvas.fillRect(boardX, boardY + cellY + itemHeight / 2 - 1, boardW, 2);
            break;
        }        
        
        case 2:
        {
            canvas.fillRect(boardX + boardW / 2 - 1, boardY, 2, boardH);
            break;
        }
        
        default:
        {
        }
        }
        
        sprite = itemSprite;
        sprite.drawWithOffset(canvas, boardX + cellX, boardY + cellY);
        
        for (int i = 0; i < instanceCount; i++)
        {
            sprite = sprites[instanceState[i * 5 + 4]];

            cellX = fromFixed(instanceState[i * 5 + 0]);
            cellY = fromFixed(instanceState[i * 5 + 1]);

            sprite.drawWithOffset(canvas, cellX + boardX, boardY + cellY);
        }
        canvas.setClip(oldX, oldY, oldWidth, oldHeight);

        /* Paint score */
        panel.computeBounds(13, rect);
        int yOff = rect[1] + (rect[3] - font.getLineHeight()) / 2;
        canvas.setColor(6399732);
        
        // Partial frames clear only the digits and keep the label drawn on the full frame.
        if (forceDraw == false)
        {
            canvas.fillRect(rect[0] + labelWidth, rect[1], rect[2] - labelWidth, rect[3]);
        }
        else
        {
            canvas.fillRect(rect[0], rect[1], rect[2], rect[3]);
            String label = engine.getString(60) + " ";
            labelWidth = font.getTextWidth(label);
            font.drawText(canvas, label, rect[0], yOff);
        }
        
        int xPos = rect[0] + labelWidth + font.letterSpacing;
        
        canvas.setColor(6399732);
        canvas.fillRect(xPos, rect[1], rect[2] - xPos, rect[3]);
        // Only two digits are drawn, so the display assumes scores from 0 to 99. 47 draws '4' and
        // '7', and 7 draws just '7'.
        int divisor = score / 10;

        if (divisor > 0)
        {
            int charW = font.drawChar(canvas, (char)(48 + divisor), xPos, yOff);
            
            xPos += charW + font.letterSpacing;
        }
        
        font.drawChar(canvas, (char)(48 + score % 10), xPos, yOff);
        
        /* Paint remaining item pool bar */
        panel.computeBounds(14, rect);
        // The bar shrinks with the pool: width 100 with 15 of 60 items left gives 25. poolTotal is
        // a divisor and must be positive.
        int fillX = Math.max(rect[2] * poolCount / poolTotal, 0);
        SpriteGroup bar = engine.self.getComponent(28);
        
        // The bar background is cleared only on partial frames.
        if (forceDraw == false)
        {
            canvas.setColor(16777215);
            canvas.fillRect(rect[0], rect[1], rect[2], rect[3]);
        }
        
        bar.paintAt(canvas, rect[0], rect[1], fillX, rect[3]);
        
        /* Paint completed game notification panel */
        if (isFinished() == true)
        {
            String message = engine.getString(53);
            panel = engine.self.getComponent(27);
            
            panel.computeBounds(19, rect);
            // Panel height is the panel's border (its height minus the inner bound's height) plus
            // the message height. Its width is the board width less 16, and it is centred on
            // screen.
            yOff = panel.height - rect[3];
            
            int width = boardW - 16;
            int strH = font.measureHeight(message, width - (panel.width - rect[2]));
            
            yOff += strH;
            
            int panelX = (GameController.getScreenWidth() - width) / 2;
            int panelY = (GameController.getScreenHeight() - yOff) / 2;
            
            panel.setBounds(panelX, panelY, width, yOff);
            panel.computeBounds(19, rect);
            panel.paint(canvas);
            
            font.drawText(canvas, message, rect[0], (GameController.getScreenHeight() - strH) / 2, 
                rect[2], (short)3);
        }
    }

    /**
     * Advances the board in order: finish timeout, spawning, orbit angle, then 10-unit simulation
     * steps for the player and items, and finally the score clamp. Spawning and the orbit move
     * once per call, while the other movement runs once per step.
     */
    public final void updateMotion(int tickDelta)
    {
        tickAccum += tickDelta;
        spawnAccum += tickDelta;
        
        /* Pause game when it gets to completed state */
        if (isFinished() == true)
        {
            closeTimer += tickDelta;
            
            /* Close mini-game after the timeout expired */
            if (closeTimer > 1000)
            {
                closed = true;
                finished = true;
                
                // Sprite references are dropped when the board closes. instanceData and
                // instanceState stay allocated for the next board.
                for (int i = 0; i < MAX_ITEM_INSTANCES; i++)
                {
                    sprites[i] = null;
                }
            }
        }
        else
        {        
            if (spawnAccum >= spawnInterval)
            {
                spawnInstance();
                // Resetting to 0 drops any overshoot, so spawns are at least spawnInterval apart.
                spawnAccum = 0;
            }
        
            if (motion == 3)
            {
                /* Spin the item around on rotator */
                angle += velocity;
                
                if (angle < 0)
                {
                    angle += orbitSteps;
                }
                else if (angle >= orbitSteps)
                {
                    angle -= orbitSteps;
                }
                
                // Example: 24 steps with angle 18 give 270 degrees, where cosPx is 0 and sinPx is
                // -256, which places the item centred at the top of the orbit.
                int degrees = angle * 360 / orbitSteps;
                
                fixedX = toFixed(boardW / 2) + cosPx(degrees) * orbitRadiusX -
                    toFixed(itemWidth / 2);
                fixedY = toFixed(boardH / 2) + sinPx(degrees) * orbitRadiusY -
                    toFixed(itemHeight / 2);
            }

            /* Run the simulation in 10 ms steps */
            while (tickAccum > 10)
            {
                // The loop runs while more than 10 units remain, so up to 10 units carry into the
                // next call.
                switch (motion)
                {
                /* Player item moves horizontally */
                case 1:
                {
                    // Each step moves the player boardW * 128 / 100 fixed units, which is boardW /
                    // 200 pixels; on a 200-pixel board that is 1 pixel.
                    fixedX += velocity * 128 * boardW / 100;
                    int posX = fromFixed(fixedX);
                    
                    // At either edge the direction flips and the item is put back 1 pixel inside,
                    // so the next step moves it away from the edge.
                    if (posX + itemWidth >= boardW)
                    {
                        velocity = -velocity;
                        fixedX = toFixed(boardW - itemWidth - 1);
                    }
                    else if (posX <= 0)
                    {
                        velocity = -velocity;
                        fixedX = toFixed(1);
                    }
                    
                    break;
                }
                    
                /* Player item moves vertically */
                case 2:
                {
                    fixedY += velocity * 128 * boardH / 100;
                    int posY = fromFixed(fixedY);
                    
                    if (posY + itemHeight >= boardH)
                    {
                        velocity = -velocity;
                        fixedY = toFixed(boardH - itemHeight - 1);
                    }
                    else if (posY <= 0)
                    {
                        velocity = -velocity;
                        fixedY = toFixed(1);
                    }
                    
                    break;
                }
                    
                default:
                {
                    break;
                }
                }
                
                int playerX = fromFixed(fixedX);
                int playerY = fromFixed(fixedY);

                for (int i = 0; i < instanceCount; i++)
                {
                    boolean remove = false;
                    boolean collide = false;
                    
                    int defBase = instanceState[i * 5 + 4] * 5;
                    
                    int spriteX = fromFixed(instanceState[i * 5 + 0]);
                    int spriteY = fromFixed(instanceState[i * 5 + 1]);
                    
                    int spriteW = instanceData[defBase + 3];
                    int spriteH = instanceData[defBase + 4];
                    
                    /* Item left the board */
                    if (spriteX + spriteW < 0 || spriteX > boardW ||
                        spriteY + spriteH < 0 || spriteY > boardH)
                    {
                        // An item leaving the board is removed without scoring.
                        remove = true;
                        collide = false;
                    }
                    
                    /* Bounce off the side edges */
                    if (motion == 1)
                    {
                        // In bounce mode, falling items bounce off the side walls like the player.
                        if (spriteX + spriteW >= boardW)
                        {
                            instanceState[i * 5 + 2] = -instanceState[i * 5 + 2];
                            instanceState[i * 5 + 0] = toFixed(boardW - spriteW - 1);
                        }
                        else if (spriteX <= 0)
                        {
                            instanceState[i * 5 + 2] = -instanceState[i * 5 + 2];
                            instanceState[i * 5 + 0] = toFixed(1);
                        }
                    }
                    
                    /* Check for collision against player marker, with a 2 pixel margin */
                    if (GameController.rectsOverlap(playerX, playerY, itemWidth, itemHeight, 
                        spriteX + 2, spriteY + 2, spriteW - 4, spriteH - 4) == true)
                    {
                        // The item's box is shrunk by 2 pixels on each side before the overlap
                        // test.
                        remove = true;
                        collide = true;
                    }
                    
                    /* Update sprite positions */
                    instanceState[i * 5 + 0] += instanceState[i * 5 + 2] * speed / 256;
                    // Velocities are scaled by speed once more here. An item with y velocity 127
                    // and speed 256 moves 127 units per step, about half a pixel.
                    instanceState[i * 5 + 1] += instanceState[i * 5 + 3] * speed / 256;
                    
                    /* Need to remove this object */
                    if (remove == true)
                    {
                        removeInstance(i, collide);
                        // Removal shifts the later entries down, so the same index is examined
                        // again.
                        i -= 1;
                    }
                }
                
                tickAccum -= 10;
            }
        }
        
        /* Clip the resulting score */
        if (score < 0)
        {
            // Negative item scores can lower the score, but it never goes below 0 or above
            // maxScore.
            score = 0;
        }
        else if (score > maxScore)
        {
            score = maxScore;
        }
    }
    
    /**
     * -6 reverses the player: it slides the other way in modes 1 and 2 and spins the other way in
     * orbit mode. Other keys are not consumed.
     */
    public final boolean handleKeyToggle(int keyCode)
    {
        if (keyCode == -6)
        {
            velocity = -velocity;
            return true;
        }
        
        return false;
    }
    
    /**
     * Sets a random starting direction, a zero score and a full redraw. Items and the pool are
     * left as they are.
     */
    public final void resetAll()
    {
        tickAccum = 0;
        velocity = 1;

        if (GameController.randomInt() % 2 == 1)
        {
            velocity = -1;
        }

        score = 0;
        dirty = true;
    }
    
    /**
     * Orbit mode: the player circles the board centre in 24 positions, starting at the top (angle
     * 18), while items fly out from the centre. The radii keep the item inside the board: boardW
     * 200 with item width 20 gives orbitRadiusX 90.
     */
    public final void setOrbit(int pMaxScore, int pSpawnInterval, int pSpeed, int pSpread, ScriptVm pScript, short defsSlot, int itemResource)
    {
        orbitSteps = 24;
        motion = 3;
        
        loadItems(pMaxScore, pSpawnInterval, pSpeed, pScript, defsSlot, itemResource);
        
        spread = pSpread;
        
        angle = orbitSteps * 3 / 4;
        
        orbitRadiusX = (boardW - itemWidth) / 2;
        orbitRadiusY = (boardH - itemHeight) / 2;
    }
    
    /**
     * Bounce mode: the player moves sideways 4 pixels above the bottom while items fall from the
     * top. chance percent of them take the range angle.
     */
    public final void setBounce(int pMaxScore, int pSpawnInterval, int pSpeed, ScriptVm pScript, short defsSlot, int itemResource, int chance, int range)
    {
        motion = 1;
        
        loadItems(pMaxScore, pSpawnInterval, pSpeed, pScript, defsSlot, itemResource);
        
        fixedX = toFixed((boardW - itemWidth) / 2);
        fixedY = toFixed(boardH - itemHeight - 4);
        
        bonusRange = range;
        bonusChance = chance;
        
        /* Without a chance there is no angled path */
        if (bonusChance == 0)
        {
            bonusRange = 0;
        }
    }
    
    /**
     * Slide mode: the player starts centred at the bottom and moves vertically, while items cross
     * the board sideways. chance percent of them enter from the left.
     */
    public final void setSlide(int pMaxScore, int pSpawnInterval, int pSpeed, ScriptVm pScript, short defsSlot, int itemResource, int chance)
    {
        motion = 2;
        
        loadItems(pMaxScore, pSpawnInterval, pSpeed, pScript, defsSlot, itemResource);
        
        slideChance = chance;

        fixedX = toFixed((boardW - itemWidth) / 2);
        fixedY = toFixed(boardH - itemHeight);
    }
    
    /**
     * The game ends once every item has spawned and left the board, or once the score reaches
     * maxScore.
     */
    public final boolean isFinished()
    {
        return (instanceCount == 0 && poolCount == 0) || score >= maxScore;
    }
    
    /**
     * Common setup for the three board modes. It must run before their own positioning, because it
     * sets the board and item sizes. The word at defsSlot is the definition count, followed by
     * three words per definition; for example, defsSlot 10 puts definition 1 at words 14, 15 and
     * 16.
     */
    public final void loadItems(int pMaxScore, int pSpawnInterval, int pSpeed, ScriptVm pScript,
        short defsSlot, int itemResource)
    {
        mode = WIDGET_BOARD;
        this.maxScore = pMaxScore;
        this.spawnInterval = pSpawnInterval;
        this.speed = pSpeed;
        
        itemSpriteId = MapScreen.remapItem((short)itemResource);
        
        /* Initialize player's sprite */
        SpriteFrame frame = resources.getImage(itemSpriteId, -1);
        itemWidth = frame.getWidth();
        itemHeight = frame.getHeight();
        itemSprite = frame;
        
        this.poolCount = 0;
        this.defCount = pScript.readWord(defsSlot);
        
        // The arrays hold 20 definitions, so defCount must not exceed 20.
        ensureArrays();

        /* Each definition takes three slots: score, sprite resource and count */
        for (int i = 0; i < defCount; i++)
        {
            int index = defsSlot + 1 + i * 3;
            int dataIdx = i * 5;
            
            instanceData[dataIdx + 0] = pScript.readWord(index);
            instanceData[dataIdx + 1] = MapScreen.remapItem(pScript.readWord(index + 1));
            instanceData[dataIdx + 2] = pScript.readWord(index + 2);
            poolCount += pScript.readWord(index + 2);
            
            /* Get the sprite of this item */
            SpriteFrame pFrame = resources.getImage(instanceData[dataIdx + 1], -1);
            
            instanceData[dataIdx + 3] = pFrame.getWidth();
            instanceData[dataIdx + 4] = pFrame.getHeight();
            
            sprites[i] = pFrame;
        }
        
        poolTotal = poolCount;
        
        SpriteGroup board = engine.self.getComponent(29);
        board.setBounds(0, 0, GameController.screenWidth, GameController.screenHeight);
        board.computeBounds(24, rect);
        
        boardX = rect[0];
        boardY = rect[1];
        boardW = rect[2];
        boardH = rect[3];
    }
    
    /**
     * Adds the definition's score only for a caught item. The copy moves every later slot down by
     * five ints, including unused ones; only the first instanceCount entries are read.
     */
    private void removeInstance(int index, boolean collide)
    {
        if (index >= instanceCount)
        {
            throw new RuntimeException("ASSERTION FAILURE: index < m_numInstances");
        }

        if (collide == true)
        {
            /* Increase the score when the item is caught */
            score += instanceData[instanceState[index * 5 + 4] * 5 + 0];
        }

        /* Remove from existing list, preserving the order of entries */
        System.arraycopy(instanceState, (index + 1) * 5, instanceState, index * 5,
            (MAX_ITEM_INSTANCES - (index + 1)) * 5);
        
        instanceCount -= 1;
    }
    
    /* Picks a random item definition weighted by remaining count and launches it */    
    private void spawnInstance()
    {
        // At most 19 items are live at once.
        if (instanceCount >= MAX_ITEM_INSTANCES - 1)
        {
            throw new RuntimeException(
                    "ASSERTION FAILURE: m_numInstances < MAX_ITEM_INSTANCES - 1");
        }

        if (poolCount <= 0)
        {
            return;
        }
        
        int defIndex = -1;
        // Weighted pick. With counts 3, 5 and 2 (pool 10) and value 6, definition 0 is passed at
        // total 3 and the pick stops at definition 1 at total 8.
        int value = GameController.randomInt() % poolCount;
        int total = 0;

        for (int i = 0; i < defCount; i++)
        {
            int dataIdx = i * 5;
            total += instanceData[dataIdx + 2];

            if (value >= total)
            {
                continue;
            }
            else
            {
                defIndex = i;
                /* Decrease counter for available items of this definition */
                instanceData[dataIdx + 2] -= 1;
                break;
            }
        }

        if (defIndex < 0)
        {
            throw new RuntimeException("ASSERTION FAILURE: defIndex >= 0");
        }
        
        int base = instanceCount * 5;
        int defBase = defIndex * 5;
        
        int itemW = instanceData[defBase + 3];
        int itemH = instanceData[defBase + 4];

        instanceState[base + 4] = defIndex;
        poolCount -= 1;
        
        switch (motion)
        {
        case 1:
        {
            /* Set initial sprite position */
            instanceState[base + 0] = toFixed(GameController.randomInt() % (boardW -
                instanceData[defBase + 3]));
            /* Make the sprite fall down from top of screen */
            instanceState[base + 1] = toFixed(-instanceData[defBase + 4] + 1);

            // Uses the bonus tilt with bonusChance percent probability; bonusRange 0 always gives
            // a straight fall.
            int tiltAngle = bonusRange;

            if (GameController.randomInt() % 100 >= bonusChance)
            {
                /* Fall straight down */
                tiltAngle = 0;
            }

            int sideSpeed = sinPx(tiltAngle);
            int fallSpeed = cosPx(tiltAngle);

            // sideSpeed is a divisor in the modulo below, so a straight fall still divides by a
            // nonzero value.
            if (sideSpeed == 0)
            {
                sideSpeed = 1;
            }

            /* Compute new velocity vector */
            instanceState[base + 2] = fixedMul(GameController.randomInt() %
                (sideSpeed * 2) - sideSpeed, 128) * speed / 256;
            // For a straight fall, cosPx(0) is 255 and fixedMul with 128 gives 127, so speed 256
            // leaves 127.
            instanceState[base + 3] = fixedMul(fallSpeed, 128) * speed / 256;

            break;
        }

        case 2:
        {
            // Sliding items move at half of speed in fixed units. They enter with 1 pixel showing,
            // either just past the left edge or at the right edge.
            instanceState[base + 2] = 128 * speed / 256;

            /* Determine where will the item come from */
            if (GameController.randomInt() % 100 < slideChance)
            {
                instanceState[base + 0] = toFixed(-instanceData[defBase + 3] + 1);
            }
            else
            {
                instanceState[base + 2] *= -1;
                instanceState[base + 0] = toFixed(boardW - 1);
            }
            
            instanceState[base + 1] =
                toFixed(GameController.randomInt() % (boardH - instanceData[defBase + 4]));
            instanceState[base + 3] = 0;

            break;
        }

        case 3:
        {
            // travelSpeed varies by spread around speed and is halved. spread must be positive for
            // the modulo, and travelSpeed must not come out as 0, since it is a divisor.
            int randomAngle = GameController.randomInt() % orbitSteps;
            int travelSpeed =
                128 * (speed + GameController.randomInt() % (2 * spread) - spread) / 256;

            int degrees = randomAngle * 360 / orbitSteps;
            int px =
                toFixed(boardW / 2) + cosPx(degrees) * orbitRadiusX - toFixed(itemW / 2);
            int py =
                toFixed(boardH / 2) + sinPx(degrees) * orbitRadiusY - toFixed(itemH / 2);

            /* Items start from the centre and fly towards a point on the orbit */
            instanceState[base + 0] = toFixed((boardW - itemW) / 2);
            instanceState[base + 1] = toFixed((boardH - itemH) / 2);
            // Together the two fixedDiv calls give velocity = displacement * travelSpeed / 25600.
            // For 90 pixels (23040) at travelSpeed 64 that is 57 per step, before updateMotion's
            // speed scaling.
            instanceState[base + 2] =
                fixedDiv(px - instanceState[base + 0],
                    fixedDiv(toFixed(100), travelSpeed));
            instanceState[base + 3] =
                fixedDiv(py - instanceState[base + 1],
                    fixedDiv(toFixed(100), travelSpeed));

            break;
        }

        default:
        {
            break;
        }
        }
        
        instanceCount += 1;
    }
    
    /**
     * Allocates the three arrays once and keeps them for later boards; loadItems overwrites the
     * definitions.
     */
    private void ensureArrays()
    {
        if (instanceData == null)
        {
            instanceData = new int[MAX_ITEM_INSTANCES * 5];
        }

        if (sprites == null)
        {
            sprites = new SpriteFrame[MAX_ITEM_INSTANCES];
        }

        if (instanceState == null)
        {
            instanceState = new int[MAX_ITEM_INSTANCES * 5];
        }
    }

    /* ==================== START OF TEXT INPUT IMPLEMENTATION ====================  */
    
    public final void startTextEntry(int cellSize)
    {
        // initTextEntry must follow before painting or key handling, since it builds widget, the
        // grid shape and resultMenu.
        mode = WIDGET_TEXT_ENTRY;
        widgetBounds = new short[4];
        
        cellWidth = (byte)cellSize;
        inputMode = 2;
    }

    /**
     * Needs startTextEntry first for widgetBounds and cellWidth. The default name becomes the
     * starting text and sets charCount.
     */
    public final void initTextEntry(String strTitle, String strDefaultName)
    {
        if (engine == null)
        {
            throw new RuntimeException("ASSERTION FAILURE: m_pEngine != null");
        }
        
        if (strTitle == null)
        {
            throw new RuntimeException("ASSERTION FAILURE: strTitle != null");
        }
        
        if (strDefaultName == null)
        {
            throw new RuntimeException("ASSERTION FAILURE: strDefaultName != null");
        }

        title = strTitle;
        text = strDefaultName;
        charCount = text.length();
        widget = engine.self.getComponent(21);
        
        if (widget == null)
        {
            throw new RuntimeException("ASSERTION FAILURE: m_pWidget != null");
        }
        
        widget.setBounds(0, 0, GameController.getScreenWidth(), GameController.getScreenHeight());
        widget.computeBounds(29, widgetBounds);
        
        /* Number of characters per row is width / cell_size */
        int fitsPerRow = widgetBounds[2] / cellWidth;
        int rows;
        
        // Picks the smallest row count from 2 to 4 whose letters per row (26 / rows rounded up:
        // 13, 9, 7) fit the grid width. For example, width 100 with cell 12 fits 8, so 2 and 3
        // rows fail and 4 rows give perRow 7.
        for (rows = 2; rows <= 5; rows++)
        {
            int total = 26 / rows;
            
            if (total * rows < 26)
            {
                total += 1;
            }
            
            if (fitsPerRow >= total)
            {
                perRow = total;
                break;
            }
        }
        
        // Rejects widths that fit fewer than 7 cells, whether the loop stopped at 5 rows or ran
        // past them.
        if (rows >= 5)
        {
            throw new RuntimeException("ASSERTION FAILURE: numRows < 5");
        }
        
        rowCount = rows;
        // These let navigation handle a short last row: with perRow 7, row 3 starts at 21 and
        // holds 5 letters.
        lastRowStart = (rowCount - 1) * perRow;
        lastRowCols = 26 - lastRowStart;
        // The empty-name confirmation is built now and painted only in inputMode 3.
        resultMenu = new ChoiceList();
        
        engine.populateScreenType(resultMenu, (short)2, true);
        resultMenu.setTitle(engine.getString(63));
        resultMenu.setCaption(engine.getString(64));
    }

    /**
     * Draws the title and frame only on dirty frames, and the input text, grid and buttons on
     * every frame while open. The confirmation is painted on top whenever inputMode is 3, even
     * after closing.
     */
    public final void paintTextEntry(Graphics canvas)
    {
        if (closed == false)
        {
            if (dirty == true)
            {
                widget.setBounds(0, 0, GameController.getScreenWidth(), GameController.getScreenHeight());
                widget.paint(canvas);

                /* Draw title */
                widget.computeBounds(12, rect);
                int height = font.measureHeight(title, rect[2]);
                int yPos = rect[1] + (rect[3] - height) / 2;
                font.drawText(canvas, title, rect[0], yPos,
                    rect[2], (short)3);
            }

            /* Draw input area */
            widget.computeBounds(19, rect);

            if (text != null)
            {
                font.drawText(canvas, text, rect[0], rect[1],
                    rect[2], (short)3);
            }
            
            /* Center the letter grid horizontally */
            int charIdx = 0;
            int xPos = 0;
            int width = 0;
            int yPos = widgetBounds[1];

            // Grid width is that of the widest full row: perRow - 1 cells plus the width of the
            // row's last letter, for example 'g' for row 0 with perRow 7. The last row is skipped
            // because it may be shorter.
            for (int i = 0; i < rowCount - 1; i++)
            {
                width = Math.max(cellWidth * (perRow - 1) +
                    font.charWidth((char)('a' + (i + 1) * perRow - 1)), width);
            }

            xPos = widgetBounds[0] + (widgetBounds[2] - width) / 2;

            /* Lay out characters */
            for (int i = 0; i < rowCount; i++)
            {
                int location = xPos;

                for (int j = 0; j < perRow; j++)
                {
                    if (charIdx >= 26)
                    {
                        break;
                    }

                    char current = (char)('a' + charIdx);
                    width = font.charWidth(current);
                    int offset = (cellWidth - width) / 2;

                    /* Highlight the character under the cursor */
                    if (inputMode == 0 && charIdx == cursor)
                    {
                        // The highlight extends 1 pixel beyond the letter on every side.
                        canvas.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
                        canvas.setColor(16777045);
                        canvas.fillRect(location - 1 + offset, yPos - 1, width + 2, font.getLineHeight() + 2);
                    }

                    font.drawChar(canvas, current, location + offset, yPos);
                    charIdx += 1;
                    location += cellWidth;
                }

                yPos += font.getLineHeight() + font.getLineGap();
            }

            /* Draw Yes / No buttons */
            canvas.setClip(0, 0, 4096, 4096);

            /* Compute dimensions of the first button */
            widget.computeBounds(31, rect);
            String strText = engine.getString(61);

            /* Draw focus rectangle */
            if (inputMode == 1)
            {
                int len = font.getTextWidth(strText);

                canvas.setColor(16734296);
                canvas.fillRect(rect[0] + (rect[2] - (len + 4)) / 2,
                    rect[1] - 2, len + 4, font.getLineHeight() + 4);
            }

            font.drawText(canvas, strText, rect[0],
                rect[1], rect[2], (short)3);

            /* Draw the second button */
            widget.computeBounds(30, rect);
            strText = engine.getString(62);

            /* Draw focus rectangle */
            if (inputMode == 2)
            {
                int len = font.getTextWidth(strText);

                canvas.setColor(11075328);
                canvas.fillRect(rect[0] + (rect[2] - (len + 4)) / 2,
                    rect[1] - 2, len + 4, font.getLineHeight() + 4);
            }
            
            font.drawText(canvas, strText, rect[0],
                rect[1], rect[2], (short)3);
        }

        if (inputMode == 3)
        {
            resultMenu.paint(canvas);
        }
    }

    /**
     * UP, LEFT, RIGHT and DOWN move the focus. -6 acts on the focus, and -7 deletes a
     * letter or leaves through exitGame when the name is empty.
     */
    public final boolean handleKeyText(int keyState)
    {
        if (closed == true)
        {
            return false;
        }
        
        /* Confirmation for an empty name */
        if (inputMode == 3)
        {
            // Only -7 and -6 are handled in the confirmation. Other keys fall through with
            // inputMode still 3, and none of the cases below act on that.
            switch (keyState)
            {
            case -7:
            {
                resources.exitGame();
                return true;
            }

            case -6:
            {
                inputMode = 2;
                dirty = true;
                return true;
            }

            default:
            {
                break;
            }
            }
        }
        
        switch (keyState)
        {
        case -7:
        {
            // Deletes the last letter. trimText then cuts text to the new charCount.
            if (charCount > 0)
            {
                charCount -= 1;
                trimText();
            }
            else
            {
                resources.exitGame();
            }

            return true;
        }

        case -6:
        {
            switch (inputMode)
            {
            /* Add character to the end of the string */
            case 0:
            {
                // The first letter is capitalised: cursor 2 adds 'C' to an empty name and 'c'
                // otherwise.
                if (charCount == 0)
                {
                    text += (char)('A' + cursor);
                }
                else
                {
                    text += (char)('a' + cursor);
                }

                // At 9 letters focus moves to the accept button, and UP from the buttons is
                // refused while the name is full, so typing stops there.
                charCount += 1;
                /* Force text to trim down to charCount */
                trimText();
                
                /* Name is full - move focus to the second button */
                if (charCount >= 9)
                {
                    inputMode = 2;
                }
                
                break;
            }
            
            case 1:
            {
                if (charCount > 0)
                {
                    charCount -= 1;
                    trimText();
                }
                break;
            }
            
            case 2:
            {
                /* Empty name - ask for confirmation */
                if (charCount == 0)
                {
                    inputMode = 3;
                    break;
                }

                /* This is the end of text input */
                finished = true;
                closed = true;
                break;
            }
            
            default:
            {
            }
            }
            
            break;
        }
        
        case Canvas.UP:
        {
            // A row up is cursor - perRow. On the top row the result is negative and the move is
            // ignored.
            int idx = cursor - perRow;
            
            switch (inputMode)
            {
            case 0:
            {
                if (idx >= 0)
                {
                    cursor = idx;
                }
                
                break;
            }
            
            /* Switch from the buttons to the last row */
            case 1:
            case 2:
            {
                if (charCount >= 9)
                {
                    break;
                }

                // Returning from a button keeps the old cursor unless it lies on the half opposite
                // that button. In that case the accept button puts it three quarters along the
                // last row and the delete button a quarter along; with lastRowStart 21 and
                // lastRowCols 5 those are 24 and 22.
                if (idx % perRow < perRow / 2)
                {
                    if (inputMode == 2)
                    {
                        cursor = lastRowStart + 3 * lastRowCols / 4;
                    }
                }
                else
                {
                    if (inputMode == 1)
                    {
                        cursor = lastRowStart + lastRowCols / 4;
                    }
                }
                
                inputMode = 0;
                break;
            }
            
            default:
            {
            }
            }

            break;
        }
        
        case Canvas.LEFT:
        {
            switch (inputMode)
            {
            case 0:
            {
                moveCursor(-1);
                break;
            }

            case 2:
            {
                inputMode = 1;
                break;
            }
            
            default:
            {
                break;
            }
            }

            break;
        }
        
        case Canvas.RIGHT:
        {
            switch (inputMode)
            {
            case 0:
            {
                moveCursor(1);
                break;
            }
            
            case 1:
            {
                inputMode = 2;
                break;
            }
            
            default:
            {
                break;
            }
            }
            
            break;
        }
        
        case Canvas.DOWN:
        {
            switch (inputMode)
            {
            case 0:
            {
                // Example with perRow 7 and 4 rows: cursor 15 moves to 22. Cursor 20 gives 27,
                // still in row 3, so it lands on 25 ('z'). Cursor 22 gives 29, in row 4 and column
                // 1, so focus goes to the delete button.
                int idx = cursor + perRow;
                
                /* Moving below the character set */
                if (idx >= 26)
                {
                    /* Below the last row - go to one of the buttons */
                    if (idx / perRow > rowCount - 1)
                    {
                        if (idx % perRow < perRow / 2)
                        {
                            inputMode = 1;
                        }
                        else
                        {
                            inputMode = 2;
                        }
                    }
                    else
                    {
                        cursor = 25;
                    }
                    
                    break;
                }
                
                cursor = idx;
                break;
            }
            
            default:
            {
                break;
            }
            }
            
            break;
        }
        
        default:
        {
        }
        }
        
        return true;
    }
    
    private void trimText()
    {
        /* Erase the characters past charCount */
        if (text.length() > charCount)
        {
            text = text.substring(0, charCount);
        }
    }
    
    /* Move cursor within its row, wrapping around */    
    private void moveCursor(int nStep)
    {
        // Example with perRow 7: moving right from 25 gives 21 + 5 = 26, past 'z', so it wraps to
        // 21. Moving left from 21 gives 27, so it lands on 25.
        int current = cursor;
        /* Count row start */
        current = (current / perRow) * perRow;
        /* Keep cursor in range [0; perRow - 1] */
        current += (cursor + nStep + perRow) % perRow;
        
        /* Past the last character */
        if (current >= 26)
        {
            if (nStep > 0)
            {
                current = lastRowStart;
            }
            else
            {
                current = 25;
            }
        }
        
        /* Store the cursor */
        cursor = current;
    }
    
    /* ==================== START OF TRANSITION MODULE IMPLEMENTATION ====================  */
    
    public static final int[] TRANSITION_FLOOR_GRADIENT_COLORS =
    {
        0x3B88DE,
        0x2261A8,
        0x172662,
        0x000000,
        0x172662,
        0x2261A8,
        0x3B88DE
    };    
    
    /**
     * In phases 0 and 2 it fills the screen with the colour at index showTime (6 down to 1), or
     * index 6 once showTime reaches 0, and draws progress 7 - showTime out of 7. In phase 1 it
     * draws the content chosen by motion.
     */
    public final void paintPhase(Graphics canvas)
    {
        switch (phase)
        {
        case 0:
        case 2:
        {
            int color = TRANSITION_FLOOR_GRADIENT_COLORS[6];
            
            /* Draw screen with specified color from array */
            if (showTime > 0)
            {
                if (showTime > TRANSITION_FLOOR_GRADIENT_COLORS.length - 1)
                {
                    throw new RuntimeException("ASSERTION FAILURE: m_timeToShow <= ARR_TRANSITION_COLORS.length - 1");
                }

                if (showTime < 0)
                {
                    throw new RuntimeException("ASSERTION FAILURE: m_timeToShow >= 0");
                }

                color = TRANSITION_FLOOR_GRADIENT_COLORS[showTime];
            }
            
            /* Draw solid color */
            canvas.setColor(color);
            canvas.fillRect(0, 0, GameController.getScreenWidth(), GameController.getScreenHeight());
            
            GameController.current.drawProgress(canvas,
                GameController.screenHeight / 2, 7 - showTime, 7);

            break;
        }
        
        case 1:
        {
            if (motion == 2)
            {
                /* Draw backdrop */
                paintBackdrop(canvas);
            }
            else
            {
                /* Draw title and text description */
                paintTitle(canvas);
            }

            break;
        }
        
        default:
        {
        }
        }
    }
    
    /**
     * Each fade step lasts 71 units, so six steps take about 426. Phase 1 has no timer and waits
     * for -6.
     */
    public final void updatePhase(int tickDelta)
    {
        switch (phase)
        {
        case 0:
        {
            if (showTime > 0)
            {
                flashTime -= tickDelta;
                
                if (flashTime <= 0)
                {
                    showTime -= 1;
                    flashTime = 71;
                }
            }
            else
            {
                /* Fade-in done, show the content */
                phase = 1;
            }
            
            break;
        }
        
        case 2:
        {
            if (showTime > 0)
            {
                flashTime -= tickDelta;
                
                if (flashTime <= 0)
                {
                    showTime -= 1;
                    flashTime = 71;
                }
            }
            else
            {
                // Ending the transition sets resources.busy, and start skips the fade-in whenever
                // busy is set.
                closed = true;
                finished = true;
                resources.busy = true;
            }

            break;
        }
        
        default:
        {
        }
        }
    }
    
    /**
     * -6 skips the fade-in (the next advance enters phase 1), starts the fade-out from the
     * content, or closes during the fade-out. Every key is reported as consumed.
     */
    public final boolean handleKeyPhase(int keyState)
    {
        switch (keyState)
        {
        case -6:
        {
            switch (phase)
            {
            case 0:
            {
                /* Skip the fade-in */
                showTime = 0;
                
                break;
            }
            
            case 1:
            {
                /* Begin fade-out phase */
                flashTime = 71;
                showTime = 6;
                
                phase = 2;
                
                break;
            }
            
            case 2:
            {
                closed = true;
                finished = true;
                resources.busy = true;
                
                break;
            }
            
            default:
            {
            }
            }
            
            break;
        }
        
        default:
        {
        }
        }
        
        return true;
    }
    
    /**
     * Centres the title vertically in bound 15 and the text in bound 33 of component 4.
     */
    private void paintTitle(Graphics canvas)
    {
        SpriteGroup charPanel = engine.self.getComponent(4);
        
        /* Draw title */
        charPanel.paint(canvas);
        charPanel.computeBounds(15, rect);
        int height = font.measureHeight(title, rect[2]);
        int offset = rect[1] + (rect[3] - height) / 2;
        font.drawText(canvas, title, rect[0], offset,
            rect[2], (short)3);
        
        /* Draw text */
        charPanel.computeBounds(33, rect);
        height = font.measureHeight(text, rect[2]);
        offset = rect[1] + (rect[3] - height) / 2;
        font.drawText(canvas, text, rect[0], offset,
            rect[2], (short)3);
    }
    
    /**
     * Uses charId and backdropId as paintEntity does, but always with the flipped layout. The
     * title is bottom-aligned in bound 31.
     */
    private void paintBackdrop(Graphics canvas)
    {
        SpriteGroup panel = engine.self.getComponent(19);
        
        if (charId == 0)
        {
            throw new RuntimeException("ASSERTION FAILURE: m_backgroundID != 0");
        }
        
        /* Draw location background */
        panel.computeBounds(19, rect);
        resources.drawFrame(canvas, charId, backdropId, rect[0],
            rect[1], rect[2], rect[3], true);
        panel.paint(canvas);
        
        panel.computeBounds(31, rect);
        
        /* Draw title of the location */
        int yOff = font.measureHeight(title, rect[2]);
        yOff = rect[1] + rect[3] - yOff;
        font.drawText(canvas, title, rect[0], yOff, rect[2], (short)3);
    }
    
    /**
     * Every transition setup ends here. phase is static, so starting a transition resets the phase
     * shared by all instances.
     */
    private void start()
    {
        mode = WIDGET_TRANSITION;
        
        /* Skip the fade-in when the map screen is busy */
        if (resources.busy == true)
        {
            phase = 1;
            return;
        }
        
        flashTime = 71;
        showTime = 6;
        phase = 0;
    }
}
