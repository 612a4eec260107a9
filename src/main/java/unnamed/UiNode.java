/*
 * A tree of UI nodes in which the type in props[0] decides how each node is laid out, how it is
 * painted and how it answers keys. Container nodes of types 1, 7, 8 and 14 gain children through
 * runAction, which first checks the child's flag bits against the game state. paint walks the tree
 * from the root and translates the Graphics origin for list and paged-text nodes. onKey searches
 * the tree with findByType for the focused list (type 7) and the soft-key bars (type 4), then
 * turns keys into focus moves, option cycling, multi-tap text entry or commands sent to the shared
 * GameScreen. Displayed strings pass through replaceAttributes, which substitutes %-codes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Every method returns early unless guard18 / guard19 still match SplashCanvas.encodedKeys.
public final class UiNode
{
    /**
     * Shared by every node. paint returns without drawing anything while renderer or canvas is
     * still null.
     */
    public static Renderer renderer             = null;
    public static Canvas canvas                 = null;
    /**
     * Receives the commands, menu pops and string lookups of every node. onKey and the paint paths
     * call it without a null check.
     */
    public static GameScreen screen             = null;
    /**
     * For lists (type 7), props[8] is the y for the next child, props[10] the capacity, props[11]
     * the width, props[13] the focused index, props[14] the row height and props[15] the highlight
     * colour. For input boxes (type 10), props[8] is the cursor length, props[9] the last digit
     * key, props[16] the maximum length, props[17] the entry mode and props[18] the multi-tap
     * index. In flags, bit 1 hides the node and bit 4 marks focus.
     */
    public int[] props;                         // 0-type, 1-anchor, 2-screen alignment, 3-x, 4-y, 5-flags; the rest depends on the type
    /**
     * Set by addChild and cleared for a whole subtree by detach.
     */
    public UiNode       parent          = null;
    /**
     * Holds up to two string ids. addTextId fills it only for types 4, 5, 8 and 9, and
     * paintTextLine picks the entry at index props[10].
     */
    public int[]        textIds         = new int[2];
    private int         textCount       = 0;
    /**
     * Created by the first successful addChild with that call's capacity. Later capacities are
     * ignored, and childCount counts the filled slots from the front.
     */
    public UiNode[]     children        = null;
    private int         childCount      = 0;
    /**
     * Created at construction only for type 10. Other nodes get it from setText or lazily from a
     * %T code in replaceAttributes.
     */
    public StringBuffer text            = null;
    /**
     * Holds the sprite id last painted by a type 2 node.
     */
    public static int imageId;
    // The multi-tap letters of keys 0 to 9: nine slots a key, the key's digit among them, '\0' after the last.
    private static final char[][] ITEM_CHARS = {
        " 0\0\0\0\0\0\0\0".toCharArray(), ".,-!?1\0\0\0".toCharArray(), "ABC2\0\0\0\0\0".toCharArray(),
        "DEF3\0\0\0\0\0".toCharArray(), "GHI4\0\0\0\0\0".toCharArray(), "JKL5\0\0\0\0\0".toCharArray(),
        "MNO6\0\0\0\0\0".toCharArray(), "PQRS7\0\0\0\0".toCharArray(), "TUV8\0\0\0\0\0".toCharArray(),
        "WXYZ9\0\0\0\0".toCharArray() };
    /**
     * Set when the right key opens a new cursor slot in an input box. While it is set, appendDigit
     * does not advance props[8] itself, and deleteChar clears it.
     */
    public boolean justAdvanced = false;
    public static int guard18 = 57486;
    public static int guard19 = 30518;

    // The node type decides how many slots props gets.
    public UiNode(int type)
    {
        // Every type gets ten base slots plus a type-specific extra, so the highest index read for
        // that type exists. For example, a type 3 bar gets 21 slots so paintBar can read props[10]
        // to props[20], and a type 10 input gets 19 so props[18] is valid. Types not listed, such
        // as 11, keep only ten slots.
        int size = 10;
        switch (type)
        {
            case 1:
                size += 2;
            break;
            case 2:
                ++size;
            break;
            case 3:
                size += 11;
            break;
            case 4:
                size += 5;
            break;
            case 5:
                size += 2;
            break;
            case 6:
                size += 4;
            break;
            case 7:
                size += 7;
            break;
            case 8:
                size += 6;
            break;
            case 9:
                size += 3;
            break;
            case 10:
                size += 9;
                text = new StringBuffer();
            break;
            case 14:
                size += 6;
            break;
        }
        this.props = new int[size];
        this.props[0] = type;
        // An input box starts with cursor length 0 and tap index -1. The right key also resets
        // props[18] to -1, and appendDigit overwrites the index before it looks up a letter for a
        // new digit.
        if (type == 10) {
            this.props[18] = -1;
            this.props[8] = 0;
            return;
        }
        // For a type 14 paged text node, props[14] is the current page and props[15] the last page
        // index, which starts at -1.
        if (type == 14)
            this.props[15] = -1;
    }

    /**
     * Clears the parent link of this node and of every node below it, recursively. The children
     * arrays are kept, so the tree can still be walked downward.
     */
    public final void detach()
    {
        if (guard18 != SplashCanvas.encodedKeys[18])
            return;
        this.parent = null;
        int i = 0;
        while (i < this.childCount)
            this.children[i++].detach();
    }

    /**
     * Adds child to this container if the child's condition bits allow it. The child's flags
     * (props[5]) decide whether it may appear at all, and this node's type decides the capacity
     * and layout.
     */
    public final void runAction(UiNode child)
    {
        if (guard18 != SplashCanvas.encodedKeys[18])
            return;
        int flags = child.props[5];
        // bits 11..24 make the child depend on the game state, bit 31 inverts the result
        if ((flags & 0x1fff800) != 0) {
            // Every condition bit that is set must pass, so the checks combine with AND. For
            // example, flags 0x800 | 0x40000 need item 0 unlocked and audio enabled. Bit 31 flips
            // the combined result, so such a child is added only when at least one of its
            // conditions fails.
            boolean enable = true;
            if ((flags & 2048) > 0 && !GameScreen.instance.isUnlocked(0))
                enable = false;
            if ((flags & 524288) > 0 && !GameScreen.hasCatalogUrl)
                enable = false;
            if ((flags & 4096) > 0 && (GameScreen.operatorCode != 141 || GameScreen.playingOffline))
                enable = false;
            if ((flags & 8192) > 0 && (GameScreen.operatorCode != 106 || GameScreen.playingOffline))
                enable = false;
            if ((flags & 16384) > 0 && (GameScreen.operatorCode != 147 || GameScreen.playingOffline))
                enable = false;
            // Bits 32768, 65536 and 131072 select one of three session stages: before the first
            // stage is done, after it but before the last stage is done, and after the last stage
            // is done.
            if ((flags & 32768) > 0 && (Session.firstStageDone || Session.lastStageDone))
                enable = false;
            if ((flags & 65536) > 0 && (!Session.firstStageDone || Session.lastStageDone))
                enable = false;
            if ((flags & 131072) > 0 && !Session.lastStageDone)
                enable = false;
            if ((flags & 262144) > 0 && !GameScreen.audio.enabled)
                enable = false;
            if ((flags & 1048576) > 0 && !GameScreen.instance.isUnlocked(29))
                enable = false;
            if ((flags & 2097152) > 0 && !GameScreen.instance.isUnlocked(30))
                enable = false;
            if ((flags & 4194304) > 0 && (GameScreen.operatorCode == 0 || GameScreen.playingOffline))
                enable = false;
            if ((flags & 8388608) > 0 && GameScreen.instance.screenState != 6)
                enable = false;
            if ((flags & 16777216) > 0 && GameScreen.getCurrentMenuId() != 215)
                enable = false;
            if ((flags & Integer.MIN_VALUE) != 0)
                enable = !enable;
            if (!enable)
                return;
        }

        // Types 1 and 7 take their capacity from props[10], type 8 collects its options up to
        // props[13], and type 14 holds a single child. Nodes of any other type ignore the child.
        switch (this.props[0])
        {
            case 1:
            {
                this.addChild(child, this.props[10]);
            }
            return;
            case 7:
            {
                if (this.addChild(child, this.props[10])) {
                    // The first child added to a list gets focus bit 4, which matches the focused
                    // index props[13] that starts at 0.
                    if (this.childCount == 1)
                        child.props[5] |= 4;
                    // Unless bit 32 is set, children are stacked top to bottom. Each child gets
                    // the running y in props[8], which then grows by the fixed row height
                    // props[14] if that is positive, or else by the height of the child's font.
                    // With a row height of 20, three children land at y 0, 20 and 40.
                    if ((this.props[5] & 32) == 0) {
                        child.props[4] = this.props[8];
                        if (this.props[14] > 0) {
                            this.props[8] += this.props[14];
                            return;
                        }
                        this.props[8] += renderer.getHeight(child.props[10]);
                    }
                }
            }
            break;
            case 8:
            {
                this.addChild(child, this.props[13]);
            }
            return;
            case 14:
            {
                this.addChild(child, 1);
            }
            return;
        }
    }

    /**
     * Returns true only when child was stored and linked to this node. The caller lays the child
     * out only in that case. A capacity of 0 always rejects, and once the array is full further
     * children are refused.
     */
    private boolean addChild(UiNode child, int countMax)
    {
        if (guard19 != SplashCanvas.encodedKeys[19])
            return false;
        if (countMax == 0)
            return false;
        if (this.children == null)
            this.children = new UiNode[countMax];
        if (this.childCount < this.children.length) {
            child.parent = this;
            this.children[this.childCount++] = child;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Only types 4, 5, 8 and 9 keep text ids, and at most two of them. Any further ids are
     * silently dropped.
     */
    public final void addTextId(int resID)
    {
        if (guard19 != SplashCanvas.encodedKeys[19])
            return;
        switch (this.props[0])
        {
            case 4:
            case 5:
            case 8:
            case 9:
            {
                if (this.textCount < this.textIds.length)
                    this.textIds[this.textCount++] = resID;
            }
            break;
        }
    }

    /**
     * Walks the whole array rather than childCount, so empty slots are skipped by the null check.
     * Each child gets the same origin.
     */
    private void paintChildren(int origin_x, int origin_y, Graphics g)
    {
        if (guard19 != SplashCanvas.encodedKeys[19])
            return;
        if (this.children != null) {
            for (int index = 0; index < this.children.length; ++index) {
                if (this.children[index] != null)
                    this.children[index].paint(origin_x, origin_y, g);
            }
        }
    }

    public final void onKey(int keyCode)
    {
        if (guard18 != SplashCanvas.encodedKeys[18])
            return;
        UiNode current_inputBox = null;
        UiNode[] result;
        UiNode temp;
        // The focused input box is the child at index props[13] of the first list in tree order,
        // and only if that child is of type 10.
        if ((result = findByType(7)) != null && result[0].children != null && (temp = result[0].children[result[0].props[13]]) != null && temp.props[0] == 10)
            current_inputBox = temp;
        // without a focused input box the number keys act as directions
        if (current_inputBox == null)
            keyCode = mapKeyCode(keyCode);
        switch (keyCode)
        {
            // Soft keys -6 and -7 match bars whose props[12] is 2 or 1 respectively. Only the
            // first bar that matches and is not hidden (flag bit 1 clear) runs its action code
            // from props[13].
            case -7:
            case -6:
            {
                result = findByType(4);
                int key = keyCode == -6 ? 2 : 1;
                if (result != null)
                {
                    boolean lock = false;
                    // lock ends the loop after the first match. Because lock is already true, each
                    // continue below also leaves the loop, which skips the activation step after
                    // the switch.
                    for (int index = 0; index < result.length && !lock; ++index) {
                        if (result[index].props[12] == key && (result[index].props[5] & 1) == 0) {
                            lock = true;
                            UiNode[] result2;
                            int action;
                            switch (action = result[index].props[13])
                            {
                                case 5:
                                case 11:
                                case 13:
                                case 15:
                                case 16:
                                case 17:
                                case 19:
                                case 24:
                                case 25:
                                case 27:
                                case 28:
                                case 29:
                                case 31:
                                case 32:
                                case 33:
                                {
                                    screen.handleCommand(action, 0);
                                }
                                break;
                                case 6:
                                {
                                    screen.popMenus(result[index].props[14]);
                                }
                                continue;
                                case 7:
                                {
                                    if (result[index].props[7] > 0) {
                                        screen.popMenus(result[index].props[7]);
                                    }
                                }
                                continue;
                                case 8:
                                {
                                    screen.handleCommand(action, result[index].props[14]);
                                }
                                continue;
                                case 9:
                                break;
                                case 10:
                                {
                                    // Soft keys are hidden first. The nickname comes from the
                                    // list's first child, and the password from its second child
                                    // unless the operator code is 141, in which case null is
                                    // passed instead.
                                    this.setChildrenActive(false);
                                    result2 = this.findByType(7);
                                    String nick = result2[0].children[0].text.toString();
                                    if (GameScreen.operatorCode == 141)
                                    {
                                        screen.setNickname(nick, null);
                                        continue;
                                    }
                                    String pass = result2[0].children[1].text.toString();
                                    screen.setNickname(nick, pass);
                                }
                                continue;
                                case 12:
                                case 22:
                                {
                                    screen.handleCommand(action, 0);
                                }
                                continue;
                                // The command is sent and the name is saved only when the first
                                // list child holds a non-empty name.
                                case 30:
                                {
                                    result2 = this.findByType(7);
                                    String name = result2[0].children[0].text.toString();
                                    if (name.length() > 0) {
                                        screen.handleCommand(action, 0);
                                        GameScreen.instance.savePlayerName(name);
                                    }
                                }
                                continue;
                                default:
                                continue;
                            }
                            if ((result2 = this.findByType(7)) != null) {
                                this.activate(result2[0]);
                            }
                        }
                    }
                    // Once any bar exists, the key is used up even if no bar matched it.
                    return;
                }
            }
            break;
            // Select activates the focused list row. If there is no list but there are bars, it
            // acts as the -6 soft key.
            case -5:
                if ((result = findByType(7)) != null) {
                    this.activate(result[0]);
                    return;
                }
                if (findByType(4) != null) {
                    onKey(-6);
                    return;
                }
            break;
            // On an option row, right cycles forward. On an input box, right opens a new character
            // slot only when the cursor is at the end and the maximum length is not reached. It
            // resets the tap index so that the next digit starts a fresh character.
            case -4:
                if ((result = findByType(7)) != null && result[0].children != null)
                {
                    UiNode target = result[0].children[result[0].props[13]];
                    switch (target.props[0])
                    {
                        case 8:
                        {
                            nextOption(target);
                        }
                        break;
                        case 10:
                        {
                            if (target.text.length() == target.props[8] && target.text.length() < target.props[16]) {
                                this.justAdvanced = true;
                                ++target.props[8];
                                target.props[18] = -1;
                                return;
                            }
                        }
                        break;
                    }
                    return;
                }
            break;
            case -3:
                // Left steps back through options, or deletes the last character of an input box.
                // In menu 130, emptying the box calls applyActiveState(false).
                if ((result = findByType(7)) != null && result[0].children != null)
                {
                    UiNode target = result[0].children[result[0].props[13]];
                    switch (target.props[0])
                    {
                        case 8:
                        {
                            previousOption(target);
                        }
                        break;
                        case 10:
                        {
                            this.deleteChar(target);
                            if (GameScreen.getCurrentMenuId() == 130 && current_inputBox.text.length() == 0) {
                                this.applyActiveState(false);
                                return;
                            }
                        }
                        break;
                    }
                    return;
                }
            break;
            // Down moves list focus. If there is no list, it pages a type 14 text node forward,
            // clamped to the last page in props[15].
            case -2:
                if ((result = findByType(7)) != null) {
                    moveFocusNext(result[0]);
                    return;
                }
                if ((result = findByType(14)) != null)
                {
                    result[0].props[14] = Math.min(result[0].props[14] + 1, result[0].props[15]);
                    return;
                }
            break;
            case -1:
                // Up moves list focus. If there is no list, it pages back, clamped at page 0.
                if ((result = findByType(7)) != null) {
                    moveFocusPrevious(result[0]);
                    return;
                }
                if ((result = findByType(14)) != null)
                {
                    result[0].props[14] = Math.max(0, result[0].props[14] - 1);
                    return;
                }
            break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Digits reach this case only when an input box is focused, because otherwise
                // mapKeyCode has turned 2, 4, 5, 6 and 8 into directions. In menu 130, the first
                // character typed calls applyActiveState(true).
                if (current_inputBox != null)
                {
                    this.appendDigit(current_inputBox, keyCode);
                    if (GameScreen.getCurrentMenuId() == 130 && current_inputBox.text.length() == 1) {
                        this.applyActiveState(true);
                    }
                }
            break;
            // A delete key code that removes the last character of a focused input box.
            case 8000000:
                if ((result = findByType(7)) != null) {
                    UiNode target = result[0].children[result[0].props[13]];
                    switch (target.props[0])
                    {
                        case 10:
                        {
                            this.deleteChar(target);
                            if (GameScreen.getCurrentMenuId() == 130 && current_inputBox.text.length() == 0) {
                                this.applyActiveState(false);
                            }
                        }
                        break;
                    }
                    return;
                }
            break;
        }
    }

    /**
     * Maps the keypad keys 2, 4, 5, 6 and 8 to the codes onKey treats as up, left, select, right
     * and down. Any other code is returned unchanged.
     */
    private static int mapKeyCode(int keyCode)
    {
        if (guard19 != SplashCanvas.encodedKeys[19])
            return 0;
        switch (keyCode)
        {
            case 50:
                keyCode = -1;
            break;
            case 52:
                keyCode = -3;
            break;
            case 53:
                keyCode = -5;
            break;
            case 54:
                keyCode = -4;
            break;
            case 56:
                keyCode = -2;
            break;
        }
        return keyCode;
    }

    /**
     * Searches depth-first in pre-order, starting with this node, so result[0] is the first match
     * in tree order. It returns null rather than an empty array, and callers test for null before
     * indexing.
     */
    public final UiNode[] findByType(int type)
    {
        if (guard18 != SplashCanvas.encodedKeys[18])
            return null;
        UiNode[] result = null;
        Vector temp = new Vector(1);
        this.collectByType(type, temp);
        if (temp.size() > 0)
        {
            result = new UiNode[temp.size()];
            for (int index = 0; index < temp.size(); ++index) {
                result[index] = (UiNode)temp.elementAt(index);
            }
        }
        return result;
    }

    /**
     * Adds this node before its descendants, which gives pre-order. The whole children array is
     * walked, and null slots are skipped.
     */
    private void collectByType(int type, Vector collector)
    {
        if (guard18 != SplashCanvas.encodedKeys[18])
            return;
        if (this.props[0] == type) {
            collector.addElement(this);
        }
        if (this.children != null && this.childCount > 0)
        {
            for (int child_index = 0; child_index < this.children.length; ++child_index) {
                if (this.children[child_index] != null)
                    this.children[child_index].collectByType(type, collector);
            }
        }
    }

    public final void paint(final int origin_x, final int origin_y, final Graphics g)
    {
        if (guard19 != SplashCanvas.encodedKeys[19])
            return;
        if (UiNode.renderer != null && UiNode.canvas != null)
        {
            // Flag bit 1 hides the node together with its whole subtree.
            if ((this.props[5] & 1) > 0) {
                return;
            }
            // alignX and alignY may overwrite the anchor in props[1] before any drawing code reads
            // it.
            final int st_x = this.alignX(this.props[3]) + origin_x;
            final int st_y = this.alignY(this.props[4]) + origin_y;
            switch (this.props[0])
            {
                case 1:
                {
                    // The root resets translation and clip to the full canvas, so its subtree
                    // starts from absolute coordinates whatever earlier drawing left behind.
                    g.translate(-g.getTranslateX(), -g.getTranslateY());
                    g.setClip(0, 0, UiNode.canvas.getWidth(), UiNode.canvas.getHeight());
                    this.paintChildren(origin_x, origin_y, g);
                }
                return;
                case 2:
                {
                    UiNode.imageId = this.props[10];
                    UiNode.renderer.drawSprite(this.props[10], st_x, st_y, g, this.props[1]);
                }
                return;
                case 3:
                {
                    this.paintBar(st_x, st_y, g);
                }
                return;
                case 4:
                {
                    if (GameScreen.waitState > -1 && GameScreen.getCurrentMenuId() == 220) {
                        return;
                    }
                    this.paintTextLine(g);
                }
                return;
                case 5:
                {
                    int val = 0;
                    // Flag bit 2 passes 256 to drawText. Flag bit 256 takes the string id from
                    // props[8] instead of the first stored text id. The wrap width is props[11] if
                    // it is positive, else the canvas width.
                    if ((this.props[5] & 2) > 0)
                    {
                        val = 256;
                    }
                    int textId;
                    if ((this.props[5] & 256) > 0) {
                        textId = this.props[8];
                    } 
                    else {
                        textId = this.textIds[0];
                    }
                    String txt = this.replaceAttributes(screen.getString(textId));
                    UiNode.renderer.drawText(txt, this.props[10], st_x, st_y, g, this.props[1], val, this.props[11] > 0 ? this.props[11] : UiNode.canvas.getWidth(), 0);
                    UiNode.renderer.getHeight(this.props[10]);
                    return;
                }
                case 6:
                {
                    Gauge.drawGauge(st_x, st_y, this.props[10], this.props[11], this.props[12], this.props[13], g);
                }
                return;
                case 7:
                {
                    // Children of a list are painted relative to the list's aligned position. The
                    // translation is undone afterwards so that siblings are not shifted.
                    g.translate(st_x, st_y);
                    this.paintChildren(0, 0, g);
                    g.translate(-st_x, -st_y);
                }
                return;
                case 8:
                {
                    this.paintItem(st_x, st_y, g);
                }
                return;
                case 10:
                {
                    this.paintInput(st_x, st_y, g);
                }
                break;
                case 14:
                {
                    // Draws the line for page props[14] from GameScreen.textLines using the font
                    // and position of the first child. That font sprite's props[10] is set to 0
                    // first.
                    g.translate(st_x, st_y);
                    final UiNode right_input = this.children[0];
                    TextBlock temp = (TextBlock)UiNode.renderer.getSprite(right_input.props[10]);
                    temp.props[10] = 0;
                    String txt2 = GameScreen.instance.textLines[this.props[14]];
                    int val2 = 0;
                    if ((right_input.props[5] & 2) > 0)
                    {
                        val2 = 256;
                    }
                    UiNode.renderer.drawText(txt2, right_input.props[10], this.alignX(right_input.props[3]), this.alignY(right_input.props[4]), g, right_input.props[1], val2, right_input.props[11] > 0 ? right_input.props[11] : UiNode.canvas.getWidth(), this.props[11]);
                    g.translate(-st_x, -st_y);
                    final int x = UiNode.canvas.getWidth() / 2;
                    final int y = UiNode.canvas.getHeight() - 2;
                    // page arrows
                    if (this.props[14] != 0)
                    {
                        UiNode.renderer.drawText("}", 805306369, x, y - 2, g, 33, 0, 0, 0);
                    }
                    if (this.props[14] >= 0 && this.props[14] < this.props[15])
                    {
                        UiNode.renderer.drawText("{", 805306369, x, y, g, 33, 0, 0, 0);
                        return;
                    }
                }
                break;
            }
            return;
        }
    }

    /**
     * Replaces two-character codes. %N becomes the message text, %T this node's text, %n a
     * newline, %C the string for the operator code, %S string 17 or 16 depending on audio, and %V
     * the MIDlet-Version property or "1.0.0".
     */
    public final String replaceAttributes(final String str)
    {
        if (guard18 != SplashCanvas.encodedKeys[18])
            return null;
        int len = str.length();
        int sb_pos = 0;
        final StringBuffer sb = new StringBuffer(str);
        // i walks the original string while sb_pos tracks the same spot in the edited buffer. For
        // "Hi %N!" with message text "Bob", at i=3 and sb_pos=3 the code "%N" is replaced by "Bob"
        // and sb_pos becomes 6. i then skips past the N, so '!' sits at sb_pos 6.
        int i = 0;
        while (i < len)
        {
            if (str.charAt(i) == '%')
            {
                switch (str.charAt(i + 1))
                {
                    case 'N':
                    {
                        sb.delete(sb_pos, sb_pos + 2);
                        sb.insert(sb_pos, GameScreen.messageText);
                        sb_pos += GameScreen.messageText.length();
                    }
                    break;
                    case 'T':
                    {
                        if (this.text == null)
                        {
                            this.text = new StringBuffer("");
                        }
                        sb.delete(sb_pos, sb_pos + 2);
                        sb.insert(sb_pos, (Object)this.text);
                        sb_pos += this.text.length();
                    }
                    break;
                    case 'n':
                    {
                        sb.delete(sb_pos, sb_pos + 2);
                        sb.insert(sb_pos, '\n');
                        ++sb_pos;
                    }
                    break;
                    case 'C':
                    {
                        sb.delete(sb_pos, sb_pos + 2);
                        final String additional = GameScreen.instance.getString(GameScreen.operatorCode);
                        sb.insert(sb_pos, additional);
                        sb_pos += additional.length();
                    }
                    break;
                    case 'S':
                    {
                        sb.delete(sb_pos, sb_pos + 2);
                        String additional;
                        if (GameScreen.audio.enabled)
                        {
                            additional = GameScreen.instance.getString(17);
                        }
                        else
                        {
                            additional = GameScreen.instance.getString(16);
                        }
                        sb.insert(sb_pos, additional);
                        sb_pos += additional.length();
                    }
                    break;
                    case 'V':
                    {
                        sb.delete(sb_pos, sb_pos + 2);
                        String additional = GameScreen.midlet.getAppProperty("MIDlet-Version");
                        if (additional == null) additional = "1.0.0";
                        sb.insert(sb_pos, additional);
                        sb_pos += additional.length();
                    }
                    break;
                }
                ++i;
            }
            else
            {
                ++sb_pos;
            }
            ++i;
        }
        return sb.toString();
    }

    /**
     * Alignment bit 1 measures x from the right edge and sets the anchor to Graphics.RIGHT (8).
     * Bit 2 measures from the centre and sets HCENTER (1). With a canvas 240 wide, right alignment
     * and x=-10 give 230. props[1] is replaced outright, not combined.
     */
    private int alignX(int x)
    {
        if (guard19 != SplashCanvas.encodedKeys[19])
            return 0;
        int align;
        if ((align = this.props[2]) > 0)
        {
            if ((align & 1) > 0)
            {
                x += UiNode.canvas.getWidth();
                this.props[1] = 8;
            }
            else if ((align & 2) > 0)
            {
                x += UiNode.canvas.getWidth() >> 1;
                this.props[1] = 1;
            }
        }
        return x;
    }

    /**
     * Bit 4 measures y from the bottom with anchor BOTTOM (32), and bit 8 from the middle with
     * VCENTER (2). Since alignY runs after alignX in paint, its anchor is the one that stays in
     * props[1] when both apply.
     */
    private int alignY(int y)
    {
        if (guard19 != SplashCanvas.encodedKeys[19])
            return 0;
        int align;
        if ((align = this.props[2]) > 0)
        {
            if ((align & 4) > 0)
            {
                y += UiNode.canvas.getHeight();
                this.props[1] = 32;
            }
            else if ((align & 8) > 0)
            {
                y += UiNode.canvas.getHeight() >> 1;
                this.props[1] = 2;
            }
        }
        return y;
    }

    private void paintItem(int st_x, int st_y, Graphics g)
    {
        if (guard18 != SplashCanvas.encodedKeys[18])
            return;
        // A focused row (bit 4) uses the alternate font in props[11]. It also gets a full-width
        // strip in the parent list's colour props[15], one row height props[14] tall.
        final int font_type = (this.props[5] & 4) > 0 ? this.props[11] : this.props[10];
        if ((this.props[5] & 4) > 0)
        {
            g.setColor(this.parent.props[15]);
            g.fillRect(0, st_y - 1, UiNode.canvas.getWidth(), this.parent.props[14]);
        }
        String txt = screen.getString(this.textIds[0]);
        txt = this.replaceAttributes(txt);
        // The current option's label is appended. Numeric options (bit 256) show their value in
        // props[11], inside "< >" when there is more than one option to cycle. Otherwise the
        // option's own string is shown.
        if (this.childCount > 0)
        {
            final UiNode option = this.children[this.props[14]];
            if ((option.props[5] & 256) > 0)
            {
                final int i = option.props[11];
                if (this.childCount > 1)
                {
                    txt = new StringBuffer().append(txt).append(" < ").append(i).append(" >").toString();
                }
                else
                {
                    txt = new StringBuffer().append(txt).append(" ").append(i).append(" ").toString();
                }
            }
            else
            {
                final String s = screen.getString(option.textIds[0]);
                txt = new StringBuffer().append(txt).append(" ").append(this.replaceAttributes(s)).toString();
            }
        }
        // props[8] and props[9] are inserted before the first two '*' in the text
        int star1_pos = -1;
        int star2_pos = -1;
        boolean star_used = false;
        int i2 = 0;
        while (i2 < txt.length())
        {
            if (txt.charAt(i2) == '*')
            {
                if (star_used)
                {
                    star2_pos = i2;
                    break;
                }
                else
                {
                    star_used = true;
                    star1_pos = i2;
                }
            }
            ++i2;
        }
        if (star_used)
        {
            final StringBuffer sb = new StringBuffer(txt);
            // The later position is filled first, so the earlier index stays valid. With text
            // "Level * of *", props[8]=3 and props[9]=10, the result is "Level 3* of 10*".
            if (star2_pos != -1) sb.insert(star2_pos, String.valueOf(this.props[9]));
            sb.insert(star1_pos, String.valueOf(this.props[8]));
            txt = sb.toString();
        }
        // Centres the text in the row: (row height - font height) / 2, clamped at 0. A row of 20
        // and a font of 12 give an offset of 4.
        int y = this.parent.props[14] - UiNode.renderer.getHeight(font_type);
        y >>= 1;
        if (y < 0) y = 0;
        if (this.parent != null && this.parent.props[0] == 7)
        {
            final TextBlock f = (TextBlock)UiNode.renderer.getSprite(font_type);
            final int width = f.getLineWidth(txt);
            // Text wider than the list width props[11] has its last five characters replaced by
            // "..." once, without being measured again.
            if (width > this.parent.props[11])
            {
                final String substr = txt.substring(0, txt.length() - 5);
                txt = new StringBuffer().append(substr).append("...").toString();
            }
        }
        UiNode.renderer.drawText(txt, font_type, st_x, st_y + y, g, this.props[1], 0, 0, 0);
    }

    /**
     * Advances the option index with wraparound: with three options, index 2 goes to 0. The screen
     * is then told the new option's value from props[11].
     */
    private static void nextOption(UiNode txtOpt)
    {
        if (guard18 != SplashCanvas.encodedKeys[18])
            return;
        if (txtOpt != null && txtOpt.childCount > 0)
        {
            ++txtOpt.props[14];
            if (txtOpt.props[14] == txtOpt.childCount)
            {
                txtOpt.props[14] = 0;
            }
            UiNode temp = txtOpt.children[txtOpt.props[14]];
            screen.updateLevelItem(temp.props[11]);
        }
    }

    /**
     * Steps the option index back with wraparound from 0 to the last option, then reports the new
     * option's value.
     */
    private static void previousOption(UiNode txtOpt)
    {
        if (guard18 != SplashCanvas.encodedKeys[18])
            return;
        if (txtOpt != null && txtOpt.childCount > 0)
        {
            --txtOpt.props[14];
            if (txtOpt.props[14] < 0)
            {
                txtOpt.props[14] = txtOpt.childCount - 1;
            }
            UiNode temp = txtOpt.children[txtOpt.props[14]];
            screen.updateLevelItem(temp.props[11]);
        }
    }

    /**
     * Moves focus bit 4 (the mask -5 is ~4) from the focused row to the next one. It stops at the
     * last row without wrapping.
     */
    private static void moveFocusNext(UiNode scrollbox)
    {
        if (guard19 != SplashCanvas.encodedKeys[19])
            return;
        if (scrollbox.props[13] < scrollbox.childCount - 1)
        {
            scrollbox.children[scrollbox.props[13]].props[5] &= -5;
            ++scrollbox.props[13];
            scrollbox.children[scrollbox.props[13]].props[5] |= 4;
        }
    }

    /**
     * The same as moveFocusNext, but upward and stopping at row 0.
     */
    private static void moveFocusPrevious(UiNode scrollbox)
    {
        if (guard19 != SplashCanvas.encodedKeys[19])
            return;
        if (scrollbox.props[13] > 0)
        {
            scrollbox.children[scrollbox.props[13]].props[5] &= -5;
            --scrollbox.props[13];
            scrollbox.children[scrollbox.props[13]].props[5] |= 4;
        }
    }

    /**
     * Runs the action code in props[12] of the focused row. Only option rows (type 8) act.
     */
    private void activate(UiNode scrollbox)
    {
        if (guard19 != SplashCanvas.encodedKeys[19])
            return;
        if (scrollbox.children != null && scrollbox.children.length >= scrollbox.props[13])
        {
            final UiNode row = scrollbox.children[scrollbox.props[13]];
            if (row == null || row.props[0] != 8) {
                return;
            }
            int p = row.props[12];
            switch (p)
            {
                // Action 13 sends its command and then falls into action 0, which pops props[7]
                // menus when that is positive.
                case 13:
                {
                    screen.handleCommand(p, 0);
                }
                // falls through
                case 0:
                {
                    if (row.props[7] > 0)
                    {
                        screen.popMenus(row.props[7]);
                        return;
                    }
                }
                break;
                case 6:
                {
                    screen.popMenus(-1);
                }
                return;
                // Action 20 hides the soft keys and then falls into action 8. Both send the chosen
                // option's value, or props[15] when the row has no options.
                case 20:
                {
                    this.setChildrenActive(false);
                }
                // falls through
                case 8:
                {
                    int pinfo;
                    if (row.childCount > 0)
                    {
                        final UiNode row_k = row.children[row.props[14]];
                        pinfo = row_k.props[11];
                    }
                    else
                    {
                        pinfo = row.props[15];
                    }
                    screen.handleCommand(p, pinfo);
                }
                return;
                case 14:
                case 22:
                {
                    this.setChildrenActive(false);
                    screen.handleCommand(p, 0);
                }
                return;
                case 23:
                return;
                // Unlisted actions send their command and then pop props[7] menus if that is
                // positive.
                default:
                {
                    screen.handleCommand(p, 0);
                    if (row.props[7] > 0)
                    {
                        screen.popMenus(row.props[7]);
                    }
                }
                break;
            }
        }
    }

    /**
     * Moves the box to its anchor using the width props[10] and height props[11]. Nothing is
     * drawn, not even the background, while the first maximum props[17] is 0.
     */
    private void paintBar(int x, int y, Graphics g)
    {
        if (guard19 != SplashCanvas.encodedKeys[19])
            return;
        int repeat = 0;
        int anchor;
        if (((anchor = this.props[1]) & 1) > 0)
        {
            x -= this.props[10] >> 1;
        }
        else if ((anchor & 8) > 0)
        {
            x -= this.props[10];
        }
        if ((anchor & 2) > 0)
        {
            y -= this.props[11] >> 1;
        }
        else if ((anchor & 32) > 0)
        {
            y -= this.props[11];
        }
        if (this.props[17] == 0)
        {
            return;
        }
        g.setColor(this.props[14]);
        g.fillRect(x, y, this.props[10], this.props[11]);
        if (this.props[17] > 0)
        {
            g.setColor(this.props[15]);
            // Fill width uses 16.16 fixed point. Value 30 of 120 on a width of 80 gives
            // (30<<16)/120 = 16384, and 16384*80>>16 = 20 pixels. The value must stay below 32768
            // for the shift to fit in an int.
            g.fillRect(x, y, ((this.props[18] << 16) / this.props[17]) * this.props[10] >> 16, this.props[11]);
        }
        if (this.props[19] > 0)
        {
            g.setColor(this.props[16]);
            // A second fill, props[20] of props[19] in colour props[16], is drawn over the first.
            // The border in colour props[13] is drawn last.
            g.fillRect(x, y, ((this.props[20] << 16) / this.props[19]) * this.props[10] >> 16, this.props[11]);
        }
        g.setColor(this.props[13]);
        g.drawRect(x, y, this.props[10], this.props[11]);
    }

    /**
     * Draws one line at the bottom-left of the canvas with a 2-pixel margin, anchored TOP|LEFT
     * (20). props[10] chooses which of the two text ids is shown.
     */
    private void paintTextLine(Graphics g)
    {
        if (guard19 != SplashCanvas.encodedKeys[19])
            return;
        final int width = UiNode.canvas.getWidth();
        int textX = 2;
        final int textY = UiNode.canvas.getHeight() - UiNode.renderer.getHeight(this.props[11]) - 2;
        String txt = screen.getString(this.textIds[this.props[10]]);
        txt = this.replaceAttributes(txt);
        switch (this.props[12])
        {
            case 1:
            {
                // right aligned
                AbstractSprite f;
                // For right alignment, the text is loaded into the TextBlock so getWidth measures
                // it. The line then ends 2 pixels from the right edge.
                if ((f = UiNode.renderer.getSprite(this.props[11])) != null && f instanceof TextBlock)
                {
                    ((TextBlock)f).text = txt;
                    textX = width - f.getWidth() - 2;
                }
            }
            break;
        }
        UiNode.renderer.drawText(txt, this.props[11], textX, textY, g, 20, 0, 0, 0);
    }

    /**
     * The fill is props[14] when focused, else props[13], and the border is props[12]. The text is
     * drawn at (5,3) in font props[15], with the cursor shown only while focused.
     */
    private void paintInput(int st_x, int st_y, Graphics g)
    {
        if (guard18 != SplashCanvas.encodedKeys[18])
            return;
        g.translate(st_x, st_y);
        if ((this.props[5] & 4) > 0)
        {
            g.setColor(this.props[14]);
        }
        else
        {
            g.setColor(this.props[13]);
        }
        g.fillRect(0, 0, this.props[10], this.props[11]);
        g.setColor(this.props[12]);
        g.drawRect(0, 0, this.props[10], this.props[11]);
        UiNode.renderer.drawText(this.text.toString(), this.props[15], 5, 3, g, 20, 0, 0, 0);
        if ((this.props[5] & 4) > 0)
        {
            // cursor
            final TextBlock tmp = (TextBlock)UiNode.renderer.getSprite(this.props[15]);
            tmp.prepare();
            int cur_pos_x = 0;
            if (this.text.toString().length() > 0)
            {
                // When the cursor length equals the text length, the last character is still being
                // multi-tapped, so the cursor sits under it. For "AB" with props[8]=2, the cursor
                // is drawn at the width of "A".
                if (this.text.toString().length() != this.props[8])
                {
                    cur_pos_x = tmp.getLineWidth(this.text.toString());
                }
                else
                {
                    cur_pos_x = tmp.getLineWidth(this.text.toString().substring(0, this.text.toString().length() - 1));
                }
            }
            UiNode.renderer.drawText("-", this.props[15], 5 + cur_pos_x, (this.props[11] >> 1) + 1, g, 20, 0, 0, 0);
        }
        g.translate(-st_x, -st_y);
    }

    /**
     * Multi-tap entry. In mode 2, repeating a key cycles through its row of ITEM_CHARS. For
     * example, "2" gives A, then B, C and 2, and then the '\0' wraps back to A. A different key,
     * or mode 1, starts a new character.
     */
    private void appendDigit(final UiNode inputBox, final int digit)
    {
        if (guard19 != SplashCanvas.encodedKeys[19])
            return;
        boolean newDigit = false;
        if (inputBox.text.length() < inputBox.props[16])
        {
            // A new key, or mode 1, starts a new character. The key is remembered, the tap index
            // reset and the cursor length advanced unless the right key already did that.
            if (digit != inputBox.props[9] || inputBox.props[17] == 1)
            {
                inputBox.props[9] = digit;
                inputBox.props[18] = 0;
                if (!this.justAdvanced) {
                    inputBox.props[8] = Math.min(inputBox.props[8] + 1, inputBox.props[16]);
                    this.justAdvanced = false;
                }
                newDigit = true;
            }
            if (inputBox.props[17] == 2)
            {
                ++inputBox.props[18];
                if (inputBox.props[18] == 9 || newDigit) {
                    inputBox.props[18] = 0;
                }
            }
            else
            {
                // Outside mode 2, the index is moved forward to the key's digit in its row, so the
                // key types its digit; for '7' that is index 4.
                while (!Character.isDigit(UiNode.ITEM_CHARS[digit - 48][inputBox.props[18]]))
                {
                    ++inputBox.props[18];
                }
            }
            char v;
            if ((v = UiNode.ITEM_CHARS[digit - 48][inputBox.props[18]]) == '\0')
            {
                inputBox.props[18] = 0;
                v = UiNode.ITEM_CHARS[digit - 48][inputBox.props[18]];
            }
            // A repeated key while the cursor is on the last character replaces that character
            // instead of appending.
            if (!newDigit && inputBox.text.length() == inputBox.props[8])
            {
                inputBox.text.setCharAt(inputBox.props[8] - 1, v);
                if (inputBox.props[9] == 0) {
                    inputBox.props[9] = digit;
                    return;
                }
            }
            else
            {
                inputBox.text.append(v);
                if (inputBox.text.length() != inputBox.props[8]) inputBox.props[8] = inputBox.text.length();
            }
            return;
        }
        // In mode 2 with the box full, any digit key keeps cycling the last character, with the
        // index wrapping at 9 or at '\0'.
        if (inputBox.text.length() == inputBox.props[16] && inputBox.props[17] == 2)
        {
            ++inputBox.props[18];
            if (inputBox.props[18] == 9) {
                inputBox.props[18] = 0;
            }
            char v;
            if ((v = UiNode.ITEM_CHARS[digit - 48][inputBox.props[18]]) == '\0')
            {
                inputBox.props[18] = 0;
                v = UiNode.ITEM_CHARS[digit - 48][inputBox.props[18]];
            }
            inputBox.text.setCharAt(inputBox.props[8] - 1, v);
        }
    }

    /**
     * Removes the last character and pulls the cursor length back. It also clears the tap index
     * and last key so that the next digit starts a fresh character.
     */
    private void deleteChar(UiNode inputBox)
    {
        if (guard19 != SplashCanvas.encodedKeys[19])
            return;
        this.justAdvanced = false;
        if (inputBox.text.length() > 0)
        {
            if (inputBox.props[8] > 0) {
                --inputBox.props[8];
            }
            inputBox.text.deleteCharAt(inputBox.text.length() - 1);
        }
        inputBox.props[18] = 0;
        inputBox.props[9] = 0;
    }

    /**
     * Sets the text of the first child of the first list, or of the first type 14 node if there is
     * no list. %T in str takes this node's own text, not the child's.
     */
    public final void setText(final String str)
    {
        if (guard18 != SplashCanvas.encodedKeys[18])
            return;
        UiNode[] result;
        if ((result = findByType(7)) == null) {
            result = findByType(14);
        }
        final UiNode dynText;
        if (result != null && (dynText = result[0].children[0]) != null)
        {
            dynText.text = new StringBuffer(this.replaceAttributes(str));
        }
    }

    /**
     * Sets or clears hide bit 1 on every type 4 bar. Hidden bars are not painted and are skipped
     * by the soft keys.
     */
    public final void setChildrenActive(final boolean state)
    {
        if (guard18 != SplashCanvas.encodedKeys[18])
            return;
        final UiNode[] result;
        if ((result = this.findByType(4)) != null)
        {
            for (int i = 0; i < result.length; i++)
            {
                if (state)
                {
                    result[i].props[5] &= ~1;
                }
                else
                {
                    result[i].props[5] |= 1;
                }
            }
        }
    }

    /**
     * true shows every bar. false hides only the second bar found, so at least two type 4 nodes
     * must exist in that case.
     */
    public final void applyActiveState(final boolean state)
    {
        if (guard18 != SplashCanvas.encodedKeys[18])
            return;
        final UiNode[] result;
        if ((result = this.findByType(4)) != null)
        {
            for (int i = 0; i < result.length; i++)
            {
                if (state)
                {
                    result[i].props[5] &= ~1;
                }
                else
                {
                    // only the second bar gets hidden
                    result[1].props[5] |= 1;
                }
            }
        }
    }
}
