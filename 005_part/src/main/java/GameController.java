/*
 * Runs the game's screen flow as a state machine driven by tables in Main's database. Table 0
 * holds per-state settings, table 1 the slot type of each action, table 2 conditional game
 * actions, and table 3 the transitions keyed by state and action. Input arrives as action numbers
 * in doAction, which checks the transition's condition, runs its effect command through runCommand
 * (which forwards to the Listener or BoardState), then moves to the target through
 * performTransition. changeState brackets each switch with leaveState and enterState, which run
 * the state's hook commands, rebuild items and slots from the flags masks, and reset the timeout.
 * tick and paint are driven from outside, and init must run first because every path reads app,
 * screen or host.
 */
import javax.microedition.lcdui.Graphics;

/* ------------------------------------------------------------------------ */

final class GameController {
    //--------------------------------------------------------------------------
    private static long[] flags = new long[28];
    
    /**
     * SelectedIndex array.
     * Contains selected index for each GameState.
     */
    private static int[] selectedIndexes = new int[44];
    
    /**
     * Set once by init; every method that reaches these assumes init has already run.
     */
    private static Main app;
    private static Listener screen;
    private static Options host;

    ///////////////////////////////////////////////////////////////////////////
    // Timer
    ///////////////////////////////////////////////////////////////////////////
    
    private static final Stopwatch clock = new Stopwatch();
    /**
     * All times here, timeBase and deadline included, are on this clock's scale.
     */
    final static int getTime() {
        return clock.getElapsed();
    }
    
    /**
     * Clock reading when the current state was entered, set by initTimer.
     */
    private static int timeBase;
    final static int getElapsedTime(){ return getTime() - timeBase; }
    
    /**
     * Absolute clock time at which tick fires action 28; Integer.MAX_VALUE means no timeout.
     */
    private static int deadline = Integer.MAX_VALUE;
    /**
     * With no timeout this returns a large positive number, not a sign of expiry.
     */
    final static int getRemainingTime() { return deadline - getTime(); }
    
    // ------------------------------------------------------------------------

    /** Current GameState */
    private static int state;
    final static int getState() { return state; }

    /** Action index for each slot type, -1 if the slot is empty */
    private static int[] slotIndexes = new int[4];
    /**
     * itemType indexes slotIndexes, so it must be 0 to 3; the result is null for an empty slot,
     * which clearItems marks with -1.
     */
    final static String getSlotText(int itemType){
        int index = slotIndexes[itemType];
        if (index == -1) return null;
        return app.getMenuString(index);
    }
    /** Runs the action of a slot */
    final static void activateSlot(int itemType){
        int index = slotIndexes[itemType];
        if (index == -1) return;
        doAction(index);
    }
    
    /** Actions of the listed items */
    private static int[] itemIds = new int[16];
    /**
     * Number of valid entries at the front of itemIds; that array holds 16, so that is the most
     * list items a state can take.
     */
    private static int itemCount;
    final static int getItemCount(){ return itemCount; }
    /**
     * Selection is kept per state, so returning to a state restores its cursor unless collectItems
     * clamps it.
     */
    final static int getSelectedIndex(){ return selectedIndexes[ state ]; }
    final static void setSelectedIndex(int selectedIndex){ 
        selectedIndexes[ state ] = selectedIndex; 
        requestRedraw(false);
    }
    
    final static String getItemText(int index) {
        return app.getMenuString( itemIds[index] );
    }

    ///////////////////////////////////////////////////////////////////////////
    // RENDER CONTROL
    ///////////////////////////////////////////////////////////////////////////
    
    private static boolean needsRedraw;
    /**
     * canvasChanged can only set forcedRedraw, which stays set until paint finishes, so if any
     * request in a frame asks for a forced redraw, the frame is forced.
     */
    static final void requestRedraw(boolean canvasChanged) {
        needsRedraw = true;
        forcedRedraw = forcedRedraw || canvasChanged;
    }
    static final boolean isRedrawNeeded() {
        // Column 2 of table 0 marks states that repaint on every paint call, whether or not a
        // redraw was requested.
        boolean hasAppearEvent = Main.getDbValue(0, state, 2) != 0;
        return needsRedraw || hasAppearEvent;
    }
    private static boolean forcedRedraw;
    static final boolean isForcedRedraw(){ return forcedRedraw; }

    ///////////////////////////////////////////////////////////////////////////
    // OVERLAY / SCROLL BAR
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Overlay or scroll bar of the current state.
     */
    private static WrappedText overlay;
    /**
     * Row count of the scroll bar for states whose table 0 column 4 is 2; 0 means no scroll bar,
     * and doAction then skips scrolling.
     */
    private static int scrollMax;
    private static int scrollPos;

    ///////////////////////////////////////////////////////////////////////////
    // Application
    ///////////////////////////////////////////////////////////////////////////
    
    static final void pauseClock() {
        clock.stop(); //pause
    }
    
    /**
     * The clock resumes only while the app is active; pausing is unconditional. Loading starts it
     * before the app counts as active.
     */
    static final void resumeClock() {
        if( !app.isLoaded() ) return;
        
        clock.start(); //resume
    }
    
    static final void startClock() {
        clock.start();
    }

    private static final void enterInitialState() {
        // Leaves state 0, the field's default, so state 0's leave hooks run before state 1 is
        // entered.
        changeState( 1 );
    }

    /**
     * Order matters: leaveState must read the old state's rows and hooks before the field changes,
     * and enterState then reads the new state's. A forced redraw is requested only when the state
     * really differs, so re-entering the same state repaints without forcing.
     */
    private static final void changeState(int newState) {
        int oldState = state;
        leaveState();
        state = newState;
        enterState();
        host.updateCommands();
        requestRedraw(oldState != newState);
    }
    
    //--------------------------------------------------------------------------
    private static boolean autoActionDone;
    /**
     * Set by paint and cleared by enterState, so the state's auto action in tick waits for the
     * state's first frame.
     */
    private static boolean drawn;
    
    private static final boolean useOverrideItem() {
        // -1 in column 3 means the state has no override item; any other value is passed to
        // doAction as an action number.
        int useItem = Main.getDbValue(0, state, 3);
        if( useItem != -1 ) {
            doAction(useItem);
            app.clearKeys();
            return true;
        }
        return false;
    }
    
    //--------------------------------------------------------------------------
    static final boolean handleKey(final int keyCode) {
        // Key 8 tries the state's override item (table 0 column 3, -1 for none); any other key is
        // left to Main, which sends it on as action 29.
        if( keyCode == 8 ) {
            // Override keys
            if( useOverrideItem() ) return true;
        }
        
        return false;
    }
    
    static final void doAction(int action) {
        // Actions are dropped until the app has loaded.
        if( !app.isLoaded() ) return;
        
        // Every action first turns the overlay page and moves the scroll cursor, before any
        // transition is looked up. A scroll move alone requests a redraw without forcing one.
        if(overlay != null) overlay.updatePage(app);
        if(scrollMax > 0){
            final int oldScrollPos = scrollPos;
            scrollPos = app.moveCursor(scrollPos, scrollMax, true);
            if(scrollPos != oldScrollPos){
                requestRedraw(false);
                screen.setSelected(scrollPos);
            }
        }
        
        // The old state is kept so the handlers for states 33 and 36 see the state the action
        // arrived in. It also lets a state change made by the effect command suppress the table
        // transition below.
        int oldGameState = state;
        int conditionIndex = getTransitionCondition(action);
        // Condition 0 means unconditional. A failed condition drops the action before its effect
        // and transition, though the overlay and scroll updates above have already happened.
        if( conditionIndex != 0 && !checkCondition(conditionIndex) ) return;
        int actionIndex = getTransitionEffect(action);
        if( actionIndex != 0 ) runCommand( actionIndex );

        switch(oldGameState) {
            case 33:
                screen.onPlayAction(action);
                break;
            case 36:
                screen.onExitAction(action);
                break;
        }

        if( oldGameState == state ) { // State has not been changed in common action call
            performTransition(getTransitionTarget(action));
        }
    }
    
    //--------------------------------------------------------------------------
    
    private static final void runCommand(int actionIndex) {
        // Command 0 and any unlisted number do nothing, so a 0 cell in the tables means no
        // command.
        switch( actionIndex ) {
            case 1: screen.showTitle(); break;
            case 2: screen.showIntro(); break;
            case 3: screen.showMap(); break;
            case 4: screen.selectNext(); break;
            case 5: screen.resetMapView(); break;
            case 6: screen.enterLevel(); break;
            case 7: screen.clearSelection(); break;
            case 8: screen.previousLevel(); break;
            case 9: screen.clearPending(); break;
            case 10: screen.restartLevel(); break;
            case 11: screen.buildMap(); break;
            case 12: screen.turnPage(); break;
            case 13: screen.resetGame(); break;
            case 14: screen.loadHint(); break;
            case 15: screen.loadBanner(); break;
            case 16: screen.refreshStatus(); break;
            case 17: screen.animateColor(); break;
            case 18: screen.exitApp(); break;
            case 19: screen.confirmAction(); break;
            case 20: BoardState.processTurn(); break;
            case 21: BoardState.endTurn(); break;
            case 22: BoardState.tickBudget(); break;
            case 23: BoardState.startNextAction(); break;
        }
    }
    /**
     * Action with selected item.
     */
    final static void selectItem() {
        // The stored selection is used directly as an index into itemIds, so it must be below
        // itemCount.
        if( !app.isLoaded() ) return;
        
        int selectedItemIndex = getSelectedIndex();
        doAction(itemIds[ selectedItemIndex ]);
    }
    
    private static final void performTransition(int action) {
        // Transition codes: 0 and -3 both do nothing, -2 runs the selected item's action, -1
        // closes to state 0, 44 and above select row action-44 of table 2, and 1 to 43 are states.
        if( action == 0 ) {
            // No action
        } else if( action == -3 ) {
            // Stay in the current state
        } else if( action == -2 ) {
            // run the action of the selected item
            selectItem();
        } else if( action == -1 ) {
            // return from item
            closeItem();
        } else if( action >= 44 ) {
            // call game action
            runGameAction( action );
        } else {
            // call state event
            changeState( action );
        }
    }
    
    private final static void closeItem() {
        // Sets state 0 directly, so unlike changeState no leave or enter hooks run and the timer
        // is not reset; only the items are cleared.
        state = 0;
        clearItems();
        host.updateCommands();
    }
    
    private final static void runGameAction(int event) {
        // Game action numbers start at 44; for example, transition value 46 uses row 2 of table 2.
        int action = event - 44;
        // One condition picks between two branches. Success uses command column 3 and target
        // column 1; failure uses column 4 and target column 2. The target may itself be another
        // game action, so these can chain.
        boolean success = checkCondition( Main.getDbValue(2, action, 0) );
        runCommand( Main.getDbValue(2, action, success ? 3 : 4) );
        performTransition( Main.getDbValue(2, action, success ? 1 : 2) );
    }
    
    /**
     * Check event condition
     */
    private final static boolean checkCondition(int condition) {
        // Condition 0 or any unknown number returns false; callers treat 0 as unconditional before
        // reaching here.
        switch( condition ) {
            case 1: return screen.canAdvance();
            case 2: return screen.hasStock();
            case 3: return screen.hasMorePages();
            case 4: return screen.isLastPage();
            case 5: return BoardState.isZeroUnlocked();
            case 6: return BoardState.isSixUnlocked();
            case 7: return BoardState.isCleared();
            case 8: return BoardState.hasQueuedWork();
            default: return false;
        }
    }
    
    //--------------------------------------------------------------------------
    
    final static void paint(Graphics g) {
        if( !app.isLoaded() ) return;
        
        if( !isRedrawNeeded() ) return;
        // Cleared before drawing, so a redraw requested while painting survives to the next paint.
        needsRedraw = false;
        
        // The Graphics is handed to the Listener only for this call and detached afterwards.
        screen.attachGraphics(g);
        // States in /db: 1 title, 4 menu, 13 settings, 12 help, 11 and 9 about, 14 credits, 3 bonus,
        // 15 map, 17 world, 18 locked, 19 loadout, 20 too dear, 33 play, 35 pause, 38 hint,
        // 39 banner, 40 code lock, 21 game over, 23 world done, 42 and 43 the end; 16, 24-28, 34
        // and 36 pass on timeouts. The others are not entered.
        switch( state ) {
            case 1: screen.paintTitle(); break;
            case 2: screen.paintEquipment(); break;
            case 3: screen.paintSettings(); break;
            case 4: screen.paintInventory(); break;
            case 5: screen.paintOptions(); break;
            case 6: screen.paintHelp(); break;
            case 7: screen.paintHelpTwo(); break;
            case 8: screen.paintDetail(); break;
            case 9: screen.paintAbout(); break;
            case 10: screen.paintRoster(); break;
            case 11: screen.paintLog(); break;
            case 12: screen.paintSummary(); break;
            case 13: screen.paintShop(); break;
            case 14: screen.paintCredits(); break;
            case 15: screen.paintBlank(); break;
            case 16: screen.paintMapInfo(); break;
            case 17: screen.paintMenu(); break;
            case 18: screen.paintMenuTwo(); break;
            case 19: screen.paintStatsPanel(); break;
            case 20: screen.paintMenuThree(); break;
            case 21: screen.paintDefeat(); break;
            case 22: screen.paintVictory(); break;
            case 23: screen.paintBattle(); break;
            case 24: screen.paintGauge(); break;
            case 25: screen.paintGaugeTwo(); break;
            case 26: screen.paintGaugeThree(); break;
            case 27: screen.paintGaugeFour(); break;
            case 28: screen.paintRanking(); break;
            case 29: screen.paintRankingTwo(); break;
            case 30: screen.paintRankingThree(); break;
            case 31: screen.clearPanelBorder(); break;
            case 32: screen.paintTimer(); break;
            case 33: screen.drawHud(); break;
            case 34: screen.paintHud(); break;
            case 35: screen.paintDialog(); break;
            case 36: screen.paintHudTwo(); break;
            case 37: screen.paintHudThree(); break;
            case 38: screen.paintNotice(); break;
            case 39: screen.paintOverlayInfo(); break;
            case 40: screen.paintOverlaySummary(); break;
            case 41: screen.paintFrame(); break;
            case 42: screen.paintFrameTwo(); break;
            case 43: screen.paintFrameThree(); break;
        }
        screen.detachGraphics();
        // forcedRedraw is cleared only after a frame has actually been painted.
        forcedRedraw = false;
        drawn = true; // Possible autoaction call

    }

    final static void updateClock() {
        clock.update();
    }
    
    final static void tick() {
        // Once past the deadline, action 28 is sent on every tick in place of the normal tick
        // work, until a state entry moves the deadline.
        if(getTime() > deadline){
            doAction(28); // timeout action
            return;
        }

        switch( state ) {
            case 33:
                screen.tickPlay();
                break;
            case 36:
                screen.tickExit();
                break;
        }
        
        // Column 6 is the state's per-tick command; 0 runs nothing.
        runCommand( Main.getDbValue(0, state, 6) ); // onTick event
        
        // Column 0 is an auto action run at most once per state visit: here after the first paint,
        // or in leaveState if the state is left before that.
        int actionEvent = Main.getDbValue(0, state, 0);
        if( drawn && !autoActionDone && actionEvent != 0 ) {
            runCommand( actionEvent );
            autoActionDone = true;
        }
    }

    final static void refreshItems() {
        // Rebuilds items and slots for the current state, for instance after a condition has
        // changed, without running any state hooks.
        clearItems();
        collectItems();
        host.updateCommands();
    }
    

    //--------------------------------------------------------------------------
    
    /**
     * Executed when some state initializes
     */
    private final static void enterState() {
        // Reset so the new state's auto action can run once, and only after its first paint.
        autoActionDone = false;
        drawn = false;
        
        switch( state ) {
            case 33:
                screen.enterPlay();
                break;
            case 36:
                screen.enterExit();
                break;
        }
        
        // The Listener's enter hook runs before the prepare command, and both run before
        // collectItems, so the conditions checked there see their effects.
        runCommand( Main.getDbValue(0, state, 5) ); // onPrepare event
        
        // Init overlay message or scrollbar
        final int overlayOrScrollBar = Main.getDbValue(0, state, 4);
        // Column 4 selects the state's extra widget: 1 takes the popup panel as overlay, 2 sets up
        // a scroll bar, and other values set up neither.
        if( overlayOrScrollBar == 1 ) {
            overlay = screen.getPopupPanel();
        } else if( overlayOrScrollBar == 2 ) {
            scrollMax = screen.maxRows();
            scrollPos = screen.selectedRow() ;
            // Clamps a stored row past the end; for example, 5 rows and row 7 gives 4. If maxRows
            // is 0, scrollMax stays 0 and doAction skips scrolling.
            if(scrollPos >= scrollMax) scrollPos = scrollMax - 1;
        }
        
        collectItems();
        
        initTimer(); // Timer
    }

    /**
     * Executed when exiting state
     */
    private static final void leaveState() {
        // Runs the auto action if tick has not run it yet, so each visit runs it at most once.
        int onRelease = Main.getDbValue(0, state, 0);
        if( !autoActionDone && onRelease != 0 ) {
            runCommand( onRelease );
            autoActionDone = true;
        }
        
        switch( state ) {
            case 33:
                screen.leavePlay();
                break;
            case 36:
                screen.leaveExit();
                break;
        }
        
        int onLeave = Main.getDbValue(0, state, 7);
        runCommand(onLeave);

        // Reset so the next state starts with no overlay or scroll bar unless its own enterState
        // sets one.
        overlay = null;
        scrollMax = 0;
        scrollPos = 0;
        
        clearItems();
    }
    
    private static final int findTransition(int action) {
        // Linear scan of table 3, where the first row matching both state and action wins and -1
        // means no transition. Each getTransition method rescans, so one doAction can scan the
        // table three times.
        final int actionsCount = Main.getDbRecordCount(3);
        for( int k = 0; k < actionsCount; k++ ) {
            if( Main.getDbValue(3, k, 0) == state && Main.getDbValue(3, k, 1) == action ) {
                return k;
            }
        }
        return -1;
    }
    
    private static final int getTransitionTarget(int action) {
        int k = findTransition(action);
        // No matching transition reads as 0, which means no target, no effect or no condition.
        if( k == -1 ) return 0;
        return Main.getDbValue(3, k, 2);
    }
    private static final int getTransitionEffect(int action) {
        int k = findTransition(action);
        if( k == -1 ) return 0;
        return Main.getDbValue(3, k, 3);
    }
    private static final int getTransitionCondition(int action) {
        int k = findTransition(action);
        if( k == -1 ) return 0;
        return Main.getDbValue(3, k, 4);
    }
    
    /**
     * Collects the items available in the current state.
     */
    private static final void collectItems() {
        int condition, i;
        
        // flags[action] holds one bit per state in which the action may be listed; a long covers
        // states 0 to 43. Actions are visited in number order, which sets the list order and lets
        // a later action take over a slot.
        for( int action = 0; action < flags.length; action++ ) {
            if( (flags[ action ] & (1l << state)) == 0 ) continue;
            condition = getTransitionCondition( action );
            // An action whose condition is false is left out entirely for this visit.
            if( condition == 0 || checkCondition( condition ) ) {
                addItem(action);
            }
        }
        
        // Selected item is unavailable now
        if( (i = selectedIndexes[state]) > 0 && i > itemCount - 1 ) {
            // For example, 3 items and a stored index of 5 becomes 2; an index of 0 is never
            // changed.
            selectedIndexes[state] = itemCount - 1;
        }
    }

    final static void addItem(int action) {
        // Table 1 column 0: type 2 appends the action to the list; any other type names a slot,
        // which must be 0 to 3.
        int itemType = Main.getDbValue(1, action, 0);
        if(itemType == 2){
            itemIds[itemCount++] = action;
        }else{
            slotIndexes[itemType] = action;
        }
    }

    /**
     * Init timer.
     */
    private static final void initTimer() {
        // Init timer
        clock.update();
        // Elapsed time for the state counts from here, after the clock has been updated.
        timeBase = getTime();
        // Action 28 is the timeout. If its transition condition from this state is false, deadline
        // keeps whatever value it already had.
        int condition = getTransitionCondition(28);
        if( condition == 0 || checkCondition( condition ) ) {
            int state_deadline = Main.getDbValue(0, state, 1);
            // Column 1 is the timeout length, and 0 or less means none. For example, entering at
            // 1000 with 3000 gives a deadline of 4000.
            if( state_deadline > 0 ) {
                deadline = timeBase + state_deadline;
            } else {
                deadline = Integer.MAX_VALUE;
            }
        }
    }

    private static final void clearItems() {
        // Slots become -1, meaning empty; stale entries past itemCount stay in itemIds but are
        // ignored.
        itemCount = 0;
        for( int i = 0; i < slotIndexes.length; i++ ) {
            slotIndexes[i] = -1;
        }
    }
    
    static void init(Main app, Listener screen, Options host) {
        GameController.app = app;
        GameController.screen = screen;
        GameController.host = host;
        
        // Must run before any slot is read, since the array's initial zeros would otherwise read
        // as action 0.
        clearItems();
        
        // This local state shadows the field and only picks the bit. Each line offers an action as
        // an item in that state; for example, action 0 in state 3 sets bit 3 of flags[0].
        int state = 3;
        flags[10] |= 1l << state;
        flags[0] |= 1l << state;
        flags[1] |= 1l << state;
        state = 4;
        flags[0] |= 1l << state;
        flags[1] |= 1l << state;
        flags[2] |= 1l << state;
        flags[3] |= 1l << state;
        flags[4] |= 1l << state;
        flags[5] |= 1l << state;
        flags[6] |= 1l << state;
        flags[7] |= 1l << state;
        flags[8] |= 1l << state;
        flags[9] |= 1l << state;
        state = 9;
        flags[0] |= 1l << state;
        state = 11;
        flags[10] |= 1l << state;
        flags[0] |= 1l << state;
        flags[1] |= 1l << state;
        state = 12;
        flags[10] |= 1l << state;
        flags[0] |= 1l << state;
        flags[1] |= 1l << state;
        state = 13;
        flags[0] |= 1l << state;
        flags[1] |= 1l << state;
        state = 14;
        flags[10] |= 1l << state;
        flags[0] |= 1l << state;
        flags[1] |= 1l << state;
        state = 15;
        flags[0] |= 1l << state;
        flags[1] |= 1l << state;
        state = 17;
        flags[10] |= 1l << state;
        flags[0] |= 1l << state;
        flags[1] |= 1l << state;
        state = 18;
        flags[10] |= 1l << state;
        flags[0] |= 1l << state;
        state = 19;
        flags[0] |= 1l << state;
        flags[1] |= 1l << state;
        state = 20;
        flags[10] |= 1l << state;
        flags[0] |= 1l << state;
        state = 21;
        flags[10] |= 1l << state;
        flags[13] |= 1l << state;
        flags[15] |= 1l << state;
        state = 23;
        flags[10] |= 1l << state;
        flags[0] |= 1l << state;
        state = 33;
        flags[11] |= 1l << state;
        flags[12] |= 1l << state;
        flags[17] |= 1l << state;
        state = 35;
        flags[16] |= 1l << state;
        flags[14] |= 1l << state;
        state = 38;
        flags[10] |= 1l << state;
        flags[0] |= 1l << state;
        state = 39;
        flags[10] |= 1l << state;
        flags[0] |= 1l << state;
        state = 42;
        flags[10] |= 1l << state;
        flags[0] |= 1l << state;
        state = 43;
        flags[10] |= 1l << state;
        flags[0] |= 1l << state;
        
        // Enters state 1 through changeState, so the state 0 leave hooks and the state 1 enter
        // hooks both run here.
        enterInitialState();
    }


}
