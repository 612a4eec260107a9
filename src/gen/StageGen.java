/*
 * The build's stage generator. Maven runs it in process-classes; it is not part of the MIDlet:
 *   java src/gen/StageGen.java <data dir> <output dir>
 * From the readable sources in <data dir>/stage it writes into the output dir:
 *   /errush_e.bgd   the seven stage tables (Session.readTableOffsets and its readers): seven
 *                   offsets, counted from their end, then medicines (traps), illnesses (monster
 *                   templates), patient kinds (unit templates), wards (level objects), layouts,
 *                   upgrades and gifts (drops); from stage/tables.txt
 *   /errush_l0.bgd .. /errush_l2.bgd  the stages, eleven to a file (GameScreen.readLevelOffsets:
 *                   a short count, two ints per stage of which the first is the offset, counted
 *                   from the end of that table), each record read by Session.loadPhase 0 to 6;
 *                   from stage/stages.txt
 * Every .bgd file is a 4-byte big-endian length, then the content. The art the stages load
 * (sections 5-9 of /errush_s.bgd and the stage image of section 0, written by ResourceGen from
 * stage/s0-images.txt and s5-s9) is read here for the id lists each stage names, in file order,
 * and to check every key the tables and stages use. Keys are written as numbers (frame sprites),
 * A<a>.<n> (frame n of animation a), E<n> (effect n) or T<n> (text block n).
 */

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Writes the stage tables (/errush_e.bgd) and the stage files (/errush_l0-2.bgd); see above. */
public class StageGen {

    /** One line of a source: its tokens, and where it stands for error messages. */
    record Line(String where, String[] t, boolean indented) {
        /**
         * Returns the exception instead of throwing it, so each caller writes "throw l.fail(...)".
         * The message starts with where, which is the file path and the 1-based line number.
         */
        IllegalArgumentException fail(String msg) {
            return new IllegalArgumentException(where + ": " + msg);
        }

        /**
         * Checks only a lower bound. Extra words pass here and each caller judges them; cell, for
         * one, needs three words and ignores any beyond.
         */
        void need(int n) {
            if (t.length < n) {
                throw fail("needs " + n + " words");
            }
        }

        /**
         * Parses word k with number, so the same decimal, hex, octal and sign forms apply. A k
         * past the end of t throws ArrayIndexOutOfBoundsException, which is why callers run need
         * before num.
         */
        int num(int k) {
            return number(this, t[k]);
        }
    }

    /** A board of stages.txt, already in the order loadBoard reads it. */
    record Board(String name, int cols, int rows, int size, int[] nurse, int[] helper,
            List<int[]> rowRuns, List<int[]> colRuns, List<int[]> tiles, boolean[] blocked) {}

    /** The keys of the stage art, and the ids of each section in file order. */
    static List<Integer> images = new ArrayList<>();
    /**
     * Ids of s5-sprites.txt in file order. Each id also goes into keys unchanged, so a plain
     * number in a key field names a frame sprite.
     */
    static List<Integer> frames = new ArrayList<>();
    /**
     * Ids of s6-effects.txt. Their keys carry the tag 0x20000000, the same value the E<n> form of
     * key produces.
     */
    static List<Integer> effects = new ArrayList<>();
    /**
     * Holds only the animation ids. Their keys are added one per frame line, as 0x10000000 |
     * animation << 16 | frame.
     */
    static List<Integer> anims = new ArrayList<>();
    /**
     * Ids of s8-texts.txt. Their keys carry the tag 0x30000000, matching T<n>.
     */
    static List<Integer> texts = new ArrayList<>();
    /**
     * Ids of s9-units.txt. A patient kind's script column must be one of them, and the whole list
     * is written into every stage record.
     */
    static List<Integer> units = new ArrayList<>();
    /**
     * Every key above 0 that key() accepts. readArt must fill it before any table or stage line is
     * parsed, or every key above 0 is refused.
     */
    static Set<Integer> keys = new HashSet<>();

    /** Row ids of the tables, in file order, and the beds of each ward. */
    static List<Integer> medicines = new ArrayList<>();
    /**
     * Maps an illness id to its medicine column, in table row order. The LinkedHashMap keeps that
     * order because its key set is written into each stage as the illness list. Patients look
     * their illness up here.
     */
    static Map<Integer, Integer> illnessMedicine = new LinkedHashMap<>();
    /**
     * Patient kind ids in table order. Every patient line must name one of them.
     */
    static List<Integer> kinds = new ArrayList<>();
    /**
     * Maps a ward id to its distinct bed keys (4-9) in file order. stage turns these into the
     * standing-tile groups a board must offer.
     */
    static Map<Integer, List<Integer>> wardBeds = new LinkedHashMap<>();
    /**
     * Layout ids. The art's layout line must name one of them.
     */
    static List<Integer> layouts = new ArrayList<>();
    /**
     * Gift ids, all above 0. A patient's gift must be one of them.
     */
    static List<Integer> gifts = new ArrayList<>();

    /**
     * The output directory. main sets it first, and writeBgd resolves every file against it.
     */
    static Path out;

    /**
     * Calls run in a fixed order because of shared state. readArt fills the key and id lists that
     * tables checks, and tables fills the row lists that stages checks and writes. A missing
     * argument fails at args[0] or args[1] with an index exception.
     */
    public static void main(String[] args) throws Exception {
        Path stage = Path.of(args[0]).resolve("stage");
        out = Path.of(args[1]);
        readArt(stage);
        writeBgd("/errush_e.bgd", tables(lines(stage.resolve("tables.txt"))));
        int records = stages(lines(stage.resolve("stages.txt")));
        System.out.println("StageGen: /errush_e.bgd and " + records + " stage records in /errush_l0-2.bgd written to " + out);
    }

    /** The lines of a source without '#' comments and blank lines, split at white space. */
    static List<Line> lines(Path file) throws IOException {
        List<Line> lines = new ArrayList<>();
        List<String> text = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 0; i < text.size(); i++) {
            String s = text.get(i);
            // Everything from the first '#' on is dropped. No token can therefore hold '#', and
            // Integer.decode never sees its #-hex form.
            int hash = s.indexOf('#');
            if (hash >= 0) {
                s = s.substring(0, hash);
            }
            if (!s.trim().isEmpty()) {
                // Indentation is judged by the first character left after the comment is cut off;
                // a tab counts as well as a space. s is not blank here, so charAt(0) exists.
                lines.add(new Line(file + ":" + (i + 1), s.trim().split("\\s+"), Character.isWhitespace(s.charAt(0))));
            }
        }
        return lines;
    }

    static int number(Line l, String s) {
        try {
            // Integer.decode takes an optional sign, plain decimal, 0x or 0X hex, and octal after
            // a leading 0. So "010" reads as 8 and "0x10" as 16. Malformed or out-of-range text
            // throws NumberFormatException, which becomes a located error.
            return Integer.decode(s);
        } catch (RuntimeException e) {
            throw l.fail("\"" + s + "\" is not a number");
        }
    }

    /**
     * A key: a number, A<a>.<n>, E<n> or T<n>; every key above 0 must be one of the stage art (a
     * negative value is the illness tables' "clear this look").
     */
    static int key(Line l, String s) {
        int k;
        if (s.startsWith("A")) {
            int dot = s.indexOf('.');
            if (dot < 0) {
                throw l.fail("\"" + s + "\": an animation frame is A<animation>.<frame>");
            }
            // Example: A3.2 gives 0x10000000 | 3 << 16 | 2 = 0x10030002. That is the same value
            // readArt adds for the "frame 2" line under "anim 3".
            k = 0x10000000 | number(l, s.substring(1, dot)) << 16 | number(l, s.substring(dot + 1));
        } else if (s.startsWith("E")) {
            k = 0x20000000 | number(l, s.substring(1));
        } else if (s.startsWith("T")) {
            k = 0x30000000 | number(l, s.substring(1));
        } else {
            // A plain number is kept as written, including 0 and negative values.
            k = number(l, s);
        }
        // Only values above 0 are looked up, so 0 and any negative result pass through unchecked.
        if (k > 0 && !keys.contains(k)) {
            throw l.fail("\"" + s + "\" is no sprite, animation frame, effect or text block of the stage art");
        }
        return k;
    }

    /** Reads the ids of the stage art files (the formats of src/gen/ResourceGen.java). */
    static void readArt(Path stage) throws IOException {
        for (Line l : lines(stage.resolve("s0-images.txt"))) {
            // Image ids are only collected and add no keys. A key field such as a stage background
            // therefore cannot name a section 0 image unless the same value is also a valid frame,
            // effect, animation frame or text key.
            images.add(l.num(0));
        }
        for (Line l : lines(stage.resolve("s5-sprites.txt"))) {
            frames.add(l.num(0));
            keys.add(l.num(0));
        }
        for (Line l : lines(stage.resolve("s6-effects.txt"))) {
            effects.add(l.num(0));
            keys.add(0x20000000 | l.num(0));
        }
        // anim holds the id of the latest "anim" line, and every following "frame" line is keyed
        // under it until the next "anim". Lines with any other first word are skipped.
        int anim = -1;
        for (Line l : lines(stage.resolve("s7-anims.txt"))) {
            if (l.t[0].equals("anim")) {
                anim = l.num(1);
                anims.add(anim);
            } else if (l.t[0].equals("frame")) {
                // Word 1 of a frame line is the frame number n of the A<a>.<n> form.
                keys.add(0x10000000 | anim << 16 | l.num(1));
            }
        }
        for (Line l : lines(stage.resolve("s8-texts.txt"))) {
            texts.add(l.num(0));
            keys.add(0x30000000 | l.num(0));
        }
        for (Line l : lines(stage.resolve("s9-units.txt"))) {
            units.add(l.num(0));
        }
    }

    /** The name=value fields of a line from word 'from' on; a value may be "x,y". */
    static Map<String, String> fields(Line l, int from) {
        Map<String, String> f = new LinkedHashMap<>();
        for (int k = from; k < l.t.length; k++) {
            int eq = l.t[k].indexOf('=');
            // eq <= 0 rejects both a word with no '=' and one with an empty name. A repeated name
            // keeps its first place in the map but takes the later value.
            if (eq <= 0) {
                throw l.fail("\"" + l.t[k] + "\" is not name=value");
            }
            f.put(l.t[k].substring(0, eq), l.t[k].substring(eq + 1));
        }
        return f;
    }

    /**
     * Puts the fields into row (row[0] is the id): a named field goes to the column its name has
     * in names (by index + 1), c<n> to column n; key fields (keyNames) are read as keys.
     */
    static void fill(Line l, Map<String, String> f, int[] row, List<String> names, Set<String> keyNames) {
        for (Map.Entry<String, String> e : f.entrySet()) {
            String name = e.getKey();
            // An unknown name gives indexOf -1, so column is 0 and only the c<n> form can still
            // place it. Example: in ILLNESS "every" sits at index 3, so it fills row[4].
            int column = names.indexOf(name) + 1;
            if (column == 0 && name.matches("c[0-9]+")) {
                column = Integer.parseInt(name.substring(1));
            }
            // Column 0 holds the row id and never takes a field. c0, a c<n> past the row, and any
            // unknown name all end here.
            if (column <= 0 || column >= row.length) {
                throw l.fail("no column " + name);
            }
            // Key columns are checked against the art; the other columns take any int.
            row[column] = keyNames.contains(name) ? key(l, e.getValue()) : number(l, e.getValue());
        }
    }

    /**
     * Named medicine columns 1-4 of the six-int row; column 5 can be set only as c5.
     */
    static final List<String> MEDICINE = List.of("icon", "refill", "every", "build");

    /** Illness columns 1-41; the looks of phase 1 (8-19) and phase 2 (24-35) end in 1 and 2. */
    static final List<String> ILLNESS;
    static {
        // Twelve look fields per phase, with the phase digit appended. Phase 1 fills names 7-18
        // (columns 8-19) and phase 2 fills names 23-34 (columns 24-35). So fx1 of phase 1 is
        // written "fx11".
        String[] phase = { "look", "mark", "rangeB", "rangeD", "rangeE", "front", "back", "fx1", "fx2", "fx3", "fx4", "effect" };
        String[] names = new String[41];
        names[1] = "exam";
        names[2] = "drain";
        names[3] = "every";
        names[4] = "medicine";
        names[5] = "type";
        names[6] = "upgrade";
        for (int k = 0; k < 12; k++) {
            names[7 + k] = phase[k] + "1";
            names[23 + k] = phase[k] + "2";
        }
        names[39] = "spread";
        names[40] = "label";
        // Unnamed slots get "c" + column, so they agree with fill's own c<n> rule. That gives c1
        // for column 1, c20-c23 for columns 20-23 and c36-c39 for columns 36-39.
        for (int k = 0; k < names.length; k++) {
            if (names[k] == null) {
                names[k] = "c" + (k + 1);
            }
        }
        ILLNESS = Arrays.asList(names);
    }

    /**
     * look1 and look2 are not in this set, so they are read as plain numbers and never checked
     * against the art.
     */
    static final Set<String> ILLNESS_KEYS = Set.of("mark1", "rangeB1", "rangeD1", "rangeE1", "front1", "back1", "fx11", "fx21",
            "fx31", "fx41", "effect1", "mark2", "rangeB2", "rangeD2", "rangeE2", "front2", "back2", "fx12", "fx22", "fx32",
            "fx42", "effect2");

    /**
     * Columns 1-10 of a kind row. script is checked against s9-units.txt rather than the keys, and
     * look is a plain number. The other eight are keys, per the set tables passes to fill.
     */
    static final List<String> KIND = List.of("script", "look", "mark", "rangeB", "rangeD", "rangeE", "front", "back", "fx1", "fx2");
    /**
     * Columns 1-3, all keys. Columns 4-7 come from the badge= and patient= pairs, and 8-21 can be
     * set only as c<n>.
     */
    static final List<String> LAYOUT = List.of("free", "taken", "dirty");
    /**
     * Columns 1-3, all keys. Column 0 of an upgrade row is never written.
     */
    static final List<String> UPGRADE = List.of("icon", "active", "overlay");
    /**
     * icon is column 1; column 2 can be set only as c2.
     */
    static final List<String> GIFT = List.of("icon");

    /** The content of /errush_e.bgd. */
    static byte[] tables(List<Line> lines) throws IOException {
        List<Line> medicineRows = new ArrayList<>();
        List<Line> illnessRows = new ArrayList<>();
        List<Line> kindRows = new ArrayList<>();
        List<Line> layoutRows = new ArrayList<>();
        List<Line> upgradeRows = new ArrayList<>();
        List<Line> giftRows = new ArrayList<>();
        Map<Integer, List<Line>> wards = new LinkedHashMap<>();
        Map<String, Line> station = new HashMap<>();
        // block is the list that indented lines join. A ward or station header sets it, and any
        // other unindented line clears it. So an indented line after a medicine row, for example,
        // is an error.
        List<Line> block = null;
        for (Line l : lines) {
            if (l.indented) {
                if (block == null) {
                    throw l.fail("an indented line belongs to a ward or the station");
                }
                block.add(l);
                continue;
            }
            block = null;
            l.need(1);
            switch (l.t[0]) {
            case "medicine" -> medicineRows.add(l);
            case "illness" -> illnessRows.add(l);
            case "kind" -> kindRows.add(l);
            case "layout" -> layoutRows.add(l);
            case "upgrade" -> upgradeRows.add(l);
            case "gift" -> giftRows.add(l);
            case "ward" -> {
                l.need(2);
                block = new ArrayList<>();
                // put returns the previous block, which catches a ward id given twice. The ward
                // stays at its first position in the LinkedHashMap.
                if (wards.put(l.num(1), block) != null) {
                    throw l.fail("ward " + l.num(1) + " twice");
                }
            }
            case "station" -> {
                block = new ArrayList<>();
                // The station is parked under the null key so its indented lines are gathered the
                // same way as a ward's. A second station header replaces the first block.
                wards.put(null, block);
            }
            default -> throw l.fail("medicine, illness, kind, ward, station, layout, upgrade or gift");
            }
        }
        // Removing the station leaves only wards in the map, so wards.size() further down counts
        // wards alone.
        List<Line> stationLines = wards.remove(null);
        if (stationLines == null) {
            throw new IllegalArgumentException("tables.txt: no station");
        }
        for (Line l : stationLines) {
            // If two station lines share a first word, only the last is kept.
            station.put(l.t[0], l);
        }
        // Each line's word count is its name plus these values, 20 ints in all. Station lines with
        // other names, apart from gift, are stored but never written.
        int[] stationSizes = { 4, 5, 4, 7 };
        String[] stationNames = { "modes", "light", "desk", "counter" };
        for (int k = 0; k < stationNames.length; k++) {
            Line l = station.get(stationNames[k]);
            if (l == null) {
                throw new IllegalArgumentException("tables.txt: the station has no " + stationNames[k] + " line");
            }
            if (l.t.length != stationSizes[k] + 1) {
                throw l.fail(stationNames[k] + " has " + stationSizes[k] + " values");
            }
        }
        // The optional gift line sets each ward's level flags to 2 and adds two ints to each ward.
        Line giftAt = station.get("gift");
        if (giftAt != null && giftAt.t.length != 3) {
            throw giftAt.fail("gift has 2 values");
        }

        // Each section is built in its own buffer, so its length is known when the offset header
        // is written.
        byte[][] sections = new byte[7][];

        // 0: medicines: short count; id + 5 ints.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // DataOutputStream writes big-endian, so each medicine row takes 24 bytes after the 2-byte
        // count.
        d.writeShort(medicineRows.size());
        for (Line l : medicineRows) {
            l.need(2);
            int[] row = new int[6];
            row[0] = id(l, medicines);
            fill(l, fields(l, 2), row, MEDICINE, Set.of("icon"));
            writeInts(d, row);
        }
        sections[0] = bytes.toByteArray();

        // 1: illnesses: short count; id + 41 ints.
        bytes = new ByteArrayOutputStream();
        d = new DataOutputStream(bytes);
        d.writeShort(illnessRows.size());
        List<Integer> illnessIds = new ArrayList<>();
        for (Line l : illnessRows) {
            l.need(2);
            int[] row = new int[42];
            row[0] = id(l, illnessIds);
            fill(l, fields(l, 2), row, ILLNESS, ILLNESS_KEYS);
            // The medicine rows are all read before this loop runs, so their order in tables.txt
            // does not matter.
            if (!medicines.contains(row[5])) {
                throw l.fail("medicine " + row[5] + " is no row of the medicine table");
            }
            // 27759 × 77361 = 2147463999, just under Integer.MAX_VALUE (2147483647). 27760 would
            // push the product past it.
            if (row[4] <= 0 || row[4] > 27759) {
                throw l.fail("every is 1 to 27759 (the game multiplies it by 77361 in an int)");
            }
            if (row[2] <= 0 || row[3] <= 0) {
                throw l.fail("exam and drain are above 0");
            }
            // A type (row[6]) of 2, 5 or 6 marks a catching illness, and such a row needs spread
            // (row[40]) above 0.
            if ((row[6] == 2 || row[6] == 5 || row[6] == 6) && row[40] <= 0) {
                throw l.fail("a catching illness needs spread");
            }
            // The illness is recorded only after all its checks pass.
            illnessMedicine.put(row[0], row[5]);
            writeInts(d, row);
        }
        sections[1] = bytes.toByteArray();

        // 2: patient kinds: short count; variant + 10 ints.
        bytes = new ByteArrayOutputStream();
        d = new DataOutputStream(bytes);
        d.writeShort(kindRows.size());
        for (Line l : kindRows) {
            l.need(2);
            int[] row = new int[11];
            row[0] = id(l, kinds);
            if (row[0] == 0) {
                throw l.fail("kind 0 would match the unused end of Session's variant list");
            }
            fill(l, fields(l, 2), row, KIND, Set.of("mark", "rangeB", "rangeD", "rangeE", "front", "back", "fx1", "fx2"));
            // row[1] is the script column.
            if (!units.contains(row[1])) {
                throw l.fail("script " + row[1] + " is no row of s9-units.txt");
            }
            writeInts(d, row);
        }
        sections[2] = bytes.toByteArray();

        // 3: wards: short count; id, level flags, short bed count, per bed x, y, position code
        // and 4 badge keys; then the station: 4 + 5 + 4 + 7 ints, and 2 with level flag 2.
        bytes = new ByteArrayOutputStream();
        d = new DataOutputStream(bytes);
        // Counts only wards, since the station was removed above.
        d.writeShort(wards.size());
        for (Map.Entry<Integer, List<Line>> w : wards.entrySet()) {
            List<Integer> beds = new ArrayList<>();
            // Each ward record holds its id, the level flags and the bed count. Then come the beds
            // at seven ints each, the 20 station ints and the two optional gift ints. The station
            // is repeated in every ward.
            d.writeInt(w.getKey());
            d.writeInt(giftAt != null ? 2 : 0);
            d.writeShort(w.getValue().size());
            for (Line l : w.getValue()) {
                // A ward block may hold only bed lines, each exactly eight words long.
                if (!l.t[0].equals("bed") || l.t.length != 8) {
                    throw l.fail("bed <key 4-9> <x> <y> <4 badge keys>");
                }
                int code = l.num(1);
                // Each code may appear once per ward.
                if (code < 4 || code > 9 || beds.contains(code)) {
                    throw l.fail("each bed is one key of 4 to 9");
                }
                beds.add(code);
                // The record stores x and y before the code, although the line gives the code
                // first.
                d.writeInt(l.num(2));
                d.writeInt(l.num(3));
                d.writeInt(code);
                for (int k = 4; k < 8; k++) {
                    d.writeInt(key(l, l.t[k]));
                }
            }
            if (beds.isEmpty() || beds.size() > 6) {
                throw new IllegalArgumentException("tables.txt: ward " + w.getKey() + " has 1 to 6 beds");
            }
            for (String name : stationNames) {
                Line l = station.get(name);
                for (int k = 1; k < l.t.length; k++) {
                    // The modes and desk words are keys; the light and counter words are plain
                    // numbers.
                    d.writeInt(name.equals("modes") || name.equals("desk") ? key(l, l.t[k]) : l.num(k));
                }
            }
            if (giftAt != null) {
                d.writeInt(giftAt.num(1));
                d.writeInt(giftAt.num(2));
            }
            // beds stays in file order; stage later uses it to decide which standing tiles a board
            // must have.
            wardBeds.put(w.getKey(), beds);
        }
        sections[3] = bytes.toByteArray();

        // 4: layouts: short count; id + 21 ints.
        bytes = new ByteArrayOutputStream();
        d = new DataOutputStream(bytes);
        d.writeShort(layoutRows.size());
        for (Line l : layoutRows) {
            l.need(2);
            int[] row = new int[22];
            row[0] = id(l, layouts);
            Map<String, String> f = fields(l, 2);
            String[] pairs = { "badge", "patient" };
            for (int k = 0; k < pairs.length; k++) {
                // badge=x,y fills columns 4 and 5, and patient=x,y fills columns 6 and 7 (4 + 2k).
                // Both are removed from f first so fill does not reject them as unknown. Example:
                // badge=3,-2 sets row[4] = 3 and row[5] = -2.
                String xy = f.remove(pairs[k]);
                if (xy != null) {
                    String[] v = xy.split(",");
                    if (v.length != 2) {
                        throw l.fail(pairs[k] + "=x,y");
                    }
                    row[4 + 2 * k] = number(l, v[0]);
                    row[5 + 2 * k] = number(l, v[1]);
                }
            }
            fill(l, f, row, LAYOUT, Set.of("free", "taken", "dirty"));
            // free (column 1) must be set to a value other than 0.
            if (row[1] == 0) {
                throw l.fail("a layout needs its free bed: its size is the cell size");
            }
            writeInts(d, row);
        }
        sections[4] = bytes.toByteArray();

        // 5: upgrades: short count (at most 2, rows 1 and 2 in order); 3 ints each.
        bytes = new ByteArrayOutputStream();
        d = new DataOutputStream(bytes);
        // A third row is refused before any byte of this section is written.
        if (upgradeRows.size() > 2) {
            throw upgradeRows.get(2).fail("Session keeps 2 upgrade rows");
        }
        d.writeShort(upgradeRows.size());
        for (int i = 0; i < upgradeRows.size(); i++) {
            Line l = upgradeRows.get(i);
            l.need(2);
            // Row ids are checked but not stored, and only columns 1-3 are written, 12 bytes a
            // row.
            if (l.num(1) != i + 1) {
                throw l.fail("upgrade rows are 1 and 2, in order");
            }
            int[] row = new int[4];
            fill(l, fields(l, 2), row, UPGRADE, Set.of("icon", "active", "overlay"));
            d.writeInt(row[1]);
            d.writeInt(row[2]);
            d.writeInt(row[3]);
        }
        sections[5] = bytes.toByteArray();

        // 6: gifts: short count; id + 2 ints.
        bytes = new ByteArrayOutputStream();
        d = new DataOutputStream(bytes);
        d.writeShort(giftRows.size());
        for (Line l : giftRows) {
            l.need(2);
            int[] row = new int[3];
            row[0] = id(l, gifts);
            // Id 0 is refused.
            if (row[0] <= 0) {
                throw l.fail("gift ids are above 0 (0 is no gift)");
            }
            fill(l, fields(l, 2), row, GIFT, Set.of("icon"));
            writeInts(d, row);
        }
        sections[6] = bytes.toByteArray();

        bytes = new ByteArrayOutputStream();
        d = new DataOutputStream(bytes);
        // Offsets count from the end of the seven-int header, each being the sum of the section
        // lengths before it. Example: sections of 50, 200 and 80 bytes start at 0, 50 and 250.
        int offset = 0;
        for (byte[] s : sections) {
            d.writeInt(offset);
            offset += s.length;
        }
        for (byte[] s : sections) {
            d.write(s);
        }
        return bytes.toByteArray();
    }

    /** The row id of word 1, added to ids; a repeated id is an error. */
    static int id(Line l, List<Integer> ids) {
        // Each table passes its own list, so duplicates are checked per table, and the same list
        // keeps the ids in file order.
        int id = l.num(1);
        if (ids.contains(id)) {
            throw l.fail(l.t[0] + " " + id + " twice");
        }
        ids.add(id);
        return id;
    }

    static void writeInts(DataOutputStream d, int[] row) throws IOException {
        for (int v : row) {
            d.writeInt(v);
        }
    }

    /** The step key codes of Session.onKeyPressed and the events of Session.update. */
    static final Map<String, Integer> STEP_KEYS = Map.of("ok", 0, "0", 1, "1", 2, "4", 3, "5", 4, "6", 5, "7", 6, "8", 7, "9", 8,
            "left", 9);
    /**
     * Named shorthands; stage also accepts any number written after event=.
     */
    static final Map<String, Integer> EVENTS = Map.of("examined", 20, "ready", 140, "timeup", 180, "done", 80);

    /** Reads stages.txt and writes the three stage files; returns the number of records. */
    static int stages(List<Line> lines) throws IOException {
        Map<String, Board> boards = new HashMap<>();
        Map<String, Line> art = new HashMap<>();
        Map<Integer, List<Line>> stages = new HashMap<>();
        Map<Integer, Line> heads = new HashMap<>();
        int i = 0;
        while (i < lines.size()) {
            Line head = lines.get(i++);
            if (head.indented) {
                throw head.fail("an indented line belongs to a board, the art or a stage");
            }
            List<Line> body = new ArrayList<>();
            // A header and the indented lines after it form one entry, which ends at the next
            // unindented line.
            while (i < lines.size() && lines.get(i).indented) {
                body.add(lines.get(i++));
            }
            switch (head.t[0]) {
            case "board" -> {
                head.need(2);
                // A later board with the same name replaces the earlier one.
                boards.put(head.t[1], board(head, body));
            }
            case "art" -> {
                for (Line l : body) {
                    // Art lines are keyed by their first word, and a later line wins. Words other
                    // than the four art names and layout are stored but ignored.
                    art.put(l.t[0], l);
                }
            }
            case "stage" -> {
                head.need(3);
                int n = head.num(1);
                // Short-circuit means put runs only for an in-range number. A repeated number is
                // caught by put's non-null return.
                if (n < 0 || n > 32 || stages.put(n, body) != null) {
                    throw head.fail("stage numbers are 0 to 32, each once");
                }
                heads.put(n, head);
            }
            default -> throw head.fail("board, art or stage");
            }
        }

        // The art of every stage: phase 2 (walkers, pharmacist, call icon) and the layout key.
        ByteArrayOutputStream shared = new ByteArrayOutputStream();
        DataOutputStream sd = new DataOutputStream(shared);
        String[] artNames = { "nurse", "helper", "pharmacist", "call" };
        // 11 + 6 + 3 + 1 = 21 keys, 84 bytes, written the same way into every stage record.
        int[] artSizes = { 11, 6, 3, 1 };
        for (int k = 0; k < artNames.length; k++) {
            Line l = art.get(artNames[k]);
            if (l == null || l.t.length != artSizes[k] + 1) {
                throw new IllegalArgumentException("stages.txt: the art needs \"" + artNames[k] + "\" with " + artSizes[k] + " keys");
            }
            for (int j = 1; j < l.t.length; j++) {
                sd.writeInt(key(l, l.t[j]));
            }
        }
        Line layoutLine = art.get("layout");
        // Word count is checked before num(1) is read. The contains check relies on tables having
        // run first.
        if (layoutLine == null || layoutLine.t.length != 2 || !layouts.contains(layoutLine.num(1))) {
            throw new IllegalArgumentException("stages.txt: the art needs \"layout\" with a layout of tables.txt");
        }

        Map<Integer, byte[]> records = new HashMap<>();
        for (Map.Entry<Integer, List<Line>> e : stages.entrySet()) {
            // shared.toByteArray() gives each stage a fresh array with the same content.
            records.put(e.getKey(), stage(heads.get(e.getKey()), e.getValue(), boards, shared.toByteArray(), layoutLine.num(1)));
        }
        // Stages 0-27 are required; 28-32 may be absent.
        for (int n = 0; n <= 27; n++) {
            if (!records.containsKey(n)) {
                throw new IllegalArgumentException("stages.txt: stage " + n + " is missing");
            }
        }

        // Eleven slots a file; a slot without a stage takes the record of the stage before it.
        int written = 0;
        for (int file = 0; file < 3; file++) {
            List<byte[]> distinct = new ArrayList<>();
            int[] at = new int[11];
            byte[] last = null;
            for (int slot = 0; slot < 11; slot++) {
                // A missing slot gets last, the record before it. Example: file 2 holds stages
                // 22-32; with 29-32 absent, slots 7-10 point at stage 28's record and the file
                // stores seven records.
                byte[] r = records.getOrDefault(file * 11 + slot, last);
                if (r == null) {
                    throw new IllegalArgumentException("stages.txt: stage " + (file * 11 + slot) + " is missing");
                }
                // The comparison is by reference, so only a reused record is folded. Two stages
                // with equal bytes are still stored twice.
                if (r != last) {
                    distinct.add(r);
                }
                // at maps a slot to its index in distinct.
                at[slot] = distinct.size() - 1;
                last = r;
            }
            int[] offsets = new int[distinct.size()];
            // Offsets count from the end of the index table, which is 2 + 11 × 8 = 90 bytes. The
            // first stored record starts at 0.
            for (int k = 1; k < offsets.length; k++) {
                offsets[k] = offsets[k - 1] + distinct.get(k - 1).length;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeShort(11);
            for (int slot = 0; slot < 11; slot++) {
                d.writeInt(offsets[at[slot]]);
                // The second int of each pair is always 0.
                d.writeInt(0);
            }
            for (byte[] r : distinct) {
                d.write(r);
            }
            writeBgd("/errush_l" + file + ".bgd", bytes.toByteArray());
            // Counts records stored, not slots, so the printed total can be below 33.
            written += distinct.size();
        }
        return written;
    }

    static Board board(Line head, List<Line> body) {
        // Groups the body lines by their first word.
        Map<String, List<Line>> by = new HashMap<>();
        for (Line l : body) {
            by.computeIfAbsent(l.t[0], k -> new ArrayList<>()).add(l);
        }
        for (String name : by.keySet()) {
            if (!List.of("grid", "nurse", "helper", "block", "stand").contains(name)) {
                throw by.get(name).get(0).fail("grid, nurse, helper, block or stand");
            }
        }
        // Each of grid, nurse and helper must appear exactly once; block and stand may repeat or
        // be absent.
        for (String name : new String[] { "grid", "nurse", "helper" }) {
            if (by.get(name) == null || by.get(name).size() != 1) {
                throw head.fail("a board has one " + name + " line");
            }
        }
        Line grid = by.get("grid").get(0);
        grid.need(4);
        int cols = grid.num(1);
        int rows = grid.num(2);
        int size = grid.num(3);
        if (cols <= 0 || rows <= 0 || size <= 0) {
            throw grid.fail("columns, rows and tile size are above 0");
        }
        // Tiles are indexed row-major, as r * cols + c.
        boolean[] blocked = new boolean[cols * rows];
        List<int[]> rowRuns = new ArrayList<>();
        List<int[]> colRuns = new ArrayList<>();
        for (Line l : by.getOrDefault("block", List.of())) {
            l.need(5);
            int c1 = l.num(1), r1 = l.num(2), c2 = l.num(3), r2 = l.num(4);
            // These conditions keep all four corners on the grid with the top-left corner first.
            if (c1 < 0 || r1 < 0 || c2 >= cols || r2 >= rows || c1 > c2 || r1 > r2) {
                throw l.fail("a block is two corners on the grid, top left first");
            }
            // A rectangle as horizontal runs, or as vertical runs when it is taller than wide.
            if (c2 - c1 >= r2 - r1) {
                // Example: block 2 1 5 2 is four wide and two tall, so c2 - c1 = 3 >= 1 gives runs
                // {1,2,5} and {2,2,5}. A square also takes this branch.
                for (int r = r1; r <= r2; r++) {
                    rowRuns.add(new int[] { r, c1, c2 });
                }
            } else {
                for (int c = c1; c <= c2; c++) {
                    colRuns.add(new int[] { c, r1, r2 });
                }
            }
            for (int r = r1; r <= r2; r++) {
                for (int c = c1; c <= c2; c++) {
                    blocked[r * cols + c] = true;
                }
            }
        }
        // All blocks are marked before the walkers and stands are checked, so their order in the
        // board text does not matter.
        int[] nurse = cell(by.get("nurse").get(0), cols, rows, blocked);
        int[] helper = cell(by.get("helper").get(0), cols, rows, blocked);
        List<int[]> tiles = new ArrayList<>();
        for (Line l : by.getOrDefault("stand", List.of())) {
            l.need(4);
            // "stand desk c r" is group 1. "stand <bed> c r" is the bed key minus 2, so keys 4-9
            // give groups 2-7. Any other word fails in num.
            int group = l.t[1].equals("desk") ? 1 : l.num(1) - 2;
            if (group < 1 || group > 7) {
                throw l.fail("stand desk or a bed key 4-9");
            }
            // Words 2 and 3 are moved into places 1 and 2 so cell can check the tile; where is
            // kept for messages.
            int[] at = cell(new Line(l.where, new String[] { l.t[0], l.t[2], l.t[3] }, true), cols, rows, blocked);
            // Each entry is {column, row, group}, in file order; several entries may share a
            // group.
            tiles.add(new int[] { at[0], at[1], group });
        }
        return new Board(head.t[1], cols, rows, size, nurse, helper, rowRuns, colRuns, tiles, blocked);
    }

    /** Words 1 and 2 as a free tile of the grid. */
    static int[] cell(Line l, int cols, int rows, boolean[] blocked) {
        l.need(3);
        int c = l.num(1), r = l.num(2);
        // Short-circuit checks the bounds before blocked is indexed.
        if (c < 0 || r < 0 || c >= cols || r >= rows || blocked[r * cols + c]) {
            throw l.fail(c + "," + r + " is not a free tile of the grid");
        }
        return new int[] { c, r };
    }

    /** True if a walk from tile 'from' reaches tile 'to' over free tiles (TileMap.findPath). */
    static boolean reaches(Board b, int[] from, int[] to) {
        // A breadth-first search. seen is set as a tile is queued, so each tile enters open at
        // most once and open can never overflow its tile count.
        boolean[] seen = new boolean[b.blocked.length];
        int[] open = new int[b.blocked.length];
        int head = 0, tail = 0;
        // The start tile is free, because cell refuses a blocked nurse or helper tile.
        open[tail++] = from[1] * b.cols + from[0];
        seen[open[0]] = true;
        while (head < tail) {
            int t = open[head++];
            if (t == to[1] * b.cols + to[0]) {
                return true;
            }
            int c = t % b.cols, r = t / b.cols;
            // Only the four side neighbours count; there are no diagonal steps.
            int[][] next = { { c, r - 1 }, { c, r + 1 }, { c - 1, r }, { c + 1, r } };
            for (int[] n : next) {
                if (n[0] >= 0 && n[1] >= 0 && n[0] < b.cols && n[1] < b.rows) {
                    int k = n[1] * b.cols + n[0];
                    if (!seen[k] && !b.blocked[k]) {
                        seen[k] = true;
                        open[tail++] = k;
                    }
                }
            }
        }
        return false;
    }

    /** One stage record: what Session.loadPhase 0 to 6 reads, in that order. */
    static byte[] stage(Line head, List<Line> body, Map<String, Board> boards, byte[] art, int layout) throws IOException {
        // The title is every word from 2 on, joined with single spaces, so runs of spaces or tabs
        // collapse into one.
        String title = String.join(" ", Arrays.copyOfRange(head.t, 2, head.t.length));
        // The title must be at least one printable ASCII character; head.need(3) guarantees a
        // word.
        if (!title.matches("[\\x20-\\x7E]+")) {
            throw head.fail("the title is plain ASCII (GameScreen.readString)");
        }
        Map<String, Line> one = new HashMap<>();
        List<Line> steps = new ArrayList<>();
        List<Line> patients = new ArrayList<>();
        for (Line l : body) {
            switch (l.t[0]) {
            case "step" -> steps.add(l);
            case "patient" -> patients.add(l);
            // Each of these may appear once. seed is optional; the rest are required below.
            case "flags", "time", "target", "start", "every", "list", "board", "ward", "background", "seed" -> {
                l.need(2);
                if (one.put(l.t[0], l) != null) {
                    throw l.fail(l.t[0] + " twice");
                }
            }
            default -> throw l.fail("flags, time, target, start, every, list, seed, board, ward, background, step or patient");
            }
        }
        for (String name : new String[] { "flags", "time", "target", "start", "every", "list", "board", "ward", "background" }) {
            if (!one.containsKey(name)) {
                throw head.fail("the stage has no " + name + " line");
            }
        }
        int flags = one.get("flags").num(1);
        int time = one.get("time").num(1);
        int start = one.get("start").num(1);
        int every = one.get("every").num(1);
        int list = one.get("list").num(1);
        if (time <= 0) {
            throw one.get("time").fail("the time is above 0 (patients arrive only while it is)");
        }
        if (every <= 0 || every > 27759) {
            throw one.get("every").fail("every is 1 to 27759 (the game multiplies it by 77361 in an int)");
        }
        if (list < 1 || list > 5 || start < 0 || start > list) {
            throw one.get("list").fail("the list has room for 1 to 5, and start fits in it");
        }
        // Flag bit 1 and a non-empty step list must go together, and comparing the two booleans
        // checks both directions at once.
        if (((flags & 1) != 0) == steps.isEmpty()) {
            throw head.fail("a tutorial (flag 1) has steps, and only a tutorial has them");
        }
        Board board = boards.get(one.get("board").t[1]);
        if (board == null) {
            throw one.get("board").fail("no board " + one.get("board").t[1]);
        }
        List<Integer> beds = wardBeds.get(one.get("ward").num(1));
        if (beds == null) {
            throw one.get("ward").fail("no ward " + one.get("ward").t[1] + " in tables.txt");
        }
        // Every bed of the ward, and the desk, has a standing tile both walkers reach.
        List<Integer> groups = new ArrayList<>(List.of(1));
        for (int bed : beds) {
            // Bed key 4-9 becomes group 2-7, the same rule board uses for stand lines.
            groups.add(bed - 2);
        }
        for (int group : groups) {
            int[] at = null;
            // The last matching stand tile wins, and only that one is tested.
            for (int[] t : board.tiles) {
                if (t[2] == group) {
                    at = t;
                }
            }
            // The nurse and the helper must each reach the tile on their own.
            if (at == null || !reaches(board, board.nurse, at) || !reaches(board, board.helper, at)) {
                throw one.get("board").fail("board " + board.name + " has no standing tile both walkers reach for "
                        + (group == 1 ? "the desk" : "bed " + (group + 2)));
            }
        }
        if (patients.isEmpty()) {
            throw head.fail("a stage has patients");
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Phase 0: title, flags, time, target, patients at the start, arrival time, list room,
        // the unit seed, and the tutorial steps.
        d.write(title.getBytes(StandardCharsets.US_ASCII));
        // A zero byte ends the title.
        d.writeByte(0);
        d.writeInt(flags);
        d.writeInt(time);
        d.writeInt(one.get("target").num(1));
        d.writeInt(start);
        d.writeInt(every);
        d.writeShort(list);
        // Without a seed line, the stage number is used as the seed.
        d.writeInt(one.containsKey("seed") ? one.get("seed").num(1) : head.num(1));
        if ((flags & 1) != 0) {
            // The step count and steps are written only for a tutorial.
            d.writeShort(steps.size());
            for (Line l : steps) {
                l.need(3);
                int stepFlags = 0;
                int stepKey = -1;
                int event = 0;
                // Word 1 is the step's first int, and its options start at word 2. A later key= or
                // event= word overrides an earlier one.
                for (int k = 2; k < l.t.length; k++) {
                    String w = l.t[k];
                    if (w.equals("play")) {
                        stepFlags |= 1;
                    } else if (w.startsWith("key=") && STEP_KEYS.containsKey(w.substring(4))) {
                        stepKey = STEP_KEYS.get(w.substring(4));
                    } else if (w.equals("key=right")) {
                        stepKey = 10;
                    } else if (w.startsWith("event=")) {
                        // Takes either a named event or any number accepted by number.
                        event = EVENTS.containsKey(w.substring(6)) ? EVENTS.get(w.substring(6)) : number(l, w.substring(6));
                    } else {
                        throw l.fail("\"" + w + "\": play, key=ok|0|1|4-9|left|right, event=examined|ready|timeup|done");
                    }
                }
                if (stepKey < 0) {
                    throw l.fail("a step has a key");
                }
                d.writeInt(l.num(1));
                d.writeInt(stepFlags);
                d.writeInt(stepKey);
                d.writeInt(event);
            }
        }
        // Phase 1: the board.
        d.writeShort(board.cols);
        // Each of the three lists below is a short count followed by three shorts per entry.
        // writeShort keeps the low 16 bits.
        d.writeShort(board.rows);
        d.writeShort(board.size);
        d.writeShort(board.nurse[0]);
        d.writeShort(board.nurse[1]);
        d.writeShort(board.helper[0]);
        d.writeShort(board.helper[1]);
        for (List<int[]> runs : List.of(board.rowRuns, board.colRuns, board.tiles)) {
            d.writeShort(runs.size());
            for (int[] run : runs) {
                for (int v : run) {
                    d.writeShort(v);
                }
            }
        }
        // Phase 2: walkers, pharmacist, call icon. Phase 3: background, ward, layout, patients.
        d.write(art);
        // The background must be a valid art key.
        d.writeInt(key(one.get("background"), one.get("background").t[1]));
        d.writeInt(one.get("ward").num(1));
        // Every stage gets the same layout from the art section.
        d.writeInt(layout);
        d.writeShort(patients.size());
        // -1 means no patient has been read yet; health must be above 0, so -1 never matches a
        // real value.
        int health = -1;
        for (Line l : patients) {
            l.need(5);
            int kind = l.num(1), illness = l.num(2), bonus = l.num(4);
            if (!kinds.contains(kind)) {
                throw l.fail("kind " + kind + " is no row of tables.txt");
            }
            if (!illnessMedicine.containsKey(illness)) {
                throw l.fail("illness " + illness + " is no row of tables.txt");
            }
            // && binds tighter than ||. So a health differing from the first patient's fails, and
            // so does health at or below 0, or health + bonus at 32768 or more.
            if (health != -1 && l.num(3) != health || l.num(3) <= 0 || l.num(3) + bonus >= 32768) {
                throw l.fail("health is above 0 and the same for every patient of a stage (Unit.maxProgress), "
                        + "and health + bonus stays below 32768");
            }
            health = l.num(3);
            // Word 5, the gift, is optional and defaults to 0.
            int gift = l.t.length > 5 ? l.num(5) : 0;
            if (l.t.length > 6 || gift != 0 && ((flags & 16) == 0 || !gifts.contains(gift))) {
                throw l.fail("a gift is a row of the gift table, in a stage with flag 16");
            }
            d.writeInt(kind);
            // The second int is always 0.
            d.writeInt(0);
            d.writeInt(health);
            d.writeInt(bonus);
            d.writeInt(illness);
            // The gift int is written only under flag 16, so each patient takes 20 or 24 bytes.
            if ((flags & 16) != 0) {
                d.writeInt(gift);
            }
        }
        // Phases 4 to 6: what the stage loads, each list in the order of its section or table.
        writeList(d, effects);
        // These nine lists come from the shared tables and art, so they are the same in every
        // stage record.
        writeList(d, images);
        writeList(d, frames);
        writeList(d, anims);
        writeList(d, units);
        // Illness ids in table order, as kept by the LinkedHashMap.
        writeList(d, new ArrayList<>(illnessMedicine.keySet()));
        writeList(d, medicines);
        writeList(d, texts);
        writeList(d, gifts);
        return bytes.toByteArray();
    }

    static void writeList(DataOutputStream d, List<Integer> ids) throws IOException {
        // A short count followed by one int per id.
        d.writeShort(ids.size());
        for (int id : ids) {
            d.writeInt(id);
        }
    }

    /** A .bgd file: the content's length as a big-endian int, then the content. */
    static void writeBgd(String path, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The length counts only the content, not the four length bytes themselves.
        new DataOutputStream(bytes).writeInt(content.length);
        bytes.write(content);
        // The leading slash is removed so the file lands inside out; "/errush_l1.bgd" becomes
        // <out>/errush_l1.bgd.
        Path file = out.resolve(path.substring(1));
        // createDirectories also succeeds if the directory already exists.
        Files.createDirectories(file.getParent());
        Files.write(file, bytes.toByteArray());
    }
}
