/*
 * Models one placed unit as a state machine whose states are the event numbers accepted by
 * handleEvent. It keeps a progress value that drains or refills over time and a 16.16 scale that
 * steps once per second. The caller runs update every frame. update loads the template row lazily,
 * moves progress and scale, fires transitions, lets some template types hand their template to
 * neighbouring units through tryAdvance, and animates sprites. draw then renders layers and
 * overlays and clears dirtyFlags. The per-phase sprite arrays are indexed by phase 0-2 and are
 * filled by loadStats or copied from a neighbour. maxProgress, unitSeed and unitTable are static
 * and shared by every unit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit {
    /**
     * Pre-incremented in the constructor, so the first unit gets serial 2.
     */
    private static int instanceCount = 1;

    /** Serial number, unique per instance. */
    public int serialNumber;
    public int scriptId;
    /** Progress toward maxProgress. */
    public int progress;
    /** Scale in 16.16 fixed point (65536 = 1.0). */
    public int scale;
    /** Current phase zone (0-3). */
    private int zone;
    private boolean paused;
    public int variant;
    /**
     * Used as a divisor in update and drawOverlays, so it must be nonzero before either runs.
     */
    public static int maxProgress;
    /** Seed int read from the level stream at phase 0. */
    public static int unitSeed;
    /**
     * Milliseconds accumulated toward the next drain or refill step; reset on each step and by
     * event 4.
     */
    private long elapsed;
    /**
     * Time of the last accepted event 4, or -1 if none; tryAdvance refuses to run on this unit
     * within 8000 ms of it.
     */
    private long lastTick = -1L;
    /**
     * Flips every 250 ms while progress is low; the progress and scale bars are drawn only while
     * it is true.
     */
    private boolean blink = true;
    /** Index into the per-phase arrays. */
    private int phase = 1;
    /**
     * Time spent in zone 3; every 5000 ms there advances the script sprite's animation once.
     */
    private long streakMs;
    // Instance state
    public int state;
    /**
     * Counts ms to the next once-per-second scale step; it is not advanced in state 5.
     */
    public int tickAccumulator;
    public int resetProgress;
    /**
     * Net progress change since the last reward. Each drain step lowers it by template[3] and each
     * refill step raises it by templateExtra[2]; collectReward and event 1 zero it.
     */
    public int progressCounter;
    /**
     * Ms accumulated toward template[40] in tickProduction; zeroed after each attempt and by
     * tryAdvance.
     */
    private int wait;

    /** Group index. */
    public int group;
    /** Per-phase sprite state A. */
    public int[] rangeA;
    /** Per-phase sprite state B. */
    public int[] rangeB;
    /** Per-phase sprite state C. */
    public int[] rangeC;
    /** Per-phase sprite state D. */
    public int[] rangeD;
    /** Per-phase sprite state E. */
    public int[] rangeE;
    private int blinkTimer;
    /** Per-phase layer sprite IDs drawn with flag 8. */
    public int[] layerBack;
    /** Per-phase layer sprite IDs drawn with flag 4. */
    public int[] layerFront;
    /** Per-phase effect sprite IDs. */
    public int[] fxOne;
    public int[] fxTwo;
    public int[] fxThree;
    public int[] fxFour;
    /** Per-phase effect sprite IDs. */
    public int[] effectIds;
    /** Selects the alternate icon while in state 3. */
    public boolean waiting;

    /**
     * Row r lists the level-object keys next to a unit whose unitData[4] is 52 + r, so unitData[4]
     * must lie in 52-57. -1 pads unused entries. Example: unitData[4] = 53 selects row 1, with
     * keys 54, 56 and 52.
     */
    private static final int[][] NEIGHBOR_KEYS = {
        {53, 55, -1},
        {54, 56, 52},
        {57, 53, -1},
        {56, 52, -1},
        {57, 55, 53},
        {56, 54}
    };
    /**
     * Index 0 is the slot passed to finishSlot, cancelSlot and clearSlot. Index 4 picks the
     * NEIGHBOR_KEYS row and index 9 is the slot-state key. When bit 1 of index 11 is set, the
     * scale grows instead of decaying.
     */
    public int[] unitData;
    /** Cached template (lazily loaded). */
    public int[] template;
    /** Template ID for this unit. */
    public int templateId;
    /** Unit that last advanced this one. */
    public Unit parent;
    /** Cached secondary template (lazily loaded). */
    public int[] templateExtra;
    /** Tap counter for multi-tap templates. */
    public int tapCount;
    public int pendingCount;
    /**
     * Bits set by markDirty: 16 when the script sprite advanced, 32 for the effect, 64 for
     * progress, 128 for scale, and 255 after a state change.
     */
    public int dirtyFlags;

    /**
     * Allocates all twelve per-phase arrays with one entry per phase 0-2. template stays null
     * until loadTemplate runs.
     */
    public Unit() {
        serialNumber = ++instanceCount;
        state = 0;
        
        rangeA = new int[3];
        rangeB = new int[3];
        rangeC = new int[3];
        rangeD = new int[3];
        rangeE = new int[3];
        layerFront = new int[3];
        layerBack = new int[3];
        fxOne = new int[3];
        fxTwo = new int[3];
        effectIds = new int[3];
		fxFour = new int[3];
		fxThree = new int[3];        
    }

    /**
     * The copy gets a fresh serial number, full progress (maxProgress), scale 1.0 and element
     * copies of every per-phase array. It does not take state, phase, templateId or unitData from
     * this unit.
     */
    private Unit copyBase() {
        Unit copy = new Unit();
        copy.variant = variant;
        copy.scriptId = scriptId;
        copy.progress = maxProgress;
        copy.scale = 65536;
        copy.group = group;

        for (int j = 0; j < 3; j++) {
            copy.rangeA[j] = rangeA[j];
            copy.rangeB[j] = rangeB[j];
            copy.rangeC[j] = rangeC[j];
            copy.rangeD[j] = rangeD[j];
            copy.rangeE[j] = rangeE[j];
            copy.layerFront[j] = layerFront[j];
            copy.layerBack[j] = layerBack[j];
            copy.fxOne[j] = fxOne[j];
            copy.fxTwo[j] = fxTwo[j];
            copy.fxThree[j] = fxThree[j];
            copy.fxFour[j] = fxFour[j];
            copy.effectIds[j] = effectIds[j];
        }
        return copy;
    }

    /**
     * Carries templateId over and loads its rows at once, so the copy has a template before its
     * first update.
     */
    public Unit duplicate() {
        Unit copy = copyBase();
        copy.templateId = templateId;
        copy.loadTemplate();
        return copy;
    }

    /**
     * Like duplicate, but the copy keeps this unit's current progress and scale instead of full
     * values.
     */
    public Unit duplicateFull() {
        Unit copy = duplicate();
        copy.progress = progress;
        copy.scale = scale;
        return copy;
    }

    /**
     * unitTable is static, so this empties the record table for every unit; findRecord then
     * returns null until the table is set again.
     */
    public void clearCache() {
        unitTable = null;
        template = null;
        templateExtra = null;
        parent = null;
    }

    /**
     * Drops both cached rows so that the next loadTemplate fetches the rows for the new ID, and
     * unpauses the unit.
     */
    public void setTemplateId(int id) {
        this.templateId = id;
        this.template = null;
        this.templateExtra = null;
        paused = false;
    }

    /**
     * Called on a neighbour with the caller as neighbor. On success this unit adopts the caller's
     * template and copies the caller's phase 1 and 2 sprite state. The call is refused within 8000
     * ms of this unit's last event 4, for a matching template ID in state 2 or 3, when the caller
     * was last advanced by this unit, and for the listed type pairs. Example: this unit of type 2
     * and a caller of type 9 gives false.
     */
    private boolean tryAdvance(int[] neighborTemplate, Unit neighbor) {
        if (lastTick != -1L && Session.currentTime() - lastTick < 8000L) {
            return false;
        }
        if (template[0] == neighborTemplate[0] && (state == 2 || state == 3)) {
            return false;
        }
        if (neighbor.parent == this) {
            return false;
        }
        if ((template[6] == 4 || template[6] == 8) && neighborTemplate[6] == 6) {
            return false;
        }
        if (template[6] == 2 && (neighborTemplate[6] == 9 || neighborTemplate[6] == 6)) {
            return false;
        } else {
            for (int k = 1; k <= 2; k++) {
                rangeA[k] = neighbor.rangeA[k];
                rangeB[k] = neighbor.rangeB[k];
                // A type-6 caller leaves this unit's own rangeC sprites in place.
                if (neighborTemplate[6] != 6) {
                    rangeC[k] = neighbor.rangeC[k];
                }
                rangeD[k] = neighbor.rangeD[k];
                rangeE[k] = neighbor.rangeE[k];
                layerFront[k] = neighbor.layerFront[k];
                layerBack[k] = neighbor.layerBack[k];
                fxOne[k] = neighbor.fxOne[k];
                fxTwo[k] = neighbor.fxTwo[k];
                effectIds[k] = neighbor.effectIds[k];
            }
            waiting = false;
            if (template[7] > 0) {
                // template[7] is a 1-based row into upgradeLevels, and 0 means no row. Masking with
                // -2 clears only bit 0.
                Session.upgradeLevels[template[7] - 1][3] = Session.upgradeLevels[template[7] - 1][3]
                        & -2;
            }
            setTemplateId(neighborTemplate[0]);
            loadTemplate();
            
            // Restarts the slot action under the new template. If that fails in state 2,
            // unitData[8] becomes the caller's template[2] times 8, e.g. 5 gives 40.
            if (unitData != null) {
                Session.instance.cancelSlot(unitData[0]);
                if (!Session.instance.startUnitAction(this, unitData, state == 2) && state == 2) {
                    unitData[8] = neighborTemplate[2] << 3;
                }
            }
            
            // Recording the caller makes a later tryAdvance on the caller, with this unit as
            // source, return false.
            parent = neighbor;
            // Restarts this unit's own production interval.
            wait = 0;
            return true;
        }
    }

    /**
     * Searched by findRecord. Column 0 holds a script ID and column 5 + rangeA[phase] holds the
     * sprite to draw.
     */
    public static int[][] unitTable = null;

    /**
     * An event is accepted only where it is listed for the current state, and then it becomes the
     * new state, so event numbers double as state numbers. Unlisted events are ignored and set no
     * dirty flags. States 6 and 7 accept only 8, which state 1 also accepts.
     */
    public void handleEvent(int eventType) {
        int changed = 0;
        switch (state) {
        case 0:
            switch (eventType) {
            case 1:
                // Fills the phase 1 and 2 sprite arrays from the template.
                loadStats();
                progressCounter = 0;
                changed = 1;
                break;
            default:
            }
            break;
        case 1:
            switch (eventType) {
            case 2:
                collectReward(progressCounter);
                playCue();
                changed = 1;
                break;
            case 8:
                changed = 1;
                break;
            default:
            }
            break;
        case 2:
            switch (eventType) {
            case 2:
               	Session.instance.board.refresh();
                changed = 1;
                break;
            case 3:
                collectReward(progressCounter);
                Session.instance.board.refresh();
                playCue();
                changed = 1;
                break;
            case 6:
                changed = 1;
                break;
            case 7:
                // Uses unitData[0], so a unit in state 2 or 3 must still hold its level record
                // when event 7 arrives.
                Session.instance.finishSlot(unitData[0]);
                changed = 1;
                break;
            default:
            }
            break;
        case 3:
            switch (eventType) {
            case 3:
                phase = 1;
                changed = 1;
                Session.instance.board.refresh();
                break;
            case 4:
                // Moves to the phase 2 sprites, restarts the step timer and stamps lastTick, which
                // blocks tryAdvance on this unit for 8000 ms.
                phase = 2;
                elapsed = 0;
                collectReward(progressCounter);
                playCue();
                lastTick = Session.currentTime();
                changed = 1;
                break;
            case 6:
                changed = 1;
                break;
            case 7:
                Session.instance.finishSlot(unitData[0]);
                changed = 1;
                Session.instance.board.refresh();
                break;
            default:
            }
            break;
        case 4:
            switch (eventType) {
            case 3:
                phase = 1;
                changed = 1;
                Session.instance.board.refresh();
                break;
            case 5:
                // The refill is complete: this moves to the phase 0 sprites and rewards
                // maxProgress + resetProgress scaled by the current scale.
                phase = 0;
                collectReward(resetProgress);
                GameScreen.audio.playEffect(15);
                changed = 1;
                Session.instance.board.refresh();
                break;
            case 6:
                changed = 1;
                break;
            default:
            }
            break;
        case 5:
            switch (eventType) {
            case 3:
                phase = 1;
                changed = 1;
                Session.instance.board.refresh();
                break;
            case 6:
                playCue();
                changed = 1;
                break;
            default:
            }
            break;
        case 6:
        case 7:
            switch (eventType) {
            case 8:
                changed = 1;
                break;
            default:
            }
            break;
        default:
        }
        // The full dirty mask makes the next draw treat every part as changed.
        if (changed == 1) {
            state = eventType;
            markDirty(255);
        }
    }

    /**
     * Fetches only when nothing is cached. The secondary row is looked up by template[5], and only
     * if the main row was found. A missing row leaves template null, and the next call retries.
     */
    public final void loadTemplate() {
        if (template == null) {
            template = Session.findMonsterRowOf(templateId);
            if (template != null) {
                templateExtra = Session.findTrapRow(template[5]);
            }
        }
    }

    /**
     * template[40] is the interval in ms between attempts to advance a neighbour; 0 or less
     * disables it. The local attempted only records whether an attempt was made.
     */
    private void tickProduction(int deltaMs) {
        loadTemplate();
        if(template[40] <= 0) 
        	return;
        
        int attempted = 0;
        int templateType = template[6];
        switch (templateType) {
        case 2:
        case 5:
        case 6:
            // Time accumulates until wait reaches the interval, the attempt runs on the following
            // call, and wait then restarts at 0. Example: with an interval of 1000 and 400 ms
            // frames, wait goes 400, 800, 1200, and the fourth call attempts.
            if (this.wait < template[40]) {
                this.wait += deltaMs;
                break;
            }
            this.wait = 0;
            int neighborSlot = unitData[4] - 52;
            // Only the first key that has a live unit is tried, and the sound plays whether or not
            // tryAdvance accepts.
            for (int k = 0; k < NEIGHBOR_KEYS[neighborSlot].length; k++) {
                if (NEIGHBOR_KEYS[neighborSlot][k] != -1) {
                    int[] neighborData = Session.findLevelObject(NEIGHBOR_KEYS[neighborSlot][k], 1);
                    if (neighborData != null && Session.objectInstances[neighborData[0]] != null) {
                        Unit unit = Session.objectInstances[neighborData[0]];
                        unit.tryAdvance(template, this);
                        attempted = 1;
                        break;
                    }
                }
            }
            break;
        default:
            break;
        }

        if (attempted != 0) {
            int soundEffect = 0;
            switch (templateType) {
            case 2:
                soundEffect = 10;
                break;
            case 5:
                soundEffect = 17;
                break;
            case 6:
                soundEffect = 11;
                break;
            default:
            }

            if (soundEffect > 0) {
                GameScreen.audio.playEffect(soundEffect);
            }
        }
    }

    /**
     * Adds (maxProgress + rewardBase) scaled by the 16.16 scale to the score. Example: maxProgress
     * 100, base -20 and scale 32768 give (80 * 32768) >> 16 = 40. The product must fit in an int,
     * which at scale 65536 limits the sum to 32767.
     */
    private void collectReward(int rewardBase) {
        int reward = maxProgress + rewardBase;
        reward *= scale;
        reward >>= 16;
        Session.addScore(reward);
        progressCounter = 0;
    }

    /**
     * Copies template columns 8-19 into phase 1 and columns 24-35 into phase 2; phase 0 is
     * untouched. A zero column keeps the current value and a negative one sets 0. Columns 9 and 10
     * feed rangeC and rangeB, in that order. Example: template[8] = 12 sets rangeA[1] = 12, while
     * -1 sets it to 0.
     */
    private void loadStats() {
        loadTemplate();

        if (template[8] != 0) {
            rangeA[1] = template[8] > 0 ? template[8] : 0;
        }
        if (template[24] != 0) {
            rangeA[2] = template[24] > 0 ? template[24] : 0;
        }

        if (template[9] != 0) {
            rangeC[1] = template[9] > 0 ? template[9] : 0;
        }
        if (template[25] != 0) {
            rangeC[2] = template[25] > 0 ? template[25] : 0;
        }

        if (template[10] != 0) {
            rangeB[1] = template[10] > 0 ? template[10] : 0;
        }
        if (template[26] != 0) {
            rangeB[2] = template[26] > 0 ? template[26] : 0;
        }

        if (template[11] != 0) {
            rangeD[1] = template[11] > 0 ? template[11] : 0;
        }
        if (template[27] != 0) {
            rangeD[2] = template[27] > 0 ? template[27] : 0;
        }

        if (template[12] != 0) {
            rangeE[1] = template[12] > 0 ? template[12] : 0;
        }
        if (template[28] != 0) {
            rangeE[2] = template[28] > 0 ? template[28] : 0;
        }

        if (template[13] != 0) {
            layerFront[1] = template[13] > 0 ? template[13] : 0;
        }
        if (template[29] != 0) {
            layerFront[2] = template[29] > 0 ? template[29] : 0;
        }

        if (template[14] != 0) {
            layerBack[1] = template[14] > 0 ? template[14] : 0;
        }
        if (template[30] != 0) {
            layerBack[2] = template[30] > 0 ? template[30] : 0;
        }

        if (template[15] != 0) {
            fxOne[1] = template[15] > 0 ? template[15] : 0;
        }
        if (template[31] != 0) {
            fxOne[2] = template[31] > 0 ? template[31] : 0;
        }

        if (template[16] != 0) {
            fxTwo[1] = template[16] > 0 ? template[16] : 0;
        }
        if (template[32] != 0) {
            fxTwo[2] = template[32] > 0 ? template[32] : 0;
        }

        if (template[17] != 0) {
            fxThree[1] = template[17] > 0 ? template[17] : 0;
        }
        if (template[18] != 0) {
            fxFour[1] = template[18] > 0 ? template[18] : 0;
        }
        if (template[33] != 0) {
            fxThree[2] = template[33] > 0 ? template[33] : 0;
        }
        if (template[34] != 0) {
            fxFour[2] = template[34] > 0 ? template[34] : 0;
        }

        if (template[19] != 0) {
            effectIds[1] = template[19] > 0 ? template[19] : 0;
        }
        if (template[35] != 0) {
            effectIds[2] = template[35] > 0 ? template[35] : 0;
        }
    }

    /**
     * Handles a tap and returns 0 when refused, 2 for a partial tap, or 1 when event 4 was sent. A
     * type-7 template refuses while the phase's animated effect sprite is on frame 0. Types 1 and
     * 11 need 2 and 3 taps; earlier taps restart the slot action. Every other type sends event 4
     * on the first tap. The paused flag it sets stops draining in update and enables the state 4
     * refill.
     */
    public int activate() {
        boolean allowed = true;
        int result = 0;
        if (template[6] == 7) {
            int effectId = effectIds[phase];
            AbstractSprite sprite = GameScreen.renderer.getSprite(effectId);
            if (sprite != null && sprite instanceof AnimatedSprite) {
                AnimatedSprite animSprite = (AnimatedSprite) sprite;
                int currentFrame = animSprite.getCurrentFrame();
                allowed = currentFrame != 0;
            }
        }

        if (allowed) {
            tapCount++;
            paused = true;
            result = 1;

            switch (template[6]) {
            case 1:
                if (tapCount < 2) {
                    paused = false;
                    result = 2;
                    waiting = false;
                    Session.instance.startUnitAction(this, unitData, false);
                } else {
                    handleEvent(4);
                }
                break;

            case 11:
                if (tapCount < 3) {
                    paused = false;
                    result = 2;
                    waiting = false;
                    Session.instance.startUnitAction(this, unitData, false);
                } else {
                    handleEvent(4);
                }
                break;

            default:
                handleEvent(4);
                break;
            }

            markDirty(255);
        }

        return result;
    }

    public void update(int deltaMs) {

        // A state 8 unit or a suspended session advances no timers at all this frame.
        if (state == 8 || Session.suspended) {
            return;
        }
        loadTemplate();

        int previousScale = scale;
        boolean scaleChanged = false;

        // Outside state 5 the scale steps once per second by 1092, about 1/60 of 1.0. It rises
        // toward 1.0 when unitData[11] bit 1 is set and otherwise falls toward 0. Milliseconds
        // past 1000 are dropped.
        if (state != 5) {
            tickAccumulator += deltaMs;
            if (tickAccumulator >= 1000) {
                tickAccumulator = 0;
                
                if (unitData != null && (unitData[11] & 0x2) > 0) {
                    setScale(Math.min(65536, scale + 1092));
                } else {
                    setScale(Math.max(0, scale - 1092));
                }
            }

            // True only on the frame the scale first reaches 0; type-3 templates use it to advance
            // a neighbour.
            if (previousScale > 0 && scale == 0) {
                scaleChanged = true;
            }
        }

        boolean zoneChanged = false;
        // Scale 0-20971 (up to about 0.32) is zone 2, up to 42598 (about 0.65) is zone 1, and
        // anything above is zone 3; e.g. 30000 is zone 1. Because zone starts at 0, the first
        // update with a non-negative scale reports a change.
        if (scale >= 0 && scale <= 20971) {
            if (zone != 2) {
                zone = 2;
                zoneChanged = true;
            }
        } else if (scale > 20971 && scale <= 42598) {
            if (zone != 1) {
                zone = 1;
                zoneChanged = true;
            }
        } else if (scale > 42598) {
            if (zone != 3) {
                zone = 3;
                zoneChanged = true;
            }
        }

        // States 1-3 lower progress by template[3] every template[4] ms while not paused.
        switch (state) {
        case 1:
        case 2:
        case 3:
            if (template != null && !paused) {
                elapsed += deltaMs;
                if (elapsed >= template[4]) {
                    elapsed = 0;
                    int decrement = template[3];
                    setProgress(Math.max(0, progress - decrement));
                    progressCounter -= decrement;
                    // When progress empties, a type-7 template tries every level object, refills
                    // to maxProgress and holds session ticks for 60. Any other type ends the unit:
                    // in state 1 it is removed and moved to state 8, and in states 2 and 3 it gets
                    // event 7.
                    if (progress == 0) {
                        if (template[6] == 7) {
                            int[][] levelObjects = Session.levelObjects;
                            for (int ly = 0; ly < levelObjects.length; ly++) {
                                Unit unit = Session.objectInstances[levelObjects[ly][0]];
                                if (unit != null) {
                                    unit.tryAdvance(template, this);
                                    GameScreen.audio.playEffect(19);
                                }
                            }
                            setProgress(maxProgress);
                            Session.instance.pauseTicks = 60;
                        } else {
                        	switch(state) {
                        	case 1:
                        		Session.removeActiveUnit(serialNumber, 1);
                        		handleEvent(8);
                        		Session.instance.finishSlot(-1);
                        		break;
                        	default:
                        		handleEvent(7);
                        		break;
                        	}
                        }
                    }
                }
            }

            // Type-3 templates advance the first live neighbour, and only on the frame the scale
            // hits 0.
            if (template != null && template[6] > 0 && state != 1) {
                switch (template[6]) {
                case 3:
                    if (scaleChanged) {
                        int neighborSlot = unitData[4] - 52;
                        for (int k = 0; k < NEIGHBOR_KEYS[neighborSlot].length; k++) {
                            if (NEIGHBOR_KEYS[neighborSlot][k] != -1) {
                                int[] neighborData = Session.findLevelObject(NEIGHBOR_KEYS[neighborSlot][k], 1);
                                if (neighborData != null && Session.objectInstances[neighborData[0]] != null) {
                                    Unit unit = Session.objectInstances[neighborData[0]];
                                    unit.tryAdvance(template, this);
                                    GameScreen.audio.playEffect(18);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
            }
            break;

        case 4:
            // State 4 raises progress by templateExtra[2] every templateExtra[3] ms while paused,
            // capped at maxProgress. Example: 90 + 15 with a cap of 100 gives 100. Reaching the
            // cap sets slot state 4 and fires event 5, except for type 9.
            if (template != null && paused && templateExtra != null) {
                elapsed += deltaMs;
                if (elapsed >= templateExtra[3]) {
                    elapsed = 0;
                    int increment = templateExtra[2];
                    setProgress(Math.min(maxProgress, progress + increment));
                    progressCounter += increment;
                    if (progress == maxProgress) {
                        if (template[6] != 9) {
                            Session.instance.setSlotState(unitData[9], 4);
                            handleEvent(5);
                            Session.instance.pauseTicks = 60;
                        }
                    }
                }
            }
            break;
        case 6:
        case 7:
            // Releases the slot and level record once, then moves to state 8, where update stops.
            if (unitData != null) {
                Session.clearSlot(unitData[0]);
                unitData = null;
            }
            handleEvent(8);
            break;
        default:
            break;
        }

        // Progress at or below 10485/65536 (about 16%) of maxProgress counts as low. Example: 15
        // of 100 gives (15 << 16) / 100 = 9830, which is low. While low, blink flips every 250 ms
        // and sound 16 plays on each on-to-off flip unless paused.
        if ((progress << 16) / maxProgress <= 10485) {
            if (blinkTimer >= 250) {
                if (blink && !paused) {
                    GameScreen.audio.playEffect(16);
                }
                blink = !blink;
                blinkTimer = 0;
            } else {
                blinkTimer += deltaMs;
            }
        } else {
            blink = true;
        }

        if (state == 2 || state == 3) {
            tickProduction(deltaMs);
        }

        // Zone 3 sets bit 8 of props[7] and advances the animation every 5000 ms spent there.
        // Entering zone 2 or 1 clears those bits and resets the streak.
        AbstractSprite sprite = GameScreen.renderer.getSprite(scriptId);
        if (sprite != null && sprite instanceof AnimatedSprite) {
            if (zoneChanged && zone == 2) {
                streakMs = 0;
                // Masking with -25 clears bits 8 and 16 of props[7]. 262144 is 4.0 in 16.16.
                sprite.props[7] = sprite.props[7] & -25;
                sprite.props[10] = 262144;
            } else if (zoneChanged && zone == 1) {
                streakMs = 0;
                sprite.props[7] = sprite.props[7] & -25;
                sprite.props[10] = 0;
            } else if (zone == 3) {
                sprite.props[7] = sprite.props[7] | 8;
                sprite.props[10] = 0;
                streakMs += deltaMs;
                if (streakMs >= 5000) {
                    AnimatedSprite animatedSprite = (AnimatedSprite) sprite;
                    animatedSprite.advance();
                    streakMs = 0;
                }
            }
        }

        // On a zone change, the phase's rangeE and rangeD sprites get props[10] of 3.0 in zone 2,
        // 0.5 in zone 3 and 1.0 in zone 1.
        if (zoneChanged && state != 1) {
            AbstractSprite spriteA = GameScreen.renderer.getSprite(rangeE[phase]);
            AbstractSprite spriteB = GameScreen.renderer.getSprite(rangeD[phase]);
            int scaleA = 65536;
            switch (zone) {
            case 2:
                scaleA = 196608;
                break;
            case 3:
                scaleA = 32768;
            }
            if (spriteA != null && spriteA instanceof AnimatedSprite) {
                spriteA.props[10] = scaleA;
            }
            if (spriteB != null && spriteB instanceof AnimatedSprite) {
                spriteB.props[10] = scaleA;
            }
        }

        // Checked again because this same update may have moved the unit to state 8.
        if (state != 8) {
            int[] record = findRecord(scriptId);
            if (record != null) {
                int spriteId = record[5 + rangeA[phase]];
                AbstractSprite targetSprite = GameScreen.renderer.getSprite(spriteId);
                if (targetSprite != null && targetSprite instanceof AnimatedSprite) {
                    // Outside state 1 this reads unitData[0], so unitData must be set in those
                    // states.
                    targetSprite.props[6] = state == 1 ? 0 : unitData[0];
                }

                // Bit 16 is set only when the renderer reports an advance, while bit 32 is set on
                // every frame that reaches here.
                if (GameScreen.renderer.advanceSprite(spriteId, deltaMs)) {
                    markDirty(16);
                }
            }
            GameScreen.renderer.advanceSprite(effectIds[phase], deltaMs);
            markDirty(32);
        }
    }

    /**
     * Flag bits: 4 front layer, 8 back layer (both skipped in state 1), 16 script sprite and its
     * effects, 32 effect, 64 progress bar, 128 scale bar, 16777216 progress-bar offset. Dirty bits
     * are cleared, except in state 1 when none of 32, 64 or 128 (mask 224) is set.
     */
    public void draw(int cellW, int cellH, Graphics g, int flags) {
        if (state != 1) {
            if ((flags & 4) != 0) {
                GameScreen.renderer.drawSprite(layerFront[phase], cellW, cellH, g, 0);
            }
            if ((flags & 8) != 0) {
                GameScreen.renderer.drawSprite(layerBack[phase], cellW, cellH, g, 0);
            }
        }

        drawOverlays(cellW, cellH, g, flags);
        if (state != 1) {
            clearDirty();
        } else if ((flags & 224) != 0) {
            clearDirty();
        }
    }

    /**
     * Draws only when the slot state for unitData[9] is 1 and the unit is in state 2, 3 or 5. In
     * state 3, waiting picks between two icons.
     */
    public void drawIcon(int cellW, int cellH, Graphics g) {
        int slotState = Session.instance.getSlotState(unitData[9]);
        if (slotState == 1) {
            int iconId = 0;
            switch (state) {
            case 2:
                iconId = 1490;
                break;
            case 3:
                if (waiting) {
                    iconId = 1470;
                } else {
                    iconId = 1480;
                }
                break;
            case 5:
                iconId = 1460;
                break;
            default:
                break;
            }

            if (iconId > 0) {
                g.translate(cellW, cellH);
                GameScreen.renderer.drawSprite(iconId, 0, 0, g, 0);
                g.translate(-cellW, -cellH);
            }
        }
    }

    /**
     * Every return path undoes the translation, so the caller's Graphics origin is left as it was.
     */
    private void drawOverlays(int cellW, int cellH, Graphics g, int flags) {
        g.translate(cellW, cellH);
        if ((flags & 16) != 0) {
            int[] record = findRecord(scriptId);
            if (record == null) {
                g.translate(-cellW, -cellH);
                return;
            }

            int spriteId = record[5 + rangeA[phase]];
            AbstractSprite mainSprite = GameScreen.renderer.getSprite(spriteId);
            if (mainSprite != null && mainSprite instanceof AnimatedSprite) {
                mainSprite.props[6] = this.state == 1 ? 0 : this.unitData[0];
            }
            GameScreen.renderer.drawSprite(spriteId, 0, 0, g, 0);
            GameScreen.renderer.drawSprite(fxThree[phase], 0, 0, g, 0);
            GameScreen.renderer.drawSprite(fxFour[phase], 0, 0, g, 0);
            // These two are drawn at cellW, cellH on top of the translation, that is, at twice the
            // cell offset.
            GameScreen.renderer.drawSprite(fxTwo[phase], cellW, cellH, g, 0);
            GameScreen.renderer.drawSprite(fxOne[phase], cellW, cellH, g, 0);
            GameScreen.renderer.drawSprite(rangeC[phase], 0, 0, g, 0);
        }

        if ((flags & 32) != 0) {
            GameScreen.renderer.drawSprite(effectIds[phase], 0, 0, g, 0);
        }

        if (((flags & 128) != 0 || (flags & 64) != 0) && blink) {
            AbstractSprite progressTrack = GameScreen.renderer.getSprite(1530);
            int xOffset = 0;
            // Bit 24 offsets the progress bar by half of the track's props[7] and skips the scale
            // bar, so sprite 1530 must exist in that case.
            if ((flags & 16777216) != 0) {
                xOffset = progressTrack.props[7] / 2;
            } else if ((flags & 128) != 0) {
                AbstractSprite scaleBar = GameScreen.renderer.getSprite(1510);
                if (scaleBar != null) {
                    // props[9] gets the complement of scale, e.g. 49152 gives 16384.
                    scaleBar.props[9] = 65536 - scale;
                    GameScreen.renderer.drawSprite(1510, 0, 0, g, 0);
                }
            }
            if ((flags & 64) != 0) {
                // Sprite 1520 is drawn with the offset flag, or when progress is low by the same
                // 10485 threshold used in update.
                if ((flags & 16777216) != 0 || (progress << 16) / maxProgress <= 10485) {
                    GameScreen.renderer.drawSprite(1520, xOffset, 0, g, 0);
                }
                if (progressTrack != null) {
                    // The complement of the progress fraction: 25 of 100 gives 65536 - 16384 =
                    // 49152.
                    progressTrack.props[9] = 65536 - (progress << 16) / maxProgress;
                    GameScreen.renderer.drawSprite(1530, xOffset, 0, g, 0);
                }
            }
        }
        g.translate(-cellW, -cellH);
    }

    /**
     * Linear search on column 0 that returns the first matching row, or null when the table is
     * unset or nothing matches.
     */
    private static int[] findRecord(int scriptId) {
        if (unitTable != null) {
            for (int r = 0; r < unitTable.length; r++) {
                if (unitTable[r][0] == scriptId) {
                    return unitTable[r];
                }
            }
        }
        return null;
    }

    /**
     * Sound 7 by default, 9 for type 4 and 20 for type 9; template must already be loaded.
     */
    public void playCue() {
        int soundId = 7;
        switch (template[6]) {
        case 4:
            soundId = 9;
            break;
        case 9:
            soundId = 20;
            break;
        }
        GameScreen.audio.playEffect(soundId);
    }

    /**
     * Sets dirty bit 64 so that draw can tell progress changed.
     */
    public void setProgress(int value) {
        progress = value;
        markDirty(64);
    }

    /**
     * Sets dirty bit 128 so that draw can tell the scale changed.
     */
    public void setScale(int value) {
        scale = value;
        markDirty(128);
    }

    private void markDirty(int flags) {
        dirtyFlags |= flags;
    }

    public void clearDirty() {
        dirtyFlags = 0;
    }
}
