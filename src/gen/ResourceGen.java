/*
 * The build's data generator. Maven runs it in process-classes; it is not part of the MIDlet:
 *   java -cp <game classes>:<midp jar>:<cldc jar> src/gen/ResourceGen.java <data dir> <output dir>
 * From the readable sources in the data dir it writes into the output dir:
 *   /errush_s.bgd  the general file (GameScreen.seekSection and the loaders): a header for the
 *                  Renderer, then sections 0 images, 1-4 frame sprites, effects, animations and
 *                  text blocks of the boot and menus, 5-8 the same for the stages, 9 the unit
 *                  table; from general/header.txt and general/s0-*.txt .. s4-*.txt, and from
 *                  stage/s0-images.txt (the stage images) and stage/s5-*.txt .. s9-*.txt
 *   /<name>.png    each image of section 0: a glyph sheet drawn from a glyph table
 *                  (general/font.txt), or the coloured rectangles of the frame sprites on it
 *   /errush_a.bgd  the sound bank (GameScreen.loadSoundBank), and a silent MIDI file for each of its
 *                  resources; from sounds.txt
 *   the six MusicPlayer.trackNames files: silent MIDI
 *   pictures.txt: single-colour PNGs (the splash screens), and the encrypted image
 *                  SplashCanvas.loadSplash reads, in the format of SplashCanvas.decryptPayload
 * Every .bgd file is a 4-byte big-endian length, then the content.
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class ResourceGen {

    /** SplashCanvas.magic, byte 0 of the encrypted image. */
    static final int MAGIC = 0x02;

    /** One line of a table: its tokens, and where it stands for error messages. */
    record Line(String where, String[] t) {
        int num(int k) {
            try {
                return Integer.decode(t[k]);
            } catch (RuntimeException e) {
                throw fail("column " + (k + 1) + " is not a number");
            }
        }

        int rgb(int k) {
            try {
                return Integer.parseInt(t[k], 16);
            } catch (RuntimeException e) {
                throw fail("column " + (k + 1) + " is not an RRGGBB colour");
            }
        }

        void need(int n) {
            if (t.length < n) {
                throw fail("needs " + n + " columns");
            }
        }

        IllegalArgumentException fail(String msg) {
            return new IllegalArgumentException(where + ": " + msg);
        }
    }

    /** A glyph; ground is the colour of its blank pixels, -1 for none (transparent). */
    record Glyph(char c, String[] rows, int[] at, int ground) {}

    /** An image; a glyph sheet also holds the glyph cells of each ground a text block names. */
    record Img(int id, String name, int colour, List<Glyph> glyphs, List<Spr> sprites, Map<Integer, List<Glyph>> cells) {}

    /** What a text block with a ground draws in cells of one width: the clock and the score. */
    static final String DIGITS = "0123456789:";

    record Spr(int id, int image, int colour, int w, int h, int dx, int dy, int flags, int[] at) {}

    static Path out;
    static int written;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path data = Path.of(args[0]);
        Path gen = data.resolve("general");
        Path stage = data.resolve("stage");
        out = Path.of(args[1]);

        // Images, and the frame sprites whose rectangles make the "blocks" images.
        Map<Integer, Img> images = new LinkedHashMap<>();
        List<Line> imageLines = table(gen.resolve("s0-images.txt"));
        imageLines.addAll(table(stage.resolve("s0-images.txt")));
        for (Line l : imageLines) {
            l.need(3);
            Img img;
            if (l.t[2].equals("font")) {
                l.need(5);
                img = new Img(l.num(0), l.t[1], l.rgb(4), glyphs(gen.resolve(l.t[3])), null, new LinkedHashMap<>());
            } else if (l.t[2].equals("blocks")) {
                img = new Img(l.num(0), l.t[1], 0, null, new ArrayList<>(), null);
            } else {
                throw l.fail("kind is font or blocks");
            }
            if (!l.t[1].matches("[A-Za-z0-9_./-]+")) {
                throw l.fail("names are plain ASCII");
            }
            images.put(img.id, img);
        }
        List<Spr> menuSprites = sprites(gen.resolve("s1-sprites.txt"), images);
        List<Spr> stageSprites = sprites(stage.resolve("s5-sprites.txt"), images);
        List<Line> menuTexts = table(gen.resolve("s4-texts.txt"));
        List<Line> stageTexts = table(stage.resolve("s8-texts.txt"));
        for (List<Line> texts : List.of(menuTexts, stageTexts)) {
            for (Line l : texts) {
                Img font = images.get(l.num(1));
                if (l.t.length > 6 && font != null && font.glyphs != null) {
                    font.cells.computeIfAbsent(l.rgb(6), ground -> cells(font.glyphs, ground));
                }
            }
        }
        for (Img img : images.values()) {
            writeImage(img);
        }

        // The general file: 4 unread bytes, the Renderer's width and height, 10 section offsets
        // counted from the end of this 48-byte header, then the sections.
        byte[][] sections = {
            imageSection(images),
            spriteSection(menuSprites),
            effectSection(table(gen.resolve("s2-effects.txt"))),
            animSection(table(gen.resolve("s3-anims.txt"))),
            textSection(menuTexts, images),
            spriteSection(stageSprites),
            effectSection(table(stage.resolve("s6-effects.txt"))),
            animSection(table(stage.resolve("s7-anims.txt"))),
            textSection(stageTexts, images),
            unitSection(table(stage.resolve("s9-units.txt"))),
        };
        Line size = table(gen.resolve("header.txt")).get(0);
        size.need(2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(0);
        d.writeShort(size.num(0));
        d.writeShort(size.num(1));
        int offset = 0;
        for (byte[] s : sections) {
            d.writeInt(offset);
            offset += s.length;
        }
        for (byte[] s : sections) {
            d.write(s);
        }
        writeBgd("/errush_s.bgd", bytes.toByteArray());

        soundBank(table(data.resolve("sounds.txt")));
        for (String track : unnamed.MusicPlayer.trackNames) {
            write(track, silentMidi());
        }
        for (Line l : table(data.resolve("pictures.txt"))) {
            l.need(4);
            byte[] png = png(plain(l.num(1), l.num(2), l.rgb(3)));
            if (l.t[0].equals("@splash")) {
                encryptedSplash(png);
            } else {
                write(l.t[0], png);
            }
        }
        System.out.println("ResourceGen: " + written + " files written to " + out);
    }

    /** The lines of a table file, without '#' comments and blank lines, split at white space. */
    static List<Line> table(Path file) throws IOException {
        List<Line> lines = new ArrayList<>();
        List<String> text = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 0; i < text.size(); i++) {
            String s = text.get(i);
            int hash = s.indexOf('#');
            if (hash >= 0) {
                s = s.substring(0, hash);
            }
            s = s.trim();
            if (!s.isEmpty()) {
                lines.add(new Line(file + ":" + (i + 1), s.split("\\s+")));
            }
        }
        return lines;
    }

    /** The glyphs of a glyph table: ": C" lines, each followed by 8 rows of '#' and '.'. */
    static List<Glyph> glyphs(Path file) throws IOException {
        List<String> text = Files.readAllLines(file, StandardCharsets.UTF_8);
        List<Glyph> glyphs = new ArrayList<>();
        int i = 0;
        while (i < text.size() && !text.get(i).startsWith(": ")) {
            i++;
        }
        while (i < text.size()) {
            String head = text.get(i);
            if (head.isEmpty()) {
                i++;
                continue;
            }
            if (!head.startsWith(": ") || head.length() != 3 || i + 9 > text.size()) {
                throw new IllegalArgumentException(file + ":" + (i + 1) + ": expected \": C\" and 8 rows");
            }
            String[] rows = text.subList(i + 1, i + 9).toArray(new String[0]);
            for (String r : rows) {
                if (r.isEmpty() || r.length() != rows[0].length() || !r.matches("[#.]+")) {
                    throw new IllegalArgumentException(file + ":" + (i + 1) + ": rows of one width, '#' and '.'");
                }
            }
            glyphs.add(new Glyph(head.charAt(2), rows, new int[2], -1));
            i += 9;
        }
        return glyphs;
    }

    /**
     * The glyph cells of a text block with a ground: each glyph with one blank column after it,
     * the digits and ':' centred in cells of one width, every blank pixel in the ground colour.
     * Drawn with spacing 0, a number over another of as many characters covers all of it.
     */
    static List<Glyph> cells(List<Glyph> glyphs, int ground) {
        int digit = 0;
        for (Glyph g : glyphs) {
            if (DIGITS.indexOf(g.c) >= 0) {
                digit = Math.max(digit, g.rows[0].length() + 1);
            }
        }
        List<Glyph> cells = new ArrayList<>();
        for (Glyph g : glyphs) {
            int w = g.rows[0].length();
            int cell = DIGITS.indexOf(g.c) >= 0 ? digit : w + 1;
            int left = (cell - 1 - w) / 2;
            String[] rows = new String[g.rows.length];
            for (int y = 0; y < rows.length; y++) {
                rows[y] = ".".repeat(left) + g.rows[y] + ".".repeat(cell - w - left);
            }
            cells.add(new Glyph(g.c, rows, new int[2], ground));
        }
        return cells;
    }

    static List<Spr> sprites(Path file, Map<Integer, Img> images) throws IOException {
        List<Spr> list = new ArrayList<>();
        for (Line l : table(file)) {
            l.need(8);
            Spr s = new Spr(l.num(0), l.num(1), l.rgb(2), l.num(3), l.num(4), l.num(5), l.num(6), l.num(7), new int[2]);
            Img img = images.get(s.image);
            if (img == null || img.sprites == null) {
                throw l.fail("image " + s.image + " is not a blocks image of s0-images.txt");
            }
            if (s.w <= 0 || s.h <= 0) {
                throw l.fail("width and height must be positive");
            }
            img.sprites.add(s);
            list.add(s);
        }
        return list;
    }

    /** Places rectangles left to right in rows no wider than maxWidth; returns {width, height}. */
    static int[] pack(List<int[]> sizes, List<int[]> at, int maxWidth) {
        int x = 0, y = 0, rowHeight = 0, width = 1;
        for (int k = 0; k < sizes.size(); k++) {
            int[] s = sizes.get(k);
            if (x > 0 && x + s[0] > maxWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            at.get(k)[0] = x;
            at.get(k)[1] = y;
            x += s[0];
            rowHeight = Math.max(rowHeight, s[1]);
            width = Math.max(width, x);
        }
        return new int[] { width, Math.max(1, y + rowHeight) };
    }

    static void writeImage(Img img) throws IOException {
        List<int[]> sizes = new ArrayList<>();
        List<int[]> at = new ArrayList<>();
        List<Glyph> glyphs = new ArrayList<>();
        if (img.glyphs != null) {
            glyphs.addAll(img.glyphs);
            img.cells.values().forEach(glyphs::addAll);
            for (Glyph g : glyphs) {
                sizes.add(new int[] { g.rows[0].length(), g.rows.length });
                at.add(g.at);
            }
        } else {
            for (Spr s : img.sprites) {
                sizes.add(new int[] { s.w, s.h });
                at.add(s.at);
            }
        }
        int[] size = pack(sizes, at, img.glyphs != null ? 128 : 176);
        BufferedImage b = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
        if (img.glyphs != null) {
            for (Glyph g : glyphs) {
                for (int y = 0; y < g.rows.length; y++) {
                    for (int x = 0; x < g.rows[y].length(); x++) {
                        if (g.rows[y].charAt(x) == '#') {
                            b.setRGB(g.at[0] + x, g.at[1] + y, 0xFF000000 | img.colour);
                        } else if (g.ground >= 0) {
                            b.setRGB(g.at[0] + x, g.at[1] + y, 0xFF000000 | g.ground);
                        }
                    }
                }
            }
        } else {
            for (Spr s : img.sprites) {
                for (int y = 0; y < s.h; y++) {
                    for (int x = 0; x < s.w; x++) {
                        b.setRGB(s.at[0] + x, s.at[1] + y, 0xFF000000 | s.colour);
                    }
                }
            }
        }
        write("/" + img.name + ".png", png(b));
    }

    // Section 0: short count; per image an int id and its name, bytes ending with a 0 byte.
    static byte[] imageSection(Map<Integer, Img> images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(count(images.size()));
        for (Img img : images.values()) {
            d.writeInt(img.id);
            d.write(img.name.getBytes(StandardCharsets.US_ASCII));
            d.writeByte(0);
        }
        return bytes.toByteArray();
    }

    // Sections 1 and 5: short count; per sprite an int id, type byte 0 (a Sprite), an int for
    // props[0], then 7 ints for props[2..8]: offset x, y, image id, source x, y, width, height.
    static byte[] spriteSection(List<Spr> sprites) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(count(sprites.size()));
        for (Spr s : sprites) {
            d.writeInt(s.id);
            d.writeByte(0);
            d.writeInt(s.flags);
            for (int v : new int[] { s.dx, s.dy, s.image, s.at[0], s.at[1], s.w, s.h }) {
                d.writeInt(v);
            }
        }
        return bytes.toByteArray();
    }

    // Sections 2 and 6: short count; per effect an int id, a short entry count, then per entry an
    // int sprite key and two shorts x, y.
    static byte[] effectSection(List<Line> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(count(lines.size()));
        for (Line l : lines) {
            if (l.t.length < 4 || (l.t.length - 1) % 3 != 0) {
                throw l.fail("an id, then sprite key, x, y triples");
            }
            d.writeInt(l.num(0));
            d.writeShort(count((l.t.length - 1) / 3));
            for (int k = 1; k < l.t.length; k += 3) {
                d.writeInt(l.num(k));
                d.writeShort(shortOf(l, k + 1));
                d.writeShort(shortOf(l, k + 2));
            }
        }
        return bytes.toByteArray();
    }

    // Sections 3 and 7: short count; per animation an int id and a short frame count; per frame
    // an int number (the low bits of its key), an int stretch, four shorts offset x, y, width,
    // height, a short command count, then 5 ints per command.
    static byte[] animSection(List<Line> lines) throws IOException {
        List<Line> anims = new ArrayList<>();
        Map<Line, List<Line>> frames = new LinkedHashMap<>();
        Map<Line, List<Line>> cmds = new LinkedHashMap<>();
        Line anim = null, frame = null;
        for (Line l : lines) {
            switch (l.t[0]) {
            case "anim" -> {
                l.need(2);
                anim = l;
                frame = null;
                anims.add(l);
                frames.put(l, new ArrayList<>());
            }
            case "frame" -> {
                l.need(7);
                if (anim == null) {
                    throw l.fail("frame outside an anim");
                }
                if (l.num(1) < 0 || l.num(1) > 0xFFFF) {
                    throw l.fail("frame numbers are 0 to 65535");
                }
                frame = l;
                frames.get(anim).add(l);
                cmds.put(l, new ArrayList<>());
            }
            case "cmd" -> {
                l.need(6);
                if (frame == null) {
                    throw l.fail("cmd outside a frame");
                }
                cmds.get(frame).add(l);
            }
            default -> throw l.fail("anim, frame or cmd");
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(count(anims.size()));
        for (Line a : anims) {
            int id = a.num(1);
            if (id < 0 || id > 0x7FF) {
                throw a.fail("animation ids are 0 to 2047, to fit the key");
            }
            d.writeInt(id);
            d.writeShort(count(frames.get(a).size()));
            for (Line f : frames.get(a)) {
                d.writeInt(f.num(1));
                d.writeInt(f.num(2));
                for (int k = 3; k < 7; k++) {
                    d.writeShort(shortOf(f, k));
                }
                d.writeShort(count(cmds.get(f).size()));
                for (Line c : cmds.get(f)) {
                    for (int k = 1; k < 6; k++) {
                        d.writeInt(c.num(k));
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    // Sections 4 and 8: short count; per text block an int id, an int font image id, two ints for
    // props[2..3], an int whose bit 0 is the uppercase fold, three ints for props[5..7], a short
    // glyph count, then per glyph a char and four shorts source x, y, width, height, and two
    // unread shorts. A line with a ground colour (column 7) takes its font image's cells on it.
    static byte[] textSection(List<Line> lines, Map<Integer, Img> images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(count(lines.size()));
        for (Line l : lines) {
            l.need(6);
            Img font = images.get(l.num(1));
            if (font == null || font.glyphs == null) {
                throw l.fail("image " + l.num(1) + " is not a font image of s0-images.txt");
            }
            d.writeInt(l.num(0));
            d.writeInt(font.id);
            d.writeInt(0);
            d.writeInt(0);
            for (int k = 2; k < 6; k++) {
                d.writeInt(l.num(k));
            }
            List<Glyph> glyphs = l.t.length > 6 ? font.cells.get(l.rgb(6)) : font.glyphs;
            d.writeShort(count(glyphs.size()));
            for (Glyph g : glyphs) {
                d.writeChar(g.c);
                d.writeShort(g.at[0]);
                d.writeShort(g.at[1]);
                d.writeShort(g.rows[0].length());
                d.writeShort(g.rows.length);
                d.writeShort(0);
                d.writeShort(0);
            }
        }
        return bytes.toByteArray();
    }

    // Section 9: short count; per row an int id, four ints, a short count of extra ints (at most
    // 12, the room of a 17-int row), then those ints.
    static byte[] unitSection(List<Line> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(count(lines.size()));
        for (Line l : lines) {
            l.need(5);
            if (l.t.length > 17) {
                throw l.fail("at most 12 extra values");
            }
            for (int k = 0; k < 5; k++) {
                d.writeInt(l.num(k));
            }
            d.writeShort(l.t.length - 5);
            for (int k = 5; k < l.t.length; k++) {
                d.writeInt(l.num(k));
            }
        }
        return bytes.toByteArray();
    }

    // /errush_a.bgd: short count of (int code, 0-ended string) resources, then short count of
    // sounds: int id, int resource code, int flags, short count, short volume, and a short
    // priority when flags has bit 0x10000.
    static void soundBank(List<Line> lines) throws IOException {
        List<Line> resources = new ArrayList<>();
        List<Line> sounds = new ArrayList<>();
        for (Line l : lines) {
            if (l.t[0].equals("resource")) {
                l.need(3);
                resources.add(l);
            } else if (l.t[0].equals("sound")) {
                l.need(6);
                if ((l.num(3) & 0x10000) != 0) {
                    l.need(7);
                }
                sounds.add(l);
            } else {
                throw l.fail("resource or sound");
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(count(resources.size()));
        for (Line l : resources) {
            d.writeInt(l.num(1));
            d.write(l.t[2].getBytes(StandardCharsets.US_ASCII));
            d.writeByte(0);
            write(l.t[2], silentMidi());
        }
        d.writeShort(count(sounds.size()));
        for (Line l : sounds) {
            d.writeInt(l.num(1));
            d.writeInt(l.num(2));
            d.writeInt(l.num(3));
            d.writeShort(shortOf(l, 4));
            d.writeShort(shortOf(l, 5));
            if ((l.num(3) & 0x10000) != 0) {
                d.writeShort(shortOf(l, 6));
            }
        }
        writeBgd("/errush_a.bgd", bytes.toByteArray());
    }

    /** A standard MIDI file, format 0, one track: a tempo, half a second of nothing, the end. */
    static byte[] silentMidi() {
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 11,
            0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
            96, (byte) 0xFF, 0x2F, 0,
        };
    }

    /**
     * Writes png as the image SplashCanvas.loadSplash reads: its resource name and key come from
     * SplashCanvas.decodeString on the literals SplashCanvas holds. The file is the magic byte and
     * 7 salt bytes, then RC4 under SHA-1(salt + key) of: the content size, -1, the content, and
     * the SHA-1 of the 8 header bytes and all of the plain text before it.
     */
    static void encryptedSplash(byte[] png) throws Exception {
        String name = unnamed.SplashCanvas.decodeString( "0mlnnwj\u007fh({kh" );
        byte[] key = new byte[16];
        System.arraycopy( unnamed.SplashCanvas.decodeString( "nimkxk\u0080i" ).getBytes(), 0, key, 0, 8 );
        System.arraycopy( unnamed.SplashCanvas.decodeString( "iaqh7bpc" ).getBytes(), 0, key, 8, 8 );

        byte[] head = { MAGIC, 1, 2, 3, 4, 5, 6, 7 };
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(head, 1, 7);
        sha.update(key);
        byte[] rc4Key = sha.digest();

        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(plain);
        d.writeInt(png.length);
        d.writeInt(-1);
        d.write(png);
        sha.update(head);
        sha.update(plain.toByteArray());
        d.write(sha.digest());

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(head);
        file.write(rc4(rc4Key, plain.toByteArray()));
        write(name, file.toByteArray());
    }

    static byte[] rc4(byte[] key, byte[] in) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] outBytes = new byte[in.length];
        for (int k = 0, i = 0, j = 0; k < in.length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            outBytes[k] = (byte) (in[k] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return outBytes;
    }

    static BufferedImage plain(int w, int h, int rgb) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                b.setRGB(x, y, rgb);
            }
        }
        return b;
    }

    static byte[] png(BufferedImage b) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(b, "png", bytes);
        return bytes.toByteArray();
    }

    static int count(int n) {
        if (n > Short.MAX_VALUE) {
            throw new IllegalArgumentException("more than " + Short.MAX_VALUE + " entries");
        }
        return n;
    }

    static int shortOf(Line l, int k) {
        int v = l.num(k);
        if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) {
            throw l.fail("column " + (k + 1) + " must fit in a short");
        }
        return v;
    }

    /** A .bgd file: the content's length as a big-endian int, then the content. */
    static void writeBgd(String path, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(content.length);
        bytes.write(content);
        write(path, bytes.toByteArray());
    }

    /** Writes a resource; path is absolute in the jar, as the game's getResourceAsStream calls. */
    static void write(String path, byte[] content) throws IOException {
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("resource paths start with '/'");
        }
        Path file = out.resolve(path.substring(1));
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        written++;
    }
}
