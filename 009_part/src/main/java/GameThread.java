class GameThread extends Thread
{
    /**
     * Set to false by the constructor, pause, resumeGame and SpawnState.enter, so a held direction
     * never carries over into a new piece, a pause or a new game.
     */
    static boolean moveLeftHeld;
    static boolean moveRightHeld;
    public boolean running;
    public PlayField board;

    public PieceQueue generator;
    public GameState gameState;
    /**
     * Raised around every change to the current piece so that input calls and the state loop do
     * not act on it at once; an input call that finds it raised simply returns and drops that
     * input.
     */
    volatile boolean busy;

    public ActivePiece currentPiece;
    /**
     * Time the last wait ended; waitTick subtracts the time since then from each requested delay,
     * so processing time between waits does not slow gravity.
     */
    long lastTick;
    /**
     * Set by wake and consumed by the next waitTick, which then returns false to show the wait was
     * cut short rather than timed out.
     */
    boolean wakePending;
    boolean fastDrop;
    /**
     * Set true when a piece spawns and cleared by holdPiece, which limits holding to once per
     * spawned piece.
     */
    boolean pieceReady;
    boolean stateChanged;
    /**
     * Nesting count for pause and resumeGame; the game counts as paused while it is above zero.
     */
    int pauseDepth;

    boolean destroyed;

    GameThread()
    {
        currentPiece = null;
        bluelava.updateCursor();
        board = new PlayField();
        bluelava.updateCursor();
        generator = new PieceQueue();
        bluelava.updateCursor();
        gameState = new GameState();
        bluelava.updateCursor();
        state = null;
        spawnState = new SpawnState();
        bluelava.updateCursor();
        playState = new GravityState();
        bluelava.updateCursor();
        dropState = new DropState();
        bluelava.updateCursor();
        lockState = new LockState();
        bluelava.updateCursor();
        gameOverState = new GameOverState();
        bluelava.updateCursor();
        running = true;
        pauseDepth = 0;
        moveLeftHeld = false;
        moveRightHeld = false;
        busy = false;
        // Starts raised so the first reader of isStateChanged sees a change.
        markStateChanged();
    }

    /**
     * Raising destroyed makes any later waitTick return at once, clearing running ends the run
     * loop, and wake releases a wait already in progress.
     */
    public void destroy()
    {
        destroyed = true;
        running = false;
        wake();
    }

    /**
     * Resets the generator and level, records lastTick so the first wait is measured from here,
     * and enters spawnState. The loop then repaints and updates the current state until running is
     * cleared; each state blocks in waitTick, which paces the loop.
     */
    public void run()
    {
        bluelava.updateCursor();
        generator.reset();
        bluelava.updateCursor();
        gameState.levelUp(this);
        bluelava.updateCursor();
        lastTick = System.currentTimeMillis();
        bluelava.updateCursor();
        bluelava.stopCursor();
        gameState.resume();
        setState(spawnState);
        SoundManager.playLoop("gamestart", 1);
        bluelava.repaintNow();
        gameState.resume();
        while(running)
        {
            bluelava.repaintNow();
            if(state != null)
                state.update(this);
        }
    }

    /**
     * enter runs at once on the calling thread, which may be an input call such as placePiece or
     * holdPiece rather than the game thread.
     */
    public void setState(StepState newState)
    {
        state = newState;
        state.enter(this);
    }

    /**
     * In playState a move only repaints. In dropState a successful move also calls wake, which
     * ends DropState's 500 ms wait early; that path takes one point off and returns to playState
     * if the piece can fall again.
     */
    public void moveLeft()
    {
        if(busy)
            return;
        if(state == playState)
        {
            busy = true;
            if(currentPiece.moveLeft())
            {
                bluelava.repaintNow();
            }
            busy = false;
        } else
        if(state == dropState)
        {
            busy = true;
            if(currentPiece.moveLeft())
            {
                wake();
                bluelava.repaintNow();
            }
            busy = false;
        }
    }

    public void moveRight()
    {
        if(busy)
            return;
        if(state == playState)
        {
            busy = true;
            if(currentPiece.moveRight())
            {
                bluelava.repaintNow();
            }
            busy = false;
        } else
        if(state == dropState)
        {
            busy = true;
            if(currentPiece.moveRight())
            {
                wake();
                bluelava.repaintNow();
            }
            busy = false;
        }
    }

    /**
     * Follows the same pattern as moveLeft, using rotateRight.
     */
    public void rotate()
    {
        if(busy)
            return;
        if(state == playState)
        {
            busy = true;
            if(currentPiece.rotateRight())
            {
                bluelava.repaintNow();
            }
            busy = false;
        } else
        if(state == dropState)
        {
            busy = true;
            if(currentPiece.rotateRight())
            {
                wake();
                bluelava.repaintNow();
            }
            busy = false;
        }
    }

    /**
     * Behaves like rotate with the opposite direction.
     */
    public void rotateLeft()
    {
        if(busy)
            return;
        if(state == playState)
        {
            busy = true;
            if(currentPiece.rotateLeft())
            {
                bluelava.repaintNow();
            }
            busy = false;
        } else
        if(state == dropState)
        {
            busy = true;
            if(currentPiece.rotateLeft())
            {
                wake();
                bluelava.repaintNow();
            }
            busy = false;
        }
    }

    public void placePiece()
    {
        // Unlike the move methods this claims busy under the lock, so the drop cannot interleave
        // with a gravity step.
        if(!claimBusy())
            return;
        if(state == playState || state == dropState)
        {
            currentPiece.hardDrop(gameState);
            currentPiece.lockPiece();
            currentPiece = null;
            setState(lockState);
            // The game thread is probably inside waitTick in a gravity or drop update; wake makes
            // that wait return false, the update then does nothing because currentPiece is null,
            // and the next loop pass runs lockState.
            wake();
        }
        busy = false;
    }

    /**
     * Waking only in playState ends a gravity wait of up to 1000 ms early; that update makes no
     * step, and the next one waits 25 ms.
     */
    public void startFastDrop()
    {
        fastDrop = true;
        if(state == playState)
            wake();
    }

    public void stopFastDrop()
    {
        fastDrop = false;
    }

    /**
     * Swaps the current piece with heldPiece; pieceReady allows one swap per spawned
     * piece. The first swap has nothing held, so a fresh piece comes from the generator.
     */
    public void holdPiece()
    {
        if(!claimBusy())
            return;
        if((state == playState || state == dropState) && pieceReady)
        {
            pieceReady = false;
            ActivePiece tempPiece = heldPiece;
            heldPiece = currentPiece;
            if(tempPiece == null)
            {
                currentPiece = generator.nextPiece(board);
            } else
            {
                currentPiece = tempPiece;
                currentPiece.reset();
            }
            currentPiece.computeGhostRow();
            wake();
            // The same fit test SpawnState applies to a new piece; a swapped-in piece that does
            // not fit ends the game.
            if(!currentPiece.canShift(0, 0, -1))
                setState(gameOverState);
            else
            {
                setState(playState);
                markStateChanged();
            }
        }
        busy = false;
    }

    /**
     * Test-and-set under the object lock, so of two callers only one can claim busy.
     */
    private synchronized boolean claimBusy()
    {
        if(busy)
            return false;
        busy = true;
        return true;
    }

    /**
     * Returns true when the delay runs out and false when wake cut it short or the thread is
     * destroyed. Example: a 1000 ms request made 300 ms after lastTick waits 700 ms.
     */
    synchronized boolean waitTick(long ms)
    {
        long now = System.currentTimeMillis();
        if(ms > 0L)
        {
            ms -= now - lastTick;
            if(ms <= 0L)
                ms = 1L;
        }
        try
        {
            if(destroyed)
                return false;
            wait(ms);
            lastTick = System.currentTimeMillis();
            // Pausing is checked only after a wait ends. The inner waitTick(0) blocks until
            // resumeGame calls wake and consumes that wake, so the outer call then waits the
            // remaining time and returns as if not interrupted.
            if(pauseDepth > 0)
            {
                waitTick(0L);
                bluelava.repaintNow();
                return waitTick(ms);
            }
        }
        catch(InterruptedException e) { }
        // A wake that came before the wait started does not shorten it, but still makes this call
        // return false.
        if(wakePending)
        {
            wakePending = false;
            return false;
        } else
        {
            return true;
        }
    }

    synchronized void wake()
    {
        try
        {
            wakePending = true;
            notifyAll();
        }
        catch(IllegalMonitorStateException e) { }
    }

    /**
     * Pauses nest: only the first call does the work, and resumeGame must be called once per pause.
     */
    public void pause()
    {
        pauseDepth++;
        
        // Later calls only raise the count.
        if(pauseDepth > 1) // limiter
            return;
        
        gameState.pause();
        // Held inputs and fast drop are cleared so keys held when pausing do not act after
        // resuming.
        moveLeftHeld = false;
        moveRightHeld = false;
        fastDrop = false;
        board.setSkipDraw(true);
        generator.setPaused(true);
        markStateChanged();
        bluelava.repaintNow();
    }

    public void resumeGame()
    {
        pauseDepth--;
        
        // Only the resume that brings the count to zero restarts play.
        if(pauseDepth > 0)
            return;
        
        gameState.resume();
        moveLeftHeld = false;
        moveRightHeld = false;
        fastDrop = false;
        board.setSkipDraw(false);
        generator.setPaused(false);
        markStateChanged();
        // Clamps the count back to zero if more resumes than pauses pushed it below zero.
        pauseDepth = 0;
        // Releases the waitTick(0) that holds the state loop while paused.
        wake();
    }

    /**
     * The flag stays raised until clearStateChanged is called; markStateChanged raises it on
     * pause, on resume and after a hold.
     */
    public boolean isStateChanged()
    {
        return stateChanged;
    }

    public void markStateChanged()
    {
        stateChanged = true;
    }

    public void clearStateChanged()
    {
        stateChanged = false;
    }

    public boolean isPaused()
    {
        return pauseDepth > 0;
    }

    final SpawnState spawnState;
    final GravityState playState;
    final DropState dropState;
    final LockState lockState;
    final GameOverState gameOverState;
    StepState spareState;
    StepState state;
    ActivePiece heldPiece;

    /**
     * setState calls enter once when a state becomes current; the run loop then calls update
     * repeatedly while it stays current.
     */
    abstract class StepState
    {
        public abstract void enter(GameThread gamethread);

        public abstract void update(GameThread gamethread);
    }

    /**
     * Each update waits one gravity delay, or 25 ms during fast drop, and only if the wait ran out
     * does it try one step down; when the step fails the piece moves to dropState.
     */
    class GravityState extends StepState
    {
        long delay;

        public void update(GameThread thread)
        {
            boolean fastDrop = thread.fastDrop;
            long waitTime = fastDrop ? 25L : delay;
            if(thread.waitTick(waitTime))
            {
                while(!thread.claimBusy()) ;
                if(thread.currentPiece != null)
                {
                    if(!thread.currentPiece.tryStepDown(thread.gameState, fastDrop))
                        thread.setState(GameThread.this.dropState);
                }
                GameThread.this.busy = false;
            }
        }

        /**
         * Delay by level: 1 gives 1000 ms, 9 gives 200 ms, 10 gives 100 ms, 14 gives 40 ms, and 15
         * or above gives 25 ms.
         */
        public void enter(GameThread thread)
        {
            thread.fastDrop = false;
            int level = thread.gameState.level;
            if(level >= 15)
                delay = 25L;
            else
            if(level < 10)
                delay = 1000 - (level - 1) * 100;
            else
                delay = 100 - (level - 10) * 15;
        }

        GravityState()
        {
            super();
        }
    }

    /**
     * Gives a piece that cannot fall 500 ms before it locks. If it can fall again when the time
     * runs out, play resumes; otherwise it locks and lockState follows. If busy is held, nothing
     * happens and the next update waits again.
     */
    class DropState extends StepState
    {
        public void update(GameThread thread)
        {
            if(GameThread.this.waitTick(500L))
            {
                if(thread.claimBusy())
                {
                    if(thread.currentPiece != null)
                    {
                        if(thread.currentPiece.canDrop())
                            thread.setState(thread.playState);
                        else
                        {
                            thread.currentPiece.lockPiece();
                            thread.currentPiece = null;
                            thread.setState(thread.lockState);
                        }
                    }
                    GameThread.this.busy = false;
                }
            } else
            if(thread.currentPiece != null)
            {
                thread.gameState.addScore(-1);
                if(thread.currentPiece.canDrop())
                    thread.setState(thread.playState);
            }
        }

        public void enter(GameThread thread)
        {
        }

        DropState()
        {
            super();
        }
    }

    /**
     * With no full rows it plays the lock sound and spawns. Otherwise it scores the rows, flashes
     * them at 255, 0, 255, 192, 128 and 64 with 100 ms between steps, then clears them, advances
     * the level and spawns. The flash waits ignore the waitTick result, so a wake only shortens
     * that step.
     */
    class LockState extends StepState
    {
        public void update(GameThread thread)
        {
            int rowCount = thread.board.countFullRows();
            if(rowCount <= 0)
            {
                SoundManager.playLoop("lock", 1);
                thread.setState(thread.spawnState);
                return;
            }
            // Scored before clearFullRows so the rows are still on the board when counted.
            thread.gameState.onLinesCleared(rowCount, thread);
            
            thread.board.setFlash(255);
            bluelava.repaintNow();
            thread.waitTick(100L);
            
            thread.board.setFlash(0);
            bluelava.repaintNow();
            thread.waitTick(100L);
            
            thread.board.setFlash(255);
            bluelava.repaintNow();
            thread.waitTick(100L);
            
            thread.board.setFlash(192);
            bluelava.repaintNow();
            thread.waitTick(100L);
            
            thread.board.setFlash(128);
            bluelava.repaintNow();
            thread.waitTick(100L);
            
            thread.board.setFlash(64);
            bluelava.repaintNow();
            thread.waitTick(100L);
            
            thread.board.setFlash(0);
            thread.board.clearFullRows();
            bluelava.repaintNow();
            thread.gameState.advanceLevels(thread);
            
            thread.setState(thread.spawnState);
        }

        public void enter(GameThread thread)
        {
        }

        LockState()
        {
            super();
        }
    }

    /**
     * enter resets the input flags, allows one hold and starts the level; update pauses 500 ms,
     * takes the next piece, and ends the game if that piece does not fit.
     */
    class SpawnState extends StepState
    {
        public void update(GameThread thread)
        {
            thread.board.markRedraw();
            bluelava.repaintNow();
            GameThread.this.waitTick(500L);
            thread.currentPiece = thread.generator.nextPiece(thread.board);

            if(!thread.currentPiece.canShift(0, 0, -1))
            {
                thread.setState(thread.gameOverState);
                return;
            }
            thread.setState(thread.playState);
        }

        public void enter(GameThread thread)
        {
            GameThread.moveLeftHeld = false;
            GameThread.moveRightHeld = false;
            thread.fastDrop = false;
            thread.pieceReady = true;
            thread.gameState.startTimer();
            thread.gameState.startLevel(thread);
        }

        SpawnState()
        {
            super();
        }
    }

    /**
     * enter pauses the game state. update blinks the last piece 15 times, 200 ms per blink, which
     * takes about 3 seconds. If the "tetris" screen is current it stops the loop and switches to
     * "records" with a snapshot; otherwise running stays set and the next update repeats the
     * sequence.
     */
    class GameOverState extends StepState
    {
        public void update(GameThread thread)
        {
            SoundManager.playLoop("gameover", 1);
            ActivePiece saved = thread.currentPiece;
            // blink the last piece
            for(int i = 0; i < 15; i++)
            {
                thread.currentPiece = saved;
                bluelava.repaintNow();
                thread.waitTick(100L);

                thread.currentPiece = null;
                bluelava.repaintNow();
                thread.waitTick(100L);
            }
            if(bluelava.isCurrent("tetris"))
            {
                thread.running = false;
                bluelava.replace("records", thread.gameState.snapshot());
            }
        }

        public void enter(GameThread thread)
        {
            thread.gameState.pause();
        }

        GameOverState()
        {
            super();
        }
    }
}
