/*
 * The build's generator for the menu and strings files. Maven runs it in process-classes; it is
 * not part of the MIDlet:
 *   java src/gen/MenuGen.java <data dir> <output dir>
 * From the readable sources in the data dir it writes into the output dir:
 *   /EN.jutf8      from strings.txt: the game's texts in six blocks (GameScreen.readStringBlock):
 *                  a short block count, a [first, end) pair of ints per block, then every text
 *                  from id 0 on as modified UTF-8 (DataOutputStream.writeUTF)
 *   /errush_m.bgd  from menus.txt: the menus (GameScreen.handleMenuAction): a 4-byte big-endian
 *                  length, then the content: an int nothing reads, a short menu count, an (id,
 *                  offset) int pair per menu, offsets counted from the end of that directory, and
 *                  per menu an int nothing reads (its id), the root flags, five id lists (short
 *                  count, ints: images, frames, effects, animations, text blocks), a short child
 *                  count and the nodes (an int type, props 1-5 and 7, then the fields of the type)
 * The formats of the two sources are described at their top.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MenuGen {

    /** Text block keys are 0x30000000 | block id (GameScreen.loadTextSection). */
    static final int FONT_KEY = 0x30000000;

    /** Bits of a node's props[5] (UiNode.runAction, paint, onKey; GameScreen.runTransition). */
    static final Map<String, Integer> FLAGS = Map.ofEntries(
            Map.entry("hidden", 1), Map.entry("wrap", 2), Map.entry("replace", 16),
            Map.entry("fixed", 32), Map.entry("dynamic", 256), Map.entry("played", 2048),
            Map.entry("ipc", 4096), Map.entry("spr", 8192), Map.entry("midgame", 32768),
            Map.entry("wardend", 65536), Map.entry("catalog", 524288), Map.entry("bonus2", 1048576),
            Map.entry("bonus3", 2097152), Map.entry("online", 4194304), Map.entry("not", 0x80000000));

    /** props 1-5 and 7, written after the type by every node ("-": props[1], the anchor, which
     *  UiNode.alignX sets itself for a centred node). */
    static final String[] COMMON = { "-", "align", "x", "y", "flags", "open" };

    /** A node kind: its type number, the fields it writes after COMMON ("-" writes 0), the kinds its children may be. */
    record Kind(int type, String[] fields, String children) {}

    static final Map<String, Kind> KINDS = Map.of(
            "sprite", new Kind(2, new String[] { "key" }, ""),
            "softkey", new Kind(4, new String[] { "font", "side", "action", "text", "arg" }, ""),
            "label", new Kind(5, new String[] { "font", "width", "text" }, ""),
            "list", new Kind(7, new String[] { "width", "-", "row", "colour", "-" }, "label item input"),
            "item", new Kind(8, new String[] { "font", "focus", "cmd", "arg", "text" }, "option cells"),
            "option", new Kind(9, new String[] { "-", "value", "-", "text" }, ""),
            "cells", new Kind(11, new String[] { "-" }, ""),
            "input", new Kind(10, new String[] { "width", "height", "border", "bg", "focusbg", "font", "max", "mode" }, ""),
            "pages", new Kind(14, new String[] { "-", "height", "-", "-" }, "label"));

    /** What a menu's root may hold. */
    static final String ROOT_CHILDREN = "sprite softkey label list pages";

    /** The id lists of a menu, in file order (GameScreen.sectionFilter). */
    static final String[] LISTS = { "images", "frames", "effects", "anims", "texts" };

    record Node(String kind, Map<String, String> fields, List<Node> children, String where) {}

    static TreeMap<Integer, String> texts = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        try {
            Files.write(out.resolve("EN.jutf8"), strings(data.resolve("strings.txt")));
            Files.write(out.resolve("errush_m.bgd"), menus(data.resolve("menus.txt")));
            System.out.println("MenuGen: /EN.jutf8 and /errush_m.bgd written to " + out);
        } catch (IllegalArgumentException e) {
            System.err.println("MenuGen: " + e.getMessage());
            System.exit(1);
        }
    }

    // ---- strings ----------------------------------------------------------------------------

    static byte[] strings(Path src) throws IOException {
        List<Integer> starts = new ArrayList<>();
        int n = 0;
        for (String line : Files.readAllLines(src, StandardCharsets.UTF_8)) {
            String where = src.getFileName() + ":" + ++n;
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("block ")) {
                String[] t = line.split("\\s+");
                int first = num(t[2], where);
                if (num(t[1], where) != starts.size() || (!starts.isEmpty() && first <= starts.get(starts.size() - 1))
                        || (starts.isEmpty() && first != 0)) {
                    throw new IllegalArgumentException(where + ": blocks must be numbered 0 on and start at rising ids, block 0 at 0");
                }
                if (!texts.isEmpty() && texts.lastKey() >= first) {
                    throw new IllegalArgumentException(where + ": id " + texts.lastKey() + " lies past the start of this block");
                }
                starts.add(first);
                continue;
            }
            int tab = line.indexOf('\t');
            if (tab < 0 || starts.isEmpty()) {
                throw new IllegalArgumentException(where + ": expected \"<id><TAB><text>\" after a block line");
            }
            int id = num(line.substring(0, tab).trim(), where);
            String text = line.substring(tab + 1);
            if (id < starts.get(starts.size() - 1) || texts.containsKey(id)) {
                throw new IllegalArgumentException(where + ": id " + id + " is out of its block or repeated");
            }
            checkText(text, where);
            texts.put(id, text);
        }
        if (starts.size() != 6) {
            throw new IllegalArgumentException(src.getFileName() + ": the game reads six blocks");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        int end = texts.lastKey() + 1;
        o.writeShort(starts.size());
        for (int b = 0; b < starts.size(); b++) {
            o.writeInt(starts.get(b));
            o.writeInt(b + 1 < starts.size() ? starts.get(b + 1) : end);
        }
        for (int id = 0; id < end; id++) {
            o.writeUTF(texts.getOrDefault(id, ""));
        }
        return bytes.toByteArray();
    }

    /** Only printable ASCII (the glyphs of the font), and only the escapes replaceAttributes knows. */
    static void checkText(String text, String where) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 32 || c > 126) {
                throw new IllegalArgumentException(where + ": character " + (int) c + " has no glyph");
            }
            if (c == '%' && (i + 1 >= text.length() || "TSNCVn".indexOf(text.charAt(++i)) < 0)) {
                throw new IllegalArgumentException(where + ": '%' must start %T %S %N %C %V or %n");
            }
        }
    }

    // ---- menus ------------------------------------------------------------------------------

    static byte[] menus(Path src) throws IOException {
        Map<Integer, Node> menus = new LinkedHashMap<>();
        List<Node> path = new ArrayList<>();
        int n = 0;
        for (String line : Files.readAllLines(src, StandardCharsets.UTF_8)) {
            String where = src.getFileName() + ":" + ++n;
            int hash = line.indexOf('#');
            String body = (hash < 0 ? line : line.substring(0, hash)).stripTrailing();
            if (body.isBlank()) {
                continue;
            }
            int indent = body.length() - body.stripLeading().length();
            String[] t = body.trim().split("\\s+");
            Map<String, String> fields = new LinkedHashMap<>();
            for (int i = 1; i < t.length; i++) {
                int eq = t[i].indexOf('=');
                if (eq < 0) {
                    if (i == 1 && t[0].equals("menu")) {
                        continue;
                    }
                    throw new IllegalArgumentException(where + ": expected field=value, not " + t[i]);
                }
                fields.put(t[i].substring(0, eq), t[i].substring(eq + 1));
            }
            Node node = new Node(t[0], fields, new ArrayList<>(), where);
            if (t[0].equals("menu")) {
                if (indent != 0) {
                    throw new IllegalArgumentException(where + ": a menu line is not indented");
                }
                int id = num(t[1], where);
                if (menus.put(id, node) != null) {
                    throw new IllegalArgumentException(where + ": menu " + id + " given twice");
                }
                path.clear();
                path.add(node);
                continue;
            }
            int depth = indent / 2;
            if (indent % 2 != 0 || depth < 1 || depth > path.size()) {
                throw new IllegalArgumentException(where + ": indent by two spaces under a menu or its list, item or pages");
            }
            Node parent = path.get(depth - 1);
            String allowed = parent.kind.equals("menu") ? ROOT_CHILDREN : KINDS.get(parent.kind).children;
            if (!KINDS.containsKey(t[0]) || !(" " + allowed + " ").contains(" " + t[0] + " ")) {
                throw new IllegalArgumentException(where + ": " + t[0] + " cannot stand in " + parent.kind);
            }
            parent.children.add(node);
            path.subList(depth, path.size()).clear();
            path.add(node);
        }

        ByteArrayOutputStream dir = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(dir);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        d.writeInt(0);
        d.writeShort(menus.size());
        for (Map.Entry<Integer, Node> e : menus.entrySet()) {
            d.writeInt(e.getKey());
            d.writeInt(b.size());
            writeMenu(b, e.getKey(), e.getValue());
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        f.writeInt(dir.size() + body.size());
        dir.writeTo(f);
        body.writeTo(f);
        return file.toByteArray();
    }

    static void writeMenu(DataOutputStream o, int id, Node menu) throws IOException {
        for (String key : menu.fields.keySet()) {
            if (!key.equals("flags") && !List.of(LISTS).contains(key)) {
                throw new IllegalArgumentException(menu.where + ": a menu has no field " + key);
            }
        }
        o.writeInt(id);
        o.writeInt(flags(menu.fields.getOrDefault("flags", "0"), menu.where));
        for (String list : LISTS) {
            String ids = menu.fields.getOrDefault(list, "");
            String[] t = ids.isEmpty() ? new String[0] : ids.split(",");
            o.writeShort(t.length);
            for (String s : t) {
                o.writeInt(num(s, menu.where));
            }
        }
        o.writeShort(menu.children.size());
        for (Node child : menu.children) {
            writeNode(o, child);
        }
    }

    static void writeNode(DataOutputStream o, Node node) throws IOException {
        Kind kind = KINDS.get(node.kind);
        for (String key : node.fields.keySet()) {
            if (!List.of(COMMON).contains(key) && !List.of(kind.fields).contains(key)) {
                throw new IllegalArgumentException(node.where + ": a " + node.kind + " has no field " + key);
            }
        }
        o.writeInt(kind.type);
        for (String field : COMMON) {
            o.writeInt(field.equals("-") ? 0 : value(node, field));
        }
        for (String field : kind.fields) {
            o.writeInt(field.equals("-") ? 0 : value(node, field));
        }
        switch (node.kind) {
            case "list", "item" -> {
                o.writeShort(node.children.size());
                for (Node child : node.children) {
                    writeNode(o, child);
                }
            }
            case "pages" -> {
                if (node.children.size() != 1) {
                    throw new IllegalArgumentException(node.where + ": pages holds exactly one label");
                }
                writeNode(o, node.children.get(0));
            }
            default -> { }
        }
    }

    static int value(Node node, String field) {
        String v = node.fields.get(field);
        switch (field) {
            case "font", "focus" -> {
                int block = v != null ? num(v, node.where) : field.equals("focus") ? 2 : 1;
                return FONT_KEY | block;
            }
            case "flags" -> {
                return flags(v == null ? "0" : v, node.where);
            }
            case "align" -> {
                // props[2] bit 1: UiNode.alignX centres the node on the screen's width.
                if (v != null && !v.equals("hcenter")) {
                    throw new IllegalArgumentException(node.where + ": align is hcenter");
                }
                return v == null ? 0 : 2;
            }
            case "side" -> {
                // UiNode reads 2 as the right soft key, anything else as the left one.
                if (v != null && !v.equals("left") && !v.equals("right")) {
                    throw new IllegalArgumentException(node.where + ": side is left or right");
                }
                return "right".equals(v) ? 2 : 1;
            }
            case "text" -> {
                int id = v == null ? 0 : num(v, node.where);
                if (id > 0 && !texts.containsKey(id)) {
                    throw new IllegalArgumentException(node.where + ": text " + id + " is not in strings.txt");
                }
                return id;
            }
            default -> {
                return v == null ? 0 : num(v, node.where);
            }
        }
    }

    static int flags(String v, String where) {
        int bits = 0;
        for (String s : v.split("\\+")) {
            bits |= FLAGS.containsKey(s) ? FLAGS.get(s) : num(s, where);
        }
        return bits;
    }

    /** A decimal or 0x hex number, up to 32 bits (colours and flags may use the sign bit). */
    static int num(String v, String where) {
        try {
            return (int) (long) Long.decode(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(where + ": " + v + " is not a number or a known name");
        }
    }
}
