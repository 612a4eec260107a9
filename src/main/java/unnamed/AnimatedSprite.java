package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite animated by a small command interpreter that steps through shared frame sprites.
 */
public final class AnimatedSprite extends AbstractSprite {

  public AbstractSprite[] sprites = null; // Shared frames 
  public int[][] commands = null; // Array of command data
  private int maxFrames;
  private int[] frameTimers;
  public int[] frameIndex;
  public AnimationListener listener = null;
  public int animId = 0;

  /**
   * Create a new AnimatedSprite, specifying the maximum number of commands and the number of animation slots
   */
  public AnimatedSprite(int numCMDs, int numFrames) {
    // Each command row is read as five ints: [0] type, [1] sprite index or jump target, [2]
    // duration, and [3] and [4] the x and y draw offsets. addCommand stores the caller's array, so
    // it needs at least five entries.
    this.commands = new int[numCMDs][5];
    this.maxFrames = numFrames;
    this.frameTimers = new int[numFrames];
    this.frameIndex = new int[numFrames];
  }

  /**
   * Get the current command index of the active slot
   */
  public final int getCurrentFrame() {
    int curId = currentSlot();
    return this.frameIndex[curId];
  }

  /**
   * Get the active animation slot (props[6], or 0 when out of range)
   */
  public final int currentSlot() {
    // An out-of-range slot falls back to slot 0.
    if (this.props[6] < maxFrames) {
      return this.props[6];
    } else {
      return 0;
    }
  }

  /**
   * Jump to the next frame (without waiting for its interval, etc)
   */
  public final void advance() {
    int curId = currentSlot();
    this.frameTimers[curId] = 0;
    this.frameIndex[curId]++;
    // Running past the last command clamps back to it. Bit 2 of props[7] makes the end notification
    // fire only once until reset clears it.
    if (this.frameIndex[curId] >= props[8]) {
      this.frameIndex[curId]--;
      if ((this.props[7] & 4) == 0) {
        this.props[7] = this.props[7] | (1 << 2);
        if (this.listener != null) {
          this.listener.onAnimationEnd(props[1], this.animId);
        }
      }
    }

    // A type-2 command jumps to the command index it holds
    if (this.commands[frameIndex[curId]][0] == 2) {
      this.frameIndex[curId] = this.commands[this.frameIndex[curId]][1];
    }
  }

  /**
   * Render the animated sprite at x, y - at the current state / frame of animation
   */
  public final void paint(int x, int y, Graphics g, int anchor) {
    // Bit 0 is set by load, so nothing is drawn before the sprites are resolved.
    if ((this.props[7] & 1) == 0) {
      return;
    }

    int curId = currentSlot();
    // A negative index, set when a type-1 jump lands past the end, stops both drawing and
    // updating.
    if (this.frameIndex[curId] < 0) {
      return;
    }

    if (this.sprites.length == 0) {
      return;
    }

    // Render the current frame of animation
    if (this.commands[this.frameIndex[curId]][0] == 4) {
      // Type-4 commands draw nothing
    } else {
      // Draw the active command's frame at its offset
      this.sprites[this.commands[this.frameIndex[curId]][1]].paint(x + this.commands[this.frameIndex[curId]][3], y
          + this.commands[this.frameIndex[curId]][4], g, anchor);
    }
  }

  /**
   * Update frame data, and potentially programmatic state, of the object
   */
  public final boolean update(int delta) {
    int curId = currentSlot();
    int prevFrame = this.frameIndex[curId];

    if (this.frameIndex[curId] < 0) {
      return false;
    }

    if (this.props[10] > 0) {
      // Speed factor in 16.16 fixed point, where 65536 is normal speed. Delta 40 with props[10] at
      // 32768 gives 20. Zero or negative leaves delta unscaled.
      delta = (delta * this.props[10]) >> 16;
    }

    // Keep processing flow commands until one clears the run flag.
    this.props[7] = this.props[7] | (1 << 1);
    // Type 1 and 2 commands keep the run flag set and are followed at once. A jump chain must
    // therefore reach a type 0 or 4 command, or a type 1 jump past the end, or this loop never
    // exits.
    while ((this.props[7] & 2) > 0) { // Loop while the run flag is set.
      int[] currentCommand = this.commands[this.frameIndex[curId]];
      switch (currentCommand[0]) {

        // 1 is the type for a frame token
        case 1: {
          // Jump to the frame specified
          this.frameIndex[curId] = currentCommand[1];
          if (this.frameIndex[curId] >= props[8]) {
            this.frameIndex[curId] = -1;
            // Stopped: clear the run flag so the loop ends.
            this.props[7] = this.props[7] & (~(1 << 1));
          }
          break;
        }

        // 4 holds for currentCommand[2] time, then steps on (wrapping to the first command)
        case 4: {
          if (this.frameTimers[curId] < currentCommand[2]) {
            this.frameTimers[curId] += delta;
          } else {
            this.frameTimers[curId] = 0;
            this.frameIndex[curId]++;
            if (this.frameIndex[curId] >= props[8]) {
              this.frameIndex[curId] = 0;
            }
          }
          // Always reports a change. It wraps to the first command instead of ending, so a type 4
          // command keeps the animation cycling.
          return true;
        }

        // 0 sprite token
        case 0: {
          // Check for an invalid command
          if (currentCommand[1] < 0) {
            return false;
          }

          // Wait while flag 8 is set or the frame's duration has not yet elapsed, then proceed to the next command.
          if ((this.props[7] & 8) > 0 || (currentCommand[2] > 0 && this.frameTimers[currentSlot()] < currentCommand[2])) {
            this.frameTimers[currentSlot()] += delta;
            this.props[7] = this.props[7] & (~(1 << 1));
            break;
          } else if (currentCommand[2] == 0) {
            // A sprite with a duration of 0 stays on this frame.
            this.props[7] = this.props[7] & (~(1 << 1));
            break;
          } else {
            // The overshoot is dropped. With duration 100 and delta 40, the timer reads 40, 80,
            // 120, and the step happens on the fourth update.
            this.frameTimers[currentSlot()] = 0;
            this.frameIndex[curId]++;
            if (this.frameIndex[curId] >= props[8]) {
              // Stay on the last command and notify the listener once
              this.frameIndex[curId]--;
              if ((this.props[7] & 4) == 0) {
                this.props[7] = this.props[7] | (1 << 2);
                if (this.listener != null) {
                  this.listener.onAnimationEnd(props[1], this.animId);
                }
              }
            }
          }
          break;
        }

        case 2: {
          // Jump to another frame. That's all.
          this.frameIndex[curId] = this.commands[this.frameIndex[curId]][1];
          break;
        }
      }
    }

    // Only index changes count; time passing within a frame returns false.
    if (prevFrame != this.frameIndex[curId]) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Register a new command with the interpreter
   */
  public final void addCommand(int[] cmd) {
    if (props[8] < this.commands.length) {
      this.commands[props[8]++] = cmd;
      // Count sprite commands
      if (cmd[0] == 0) {
        props[9]++;
      }
    }
  }

  /**
   * Resolve the referenced sprites and remap the sprite commands to local indices
   */
  public final void load() {
    Integer slot;
    // Get all referenced sprite slots
    Hashtable spriteTable = new Hashtable(props[9]);
    for (int i = 0; i < props[8]; i++) {
      int[] cmd = this.commands[i];
      if (cmd[0] == 0) {
        slot = new Integer(cmd[1]);
        // Each referenced id is looked up once. An id with no sprite marks its command with -1.
        if (!spriteTable.containsKey(slot)) {
          AbstractSprite ptr = GameScreen.renderer.getSprite(cmd[1]);
          if (ptr != null) {
            spriteTable.put(slot, ptr);
          } else {
            cmd[1] = -1;
          }
        }
      }
    }

    // Prepare sprites beforehand so that it can be populated based on the indexes
    this.sprites = new AbstractSprite[spriteTable.size()];
    int cnt = 0;
    for (Enumeration e = spriteTable.elements(); e.hasMoreElements(); cnt++) {
      this.sprites[cnt] = (AbstractSprite) e.nextElement();
    }
    spriteTable.clear();

    // Run back through the sprite commands and reset the index to the local index they'll be drawn with
    for (int i = 0; i < props[8]; i++) {
      int[] cmd = this.commands[i];
      if (cmd[0] == 0) {
        cmd[1] = findSpriteIndex(cmd[1]);
      }
    }
    // Marks the sprite as drawable for paint.
    this.props[7] = this.props[7] | (1 << 0);
  }

  /**
   * Return the internal index of a sprite having the given ID
   */
  private int findSpriteIndex(int id) {
    for (int i = 0; i < this.sprites.length; i++) {
      // Compare ignoring bit 27
      if ((this.sprites[i].props[1] & 0xF7FFFFFF) == (id & 0xF7FFFFFF)) {
        return i;
      }
    }
    // An unmatched id falls back to the first sprite.
    return 0;
  }

  /**
   * Destroy resources to prepare for garbage collection
   */
  public final void dispose() {
    for (int i = 0; i < this.sprites.length; i++) {
      this.sprites[i] = null;
    }
    this.sprites = null;

    for (int i = 0; i < this.props[8]; i++) {
      this.commands[i] = null;
    }
    this.commands = null;

    super.dispose();
  }

  /**
   * Reset the sprite's animation back to the first frame
   */
  public final void reset() {
    int curId = currentSlot();
    this.frameIndex[curId] = 0;
    this.props[7] = this.props[7] & ~(1 << 2);
    this.frameTimers[curId] = 0;
  }

  /**
   * Get the overall width of all sprites making up this AnimatedSprite
   */
  public final int getWidth() {
    // A positive props[4] is a fixed width that overrides the computed one. Before load, props[4] is
    // returned as is.
    if (this.props[4] > 0 || this.sprites == null) {
      return this.props[4];
    }
    int widths[] = new int[this.sprites.length];
    int offsets[] = new int[this.sprites.length];
    for (int i = 0; i < this.sprites.length; i++) {
      widths[i] = this.sprites[i].getWidth();
      offsets[i] = this.sprites[i].props[2];
    }
    return AbstractSprite.combine(widths, offsets);
  }

  /**
   * Get the overall height of all sprites making up this AnimatedSprite
   */
  public final int getHeight() {
    if (this.props[5] > 0 || this.sprites == null) {
      return this.props[5];
    }
    int heights[] = new int[this.sprites.length];
    int offsets[] = new int[this.sprites.length];
    for (int i = 0; i < this.sprites.length; i++) {
      heights[i] = this.sprites[i].getHeight();
      offsets[i] = this.sprites[i].props[3];
    }
    return AbstractSprite.combine(heights, offsets);
  }
}
