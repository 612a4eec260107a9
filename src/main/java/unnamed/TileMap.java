package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The two walkers of a stage and the tile grid they walk on. TileMap(0), the board, is the nurse
 * the player sends with the number keys: at a bed she examines, treats with a medicine, discharges
 * or clears, at group 1 (slot 0, the desk) she hands in orders and takes the ready medicines.
 * TileMap(1), the side panel, is the helper: it carries listed patients to free beds and held items
 * to patients, takes each order from a bed to the desk, and clears emptied beds when idle. Walks go
 * tile by tile around blocked tiles. The grid is static: columns x rows square tiles, a walker's
 * x, y is the centre of its tile, and a tile set to a group (setTile) is where a walker stands to
 * serve that group.
 */
public final class TileMap implements AnimationListener {
    /** Walk speeds in pixels per second; action 2 doubles the nurse's speed for one move. */
    private static final int NURSE_SPEED = 60;
    private static final int HELPER_SPEED = 45;
    /** Longest time an action animation holds the nurse, for animations that never end. */
    private static final int ACTION_MS = 2000;
    /** Bit 27 of a sprite key is a flag, not part of the key. */
    private static final int KEY_MASK = 0xF7FFFFFF;

    /** Go to a group and serve it (the nurse). */
    private static final int SERVE = 0;
    /** Carry a patient from home to a bed. */
    private static final int PATIENT = 1;
    /** Carry the held item of a bed (its [10]) to it. */
    private static final int ITEM = 2;
    /** Take the order of a bed to the desk (group 1). */
    private static final int ORDER = 3;
    /** Clear a bed in state 4. */
    private static final int CLEAN = 4;

    private static int columns;
    private static int rows;
    private static int tileSize;
    private static boolean[] blocked;
    /** Tile values from the level: a value above 0 marks the standing tile of that group. */
    private static int[] tiles;
    /** Start tile of the board and of the side panel. */
    private static int[] homes;
    /** Per level object, the type ordered for it and not yet taken at the desk (0 none). */
    private static int[] orders;

    /**
     * Animation keys read by Session. Board: [0] standing, [1] to [4] walking up, down, left,
     * right, [5] standing and [6] walking while carrying, [7] examine, [8] treat, [9] discharge,
     * [10] clear (these four end, and end the action). Side panel: [0] standing, [1] to [4]
     * walking up, down, left, right, [5] carrying a patient.
     */
    public int[] resources;
    /** [0] start of the current action, [1] start of the current step (Session shifts it in pauses). */
    public long[] timers = new long[2];
    public int x;
    public int y;

    /** 0 the board, 1 the side panel. */
    private int kind;
    /** Tile stood on, or left by the step under way. */
    private int tile;
    /** Tiles still to walk (path[pathPos] is the next); null when standing. */
    private int[] path;
    private int pathPos;
    private int stepMs;
    /** Direction of the last step: 1 up, 2 down, 3 left, 4 right. */
    private int facing = 2;
    /** Group whose standing tile the walker reached last (0 none, or walking). */
    private int at;
    /** Group whose standing tile the walk under way ends on. */
    private int heading;
    /** Key of the action animation playing, 0 none. */
    private int acting;
    private int action;
    /** Sprite key given by setAnimation, carried by the next item job. */
    private int carrySprite;
    private Job job;
    /** The job the last moveTo made, which setTarget binds to its object. */
    private Job lastJob;
    private Vector queue = new Vector();
    /** The nurse's medicines (types) and orders, per level object. */
    private int[] medicines = new int[6];
    private int[] carriedOrders = new int[6];
    /** Set by refresh: the icon bits of the level objects are rebuilt on the next update. */
    private boolean stale;

    /** One errand: a task, the group to go to, and what it carries. */
    private static final class Job {
        int task;
        int group;
        int object = -1;
        int sprite;
        int phase;
        int type;
        boolean fast;
        Unit unit;

        Job(int task, int group) {
            this.task = task;
            this.group = group;
        }
    }

    public TileMap(int kind) {
        this.kind = kind;
        resources = new int[kind == 0 ? 11 : 6];
    }

    public static void init(int cols, int rowCount, int size) {
        columns = cols;
        rows = rowCount;
        tileSize = size;
        blocked = new boolean[cols * rowCount];
        tiles = new int[cols * rowCount];
        homes = new int[2];
        orders = new int[6];
    }

    public static int tileIndex(int col, int row) {
        return row * columns + col;
    }

    /** The centre of a tile. */
    public static int[] tileToPixel(int index) {
        return new int[]{(index % columns) * tileSize + (tileSize >> 1), (index / columns) * tileSize + (tileSize >> 1)};
    }

    public static void setBlocked(int col, int row, boolean b) {
        if (col >= 0 && col < columns && row >= 0 && row < rows) {
            blocked[tileIndex(col, row)] = b;
        }
    }

    public static void setTile(int col, int row, int value) {
        if (col >= 0 && col < columns && row >= 0 && row < rows) {
            tiles[tileIndex(col, row)] = value;
        }
    }

    /** Places the walker on the tile under x, y, which becomes its home. */
    public void setPosition(int px, int py) {
        x = px;
        y = py;
        tile = pixelTile(px, py);
        homes[kind] = tile;
        path = null;
    }

    private static int pixelTile(int px, int py) {
        int col = Math.max(0, Math.min(columns - 1, px / tileSize));
        int row = Math.max(0, Math.min(rows - 1, py / tileSize));
        return tileIndex(col, row);
    }

    /**
     * The standing tile of a group: the tile set to it, else the free tile nearest the bottom
     * centre of its level object (group 1 falls back to the board's home); -1 if none.
     */
    private static int standTile(int group) {
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] == group) {
                return i;
            }
        }
        if (group == 1) {
            return homes[0];
        }
        int[] row = Session.levelObjects == null ? null : Session.findLevelObject(group, 2);
        if (row == null) {
            return -1;
        }
        int[] center = Session.getSlotCenter(row);
        return nearestFree(pixelTile(center[0], center[1]));
    }

    private static int nearestFree(int start) {
        int[] seen = new int[blocked.length];
        int[] open = new int[blocked.length];
        int head = 0;
        int tail = 0;
        open[tail++] = start;
        seen[start] = 1;
        while (head < tail) {
            int t = open[head++];
            if (!blocked[t]) {
                return t;
            }
            for (int d = 0; d < 4; d++) {
                int n = neighbour(t, d);
                if (n >= 0 && seen[n] == 0) {
                    seen[n] = 1;
                    open[tail++] = n;
                }
            }
        }
        return -1;
    }

    /** The tile next to t in direction d (0 up, 1 down, 2 left, 3 right), or -1 off the grid. */
    private static int neighbour(int t, int d) {
        int col = t % columns;
        int row = t / columns;
        switch (d) {
            case 0:
                return row > 0 ? t - columns : -1;
            case 1:
                return row < rows - 1 ? t + columns : -1;
            case 2:
                return col > 0 ? t - 1 : -1;
            default:
                return col < columns - 1 ? t + 1 : -1;
        }
    }

    /** A shortest walk from one tile to another over free tiles (from excluded), or null. */
    private static int[] findPath(int from, int to) {
        if (to < 0 || from < 0) {
            return null;
        }
        if (from == to) {
            return new int[0];
        }
        if (blocked[to]) {
            return null;
        }
        int[] previous = new int[blocked.length];
        for (int i = 0; i < previous.length; i++) {
            previous[i] = -1;
        }
        int[] open = new int[blocked.length];
        int head = 0;
        int tail = 0;
        open[tail++] = from;
        previous[from] = from;
        while (head < tail && previous[to] == -1) {
            int t = open[head++];
            for (int d = 0; d < 4; d++) {
                int n = neighbour(t, d);
                if (n >= 0 && previous[n] == -1 && !blocked[n]) {
                    previous[n] = t;
                    open[tail++] = n;
                }
            }
        }
        if (previous[to] == -1) {
            return null;
        }
        int length = 0;
        for (int t = to; t != from; t = previous[t]) {
            length++;
        }
        int[] steps = new int[length];
        for (int t = to; t != from; t = previous[t]) {
            steps[--length] = t;
        }
        return steps;
    }

    /** Action 2 (key 0) makes the nurse's next move a run at twice the speed. */
    public void setAction(int a) {
        action = a;
    }

    public void setAnimation(int id) {
        carrySprite = id;
    }

    /**
     * Mode 0 sends the board to serve a group (replacing its errand), or gives the side panel an
     * item errand for setTarget; mode 1 sends a walker for the order of the bed of that group.
     * False when the group has no standing tile reachable from the walker's home.
     */
    public boolean moveTo(int group, int mode) {
        lastJob = null;
        int goal = standTile(group);
        if (goal < 0 || findPath(homes[kind], goal) == null) {
            return false;
        }
        Job next = new Job(mode == 1 ? ORDER : kind == 0 ? SERVE : ITEM, group);
        next.sprite = carrySprite;
        next.fast = action == 2;
        if (kind == 0) {
            job = next;
            if (acting == 0) {
                begin();
            }
        } else {
            assign(next);
        }
        lastJob = next;
        return true;
    }

    /** Binds the item errand of the last moveTo to a level object; without one its item goes back. */
    public void setTarget(int object) {
        if (lastJob != null && lastJob.task == ITEM) {
            lastJob.object = object;
        } else {
            Session.restoreHeld(Session.findLevelObject(object, 0));
        }
        lastJob = null;
    }

    /**
     * Takes a listed patient from home to an empty level object not already promised to one.
     */
    public boolean take(Unit unit, int object) {
        int[] row = Session.findLevelObject(object, 0);
        if (unit == null || row == null || row[5] != 0 || hasVisited(object)) {
            return false;
        }
        int goal = standTile(row[7]);
        if (goal < 0 || findPath(homes[kind], goal) == null) {
            return false;
        }
        Job next = new Job(PATIENT, row[7]);
        next.object = object;
        next.unit = unit;
        assign(next);
        return true;
    }

    /** True while a patient is on its way to this level object. */
    public boolean hasVisited(int object) {
        if (job != null && job.task == PATIENT && job.object == object) {
            return true;
        }
        for (int i = 0; i < queue.size(); i++) {
            Job queued = (Job) queue.elementAt(i);
            if (queued.task == PATIENT && queued.object == object) {
                return true;
            }
        }
        return false;
    }

    /** The group of the errand under way, 0 when free. */
    public int getCarried() {
        return job == null ? 0 : job.group;
    }

    /** The order of this level object changed: its medicine and order are dropped. */
    public void cancel(int slot) {
        if (slot >= 0 && slot < orders.length) {
            orders[slot] = 0;
            medicines[slot] = 0;
            carriedOrders[slot] = 0;
        }
    }

    /** The patient of this level object is gone: its errand ends too. */
    public void finish(int slot) {
        cancel(slot);
        int[] row = Session.findLevelObject(slot, 0);
        if (job != null && row != null && job.group == row[7]) {
            job = null;
        }
    }

    /** The units changed state: the icon bits of the level objects are rebuilt on the next update. */
    public void refresh() {
        stale = true;
    }

    public void onAnimationEnd(int key, int animId) {
        if (acting != 0 && (key & KEY_MASK) == (acting & KEY_MASK)) {
            acting = 0;
        }
    }

    private void assign(Job next) {
        if (job == null) {
            job = next;
            begin();
        } else {
            queue.addElement(next);
        }
    }

    private void nextJob() {
        job = null;
        if (queue.size() > 0) {
            job = (Job) queue.elementAt(0);
            queue.removeElementAt(0);
            begin();
        }
    }

    private int goalTile() {
        if (job.task == PATIENT && job.phase == 0) {
            return homes[kind];
        }
        if (job.task == ORDER && job.phase == 1) {
            return standTile(1);
        }
        return standTile(job.group);
    }

    /** The group whose standing tile the errand's current leg ends on (0 for home). */
    private int goalGroup() {
        if (job.task == PATIENT && job.phase == 0) {
            return 0;
        }
        return job.task == ORDER && job.phase == 1 ? 1 : job.group;
    }

    /**
     * Starts the walk of the errand's current leg. The arrival is always handled by update, after
     * the caller has finished.
     */
    private void begin() {
        startWalk(goalTile(), job.fast, goalGroup());
    }

    /**
     * Walks to goal; a step under way is finished first. With no way there (or no goal) the walk
     * ends where it starts.
     */
    private void startWalk(int goal, boolean fast, int group) {
        boolean stepping = path != null && pathPos < path.length;
        int origin = stepping ? path[pathPos] : tile;
        int[] steps = findPath(origin, goal < 0 ? origin : goal);
        if (steps == null) {
            steps = new int[0];
        }
        if (stepping) {
            int[] joined = new int[steps.length + 1];
            joined[0] = origin;
            System.arraycopy(steps, 0, joined, 1, steps.length);
            steps = joined;
        } else {
            timers[1] = Session.currentTime();
        }
        path = steps;
        pathPos = 0;
        int speed = kind == 0 ? NURSE_SPEED : HELPER_SPEED;
        stepMs = tileSize * 1000 / (fast ? speed * 2 : speed);
        heading = group;
        at = 0;
        stale = true;
    }

    public void update(int ms) {
        if (path != null) {
            long now = Session.currentTime();
            while (pathPos < path.length && now - timers[1] >= stepMs) {
                timers[1] += stepMs;
                tile = path[pathPos++];
            }
            if (pathPos >= path.length) {
                path = null;
                at = heading;
                int[] p = tileToPixel(tile);
                x = p[0];
                y = p[1];
                arrive();
            } else {
                int[] from = tileToPixel(tile);
                int[] to = tileToPixel(path[pathPos]);
                int progress = (int) (((now - timers[1]) << 16) / stepMs);
                x = from[0] + ((to[0] - from[0]) * progress >> 16);
                y = from[1] + ((to[1] - from[1]) * progress >> 16);
                facing = to[1] < from[1] ? 1 : to[1] > from[1] ? 2 : to[0] < from[0] ? 3 : 4;
            }
        }
        if (acting != 0) {
            GameScreen.renderer.advanceSprite(acting, ms);
            if (acting != 0 && Session.currentTime() - timers[0] >= ACTION_MS) {
                acting = 0;
            }
        } else {
            GameScreen.renderer.advanceSprite(currentKey(), ms);
        }
        if (kind == 0) {
            if (acting == 0 && job != null && path == null) {
                begin();
            }
            if (stale) {
                stale = false;
                markObjects();
            }
        } else if (job == null) {
            int[] row = bedToClear();
            if (row != null) {
                Job next = new Job(CLEAN, row[7]);
                next.object = row[0];
                assign(next);
            } else if (path == null && tile != homes[1]) {
                startWalk(homes[1], false, 0);
            }
        }
        if (job != null && job.sprite != 0) {
            GameScreen.renderer.advanceSprite(job.sprite, ms);
        }
    }

    private static int[] bedToClear() {
        int[][] objects = Session.levelObjects;
        for (int i = 0; objects != null && i < objects.length; i++) {
            if (objects[i][5] == 4) {
                return objects[i];
            }
        }
        return null;
    }

    /**
     * Icon bits of every level object from its unit: bit 1 (its icon) while examined or waiting
     * for the nurse (states 2 and 3), bit 2 (the mood rises) while the patient does not wait for
     * her, or while she stands at the bed.
     */
    private void markObjects() {
        int[][] objects = Session.levelObjects;
        for (int i = 0; objects != null && i < objects.length; i++) {
            int[] row = objects[i];
            Unit unit = Session.objectInstances[row[0]];
            int bits = 0;
            if (unit != null) {
                if (row[5] == 2 || row[5] == 3) {
                    bits |= 1;
                }
                if (unit.state != 3 || path == null && at == row[7]) {
                    bits |= 2;
                }
            }
            row[11] = bits;
        }
    }

    private void arrive() {
        Job done = job;
        if (done == null) {
            return;
        }
        if (kind == 0) {
            job = null;
            serve(done.group);
        } else {
            int[] row = done.object >= 0 ? Session.findLevelObject(done.object, 0) : Session.findLevelObject(done.group, 2);
            switch (done.task) {
                case PATIENT:
                    if (done.phase == 0) {
                        done.phase = 1;
                        begin();
                        return;
                    }
                    if (Session.instance.admitUnit(done.object, done.unit) && Session.objectInstances[done.object] == done.unit) {
                        Session.instance.setSlotState(row[9], 4);
                    }
                    break;
                case ITEM:
                    deliver(row);
                    break;
                case ORDER:
                    if (done.phase == 0) {
                        if (pickOrder(row, done)) {
                            done.phase = 1;
                            begin();
                            return;
                        }
                    } else {
                        placeOrder(row[0], done.type);
                    }
                    break;
                case CLEAN:
                    if (row[5] == 4) {
                        clear(row);
                    }
                    break;
                default:
                    break;
            }
            nextJob();
        }
        Session.instance.board.refresh();
    }

    /** The helper hands a held item to the patient of row: it flies in and lifts the mood to full. */
    private void deliver(int[] row) {
        if (row == null || row[10] <= 0) {
            return;
        }
        Unit unit = Session.objectInstances[row[0]];
        if (unit == null || row[5] == 0 || row[5] == 4) {
            Session.restoreHeld(row);
            return;
        }
        row[17] = row[10];
        row[18] = Session.getSlotCenter(row)[0];
        row[21] = y - tileSize;
        row[19] = row[21];
        Session.cooldownStarts[row[0]] = Session.currentTime();
        row[10] = 0;
        unit.setScale(65536);
    }

    /** The order of a patient waiting for the nurse, unless one is already made or under way. */
    private boolean pickOrder(int[] row, Job errand) {
        Unit unit = row == null ? null : Session.objectInstances[row[0]];
        int index = row == null ? 0 : row[0];
        if (unit == null || unit.state != 3 || orders[index] != 0 || Session.instance.hasPending(index)
                || Session.findMonsterRowOf(unit.templateId) == null) {
            return false;
        }
        errand.type = unit.templateId;
        errand.sprite = 13 + (row[7] - 2);
        orders[index] = errand.type;
        Session.instance.changeMode(1);
        return true;
    }

    /** At the desk: the medicine of an order still wanted starts to be made. */
    private static void placeOrder(int index, int type) {
        Unit unit = Session.objectInstances[index];
        int[] monster = Session.findMonsterRowOf(type);
        if (unit == null || unit.templateId != type || orders[index] != type || monster == null
                || Session.findTrapRow(monster[5]) == null) {
            if (orders[index] == type) {
                orders[index] = 0;
            }
            return;
        }
        Session.instance.changeMode(1);
        Session.instance.startBuild(index, type);
        unit.waiting = true;
    }

    private static void clear(int[] row) {
        Session.setObjectState(row[0], 0);
        row[11] = 0;
        Session.instance.setSlotState(row[9], 5);
    }

    /** What the nurse does where she arrives, by the state of the bed's patient. */
    private void serve(int group) {
        Session session = Session.instance;
        if (group == 1) {
            for (int i = 0; i < 6; i++) {
                if (carriedOrders[i] != 0) {
                    placeOrder(i, carriedOrders[i]);
                    carriedOrders[i] = 0;
                }
                if (session.hasPending(i)) {
                    medicines[i] = session.takePending(i);
                    orders[i] = 0;
                }
            }
            return;
        }
        int[] row = Session.findLevelObject(group, 2);
        if (row == null) {
            return;
        }
        int index = row[0];
        Unit unit = Session.objectInstances[index];
        if (unit == null) {
            if (row[5] == 4) {
                clear(row);
                act(10);
            }
            return;
        }
        if (medicines[index] != unit.templateId) {
            medicines[index] = 0;
        }
        switch (unit.state) {
            case 2:
                if (row[5] == 1) {
                    Session.setObjectState(index, 2);
                    row[8] = 0;
                    session.setSlotState(row[9], 5);
                    act(7);
                }
                break;
            case 3:
                if (medicines[index] != 0) {
                    int result = unit.activate();
                    if (result == 1) {
                        int[] monster = Session.findMonsterRowOf(medicines[index]);
                        int[] trap = monster == null ? null : Session.findTrapRow(monster[5]);
                        if (trap != null) {
                            row[12] = trap[1];
                            row[15] = x;
                            row[13] = x;
                            row[14] = row[2] + (Session.layoutData[21] >> 1);
                            Session.cooldownStarts[index] = Session.currentTime();
                        }
                        medicines[index] = 0;
                        session.clearMedicine(index);
                        Session.setObjectState(index, 1);
                        session.setSlotState(row[9], 5);
                    }
                    if (result != 0) {
                        act(8);
                    }
                } else if (carriedOrders[index] == 0 && orders[index] == 0 && !session.hasPending(index)) {
                    carriedOrders[index] = unit.templateId;
                    orders[index] = unit.templateId;
                    session.changeMode(1);
                }
                break;
            case 5:
                unit.handleEvent(6);
                medicines[index] = 0;
                carriedOrders[index] = 0;
                orders[index] = 0;
                session.clearMedicine(index);
                act(9);
                break;
            default:
                break;
        }
    }

    /** Plays action animation resources[index]; the nurse stays until it ends. */
    private void act(int index) {
        int key = resources[index];
        if (key != 0 && GameScreen.renderer.getSprite(key) instanceof AnimatedSprite) {
            GameScreen.renderer.restartAnimation(key);
            acting = key;
            timers[0] = Session.currentTime();
        }
    }

    private boolean carrying() {
        for (int i = 0; i < 6; i++) {
            if (medicines[i] != 0 || carriedOrders[i] != 0) {
                return true;
            }
        }
        return false;
    }

    private int currentKey() {
        boolean walking = path != null;
        if (kind == 0) {
            if (carrying()) {
                return resources[walking ? 6 : 5];
            }
        } else if (job != null && job.task == PATIENT && job.phase == 1) {
            return resources[5];
        }
        return resources[walking ? facing : 0];
    }

    /**
     * Draws the walker with its feet at x, y, and above it what it carries: the nurse's medicines
     * and orders, the helper's item or order.
     */
    public void paint(Graphics g) {
        int key = acting != 0 ? acting : currentKey();
        GameScreen.renderer.drawSprite(key, x, y, g, 33);
        int top = y - GameScreen.renderer.getHeight(key) - 1;
        if (kind == 0) {
            int count = 0;
            for (int i = 0; i < 6; i++) {
                int icon = 0;
                int[] row = Session.findLevelObject(i, 0);
                if (medicines[i] != 0) {
                    int[] monster = Session.findMonsterRowOf(medicines[i]);
                    int[] trap = monster == null ? null : Session.findTrapRow(monster[5]);
                    icon = trap == null ? 0 : trap[1];
                } else if (carriedOrders[i] != 0 && row != null) {
                    icon = 13 + (row[7] - 2);
                }
                if (icon != 0) {
                    GameScreen.renderer.drawSprite(icon, x + count * tileSize, top, g, 33);
                    count++;
                }
            }
        } else if (job != null && job.sprite != 0 && (job.task == ITEM || job.task == ORDER && job.phase == 1)) {
            GameScreen.renderer.drawSprite(job.sprite, x, top, g, 33);
        }
    }
}
