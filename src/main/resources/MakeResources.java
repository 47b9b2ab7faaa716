import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the current directory: resources.bin (fonts and texts),
 * img.pck (sprites), l (loading splash), lev0.pck (tiles), enemy.pck (entity sprites), lev.pck
 * (levels 31 on) and s7.mid (menu music). All art is plain placeholder boxes.
 * Run from src/main/resources: java MakeResources.java
 */
public class MakeResources {

    // Texts by index; each entry is the list of lines the game reads. Lists of 8 or more lines
    // scroll in a window where their first and last line never show, so pages keep to 7 lines
    // and the longer item page is padded with blank lines.
    static final String[][] TEXTS = {
        // 0-5 main menu, 6-8 play, 9-11 options (9, 10 get " ON"/" OFF"), 12-14 help
        {"CONTINUE"}, {"PLAY"}, {"OPTIONS"}, {"HELP"}, {"ABOUT"}, {"EXIT"},
        {"NORMAL GAME"}, {"BONUS GAME"}, {"HIGH SCORES"},
        {"MUSIC"}, {"VIBRATION"}, {"RESET SCORES"},
        {"CONTROLS"}, {"HOW TO PLAY"}, {"ITEMS"},
        // 15-19 in-game menu, 20 bonus start and level card title, 21-24 unused, 25-26 tables
        {"RESUME"}, {"OPTIONS"}, {"HELP"}, {"MAIN MENU"}, {"EXIT"},
        {"START"}, {"-"}, {"-"}, {"-"}, {"-"}, {"NORMAL"}, {"BONUS"},
        // 27 about, 28 controls, 29 how to play, 30 items ("0".."4" show the item icons)
        {"A SMALL ACTION", "GAME FOR PHONES.", "", "CLEAR EACH LEVEL", "OF ENEMIES AND",
            "BRING THE GOLD", "BACK HOME."},
        {"4 / 6  WALK", "2  JUMP", "1 / 3  SIDE JUMP", "5  HIT / THROW", "8  ENTER A HOLE",
            "LEFT KEY  HIT", "RIGHT KEY  MENU"},
        {"HIT AN ENEMY TO", "DAZE IT. WALK", "INTO IT TO PICK", "IT UP, PRESS 5", "TO THROW IT.",
            "CLEAR ALL ENEMIES", "TO END A LEVEL."},
        {"", "0", "SHIELD", "1", "LONG REACH", "2", "POWER SHOTS", "3", "ONE ENERGY",
            "4", "FREEZE ALL", "", ""},
        // 31 exit dialog, 32-33 yes/no, 34 reset dialog, 35 continue (count appended)
        {"EXIT THE GAME?"}, {"YES"}, {"NO"}, {"RESET ALL", "HIGH SCORES?"},
        {"CONTINUES: ", "PLAY ON?"},
        // 36-37 soft keys, 38 name entry ([2] is replaced by the typed name), 39-40 its keys
        {"SELECT"}, {"BACK"}, {"NEW HIGH SCORE!", "ENTER YOUR NAME:", "_"}, {"OK"}, {"DELETE"},
        // 41 new game dialog, 42 default score name, 43-44 level card
        {"START A NEW GAME?", "THE GAME IN PLAY", "WILL BE LOST."},
        {"----"}, {"LEVEL"}, {"PRESS ANY KEY"},
        // 45-51 scenes of levels 51-57, 3 lines a page (49 opens a new game, 51 is the ending)
        {"TRAINING ROUND.", "SHOW WHAT YOU", "CAN DO!"},
        {"HE IS BACK", "WITH MORE OF", "HIS GANG!"},
        {"NOT SO FAST!", "THE GOLD IS", "STILL MINE!"},
        {"TWO OF THEM", "THIS TIME.", "STAY SHARP!"},
        {"A THIEF TOOK THE", "GOLD OF OUR TOWN", "AND RAN AWAY.", "HIS GANG GUARDS",
            "THE WAY TO HIS", "HIDEOUT.", "GO AND BRING", "THE GOLD BACK!", "GOOD LUCK!"},
        {"ALMOST THERE.", "ONE LAST PUSH", "TO HIS HIDEOUT!"},
        {"WELL DONE!", "THE GOLD IS BACK", "IN OUR TOWN.", "THANK YOU FOR", "PLAYING! BONUS",
            "GAME UNLOCKED."},
        // 52 card subtitle of levels 52-56, 53-54 unused, 55-56 scene soft keys
        {"THE STORY"}, {"-"}, {"-"}, {"SKIP"}, {"NEXT"},
        // 57-74 hints: 57 level 51, 58 bonus game, 59 and 72 level 31, 61 level 32,
        // 62 level 33, 60 level 34, 66 level 35, 63 level 36, 73 level 43, 71 level 30,
        // 64 card label of level 43, 65 unused, the rest only on levels play does not reach
        {"TRAINING:", "HIT THE BIG ONE", "WITH 5."},
        {"BONUS GAME:", "THE ENEMIES NEVER", "STOP COMING.", "HOW LONG CAN", "YOU LAST?"},
        {"WALK WITH 4, 6.", "JUMP WITH 2.", "USE 1 AND 3 TO", "JUMP SIDEWAYS."},
        {"SEE THE HOLES?", "STAND ON ONE,", "PRESS 8 TO GO IN", "AND COME OUT OF",
            "THE OTHER ONE."},
        {"A THROWN ENEMY", "KNOCKS DOWN ALL", "ENEMIES IN ITS", "WAY. THEY TURN", "INTO COINS."},
        {"SOME ENEMIES", "SHOOT. KEEP AWAY", "FROM THE SHOTS."},
        {"FLASHING ITEMS", "GIVE POWERS.", "SEE HELP: ITEMS."},
        {"FINAL LEVEL"}, {"-"},
        {"EVERY 5000", "POINTS IN COINS", "GIVE ONE MORE", "ENERGY."},
        {"TIP: HOLD 2 TO", "JUMP HIGHER."},
        {"TIP: A DAZED", "ENEMY WAKES UP", "AFTER A WHILE."},
        {"TIP: TAKE ITEMS", "BEFORE THEY", "FADE AWAY."},
        {"TIP: USE 1 AND 3", "TO JUMP OVER", "ENEMIES."},
        {"ONE LEVEL BACK.", "TRY AGAIN!"},
        {"PRESS 5 TO HIT", "AN ENEMY. WALK", "INTO IT TO LIFT", "IT, THEN PRESS 5",
            "TO THROW IT."},
        {"THE GANG LEADER!", "YOUR HITS DO NOT", "HURT HIM. THROW", "ENEMIES AT HIM."},
        {"LAST LEVEL AHEAD.", "GOOD LUCK!"},
        // 75 extra energy, 76-77 option suffixes
        {"EXTRA ENERGY!"}, {" ON"}, {" OFF"},
    };

    // Sprite pack entries {width, height, colour}; entries 0..19 get mirrored copies on load.
    static final int BODY = 0x3050d0, HEAD = 0xf0c090, DUST = 0xc0c0c0, WOOD = 0x8c5a32;
    static final int[][] PACK = {
        {16, 12, BODY}, {16, 12, BODY}, {16, 12, BODY},         // 0-2 player body: stand, walk
        {16, 24, 0x4060e0}, {16, 12, BODY},                     // 3 jump pose, 4 jump legs
        {12, 12, HEAD}, {8, 6, DUST},                           // 5 head (also HUD icon), 6 dust
        {16, 24, 0x4060e0}, {20, 14, BODY}, {12, 12, HEAD},     // 7 jump pose, 8 dazed body, 9 head
        {8, 8, DUST}, {8, 8, DUST}, {8, 8, DUST}, {8, 8, DUST}, // 10-13 landing dust
        {12, 8, 0x404040}, {12, 8, 0xe08020}, {12, 8, 0xe02020}, // 14 shadow, 15-16 hit reach
        {12, 12, HEAD}, {24, 16, BODY}, {16, 16, BODY},         // 17 head, 18 hit, 19 raised body
        {12, 12, 0xffffff},                                     // 20 intro soul
        {46, 26, WOOD}, {32, 11, WOOD},                         // 21 frame corner, 22 frame side
        {12, 12, 0x30c0e0}, {12, 12, 0xe09020}, {12, 12, 0xe03030}, // 23-25 item icons 0-2
        {12, 12, 0xf070b0}, {12, 12, 0x80a0ff},                 // 26-27 item icons 3-4
        {16, 16, 0x4060e0}, {2, 20, WOOD},                      // 28 intro body, 29 frame edge
        {8, 12, 0xff8000}, {8, 12, 0xff8000}, {8, 12, 0xff8000}, // 30-32 flames
        {5, 5, 0xffff40}, {5, 5, 0xffff40}, {5, 5, 0xffff40},   // 33-35 sparkles
        {12, 8, 0x404040},                                      // 36 intro shadow
        {16, 20, 0x2040c0},                                     // 37 menu cursor
        {8, 8, 0xffe040}, {8, 8, 0xffe040}, {8, 8, 0xffe040},   // 38-40 cursor sparkle
        {4, 4, 0xffffa0}, {4, 4, 0xa0ffff}, {4, 4, 0xffa0ff},   // 41-43 particles
        {9, 5, 0x202020}, {9, 5, 0x202020},                     // 44 down arrow, 45 up arrow
        {16, 6, 0x101010}, {12, 10, 0x808080},                  // 46 hole, 47 HUD menu icon
        {16, 6, 0x303030}, {16, 6, 0x303030},                   // 48-49 shadows (powered)
        {16, 6, 0x206020}, {16, 6, 0x206020},                   // 50-51 zone shadows, images 53-54
        {120, 56, 0x3070a0},                                    // 52 menu title
    };

    // Enemy types per lev.pck record (level 31 on); the boss 174 comes first so it takes slot 1.
    static final int[][] FOES = {
        {134, 135}, {134, 135, 134}, {130, 134}, {134, 152, 135}, {130, 131, 154},
        {152, 153, 134}, {156, 134, 135}, {154, 155, 130}, {144, 134, 156},
        {152, 154, 156, 131}, {157, 155, 153, 135}, {130, 134, 152, 156}, {174, 134, 135},
        {134, 130}, {152, 154}, {156, 134}, {130, 131}, {154, 155}, {152, 153}, {174, 134},
    };

    // Per pair of entity types below 164: 1 = frame 1 is derived by the loader (stored empty).
    static final int[] GRAY = {1, 1, 1, 1, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 1};

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        writeFonts();
        DataOutputStream out = open("img.pck");
        for (int[] e : PACK) {
            entry(out, box(e[0], e[1], e[2]));
        }
        out.close();
        write("l", box(112, 80, 0x3070a0));
        writeTiles();
        writeEnemies();
        writeLevels();
        write("s7.mid", midi());
    }

    // resources.bin: 3 font images, 3 font records, then one text file named "".
    static void writeFonts() throws IOException {
        TreeSet<Character> set = new TreeSet<>();
        for (char c : "0123456789 %._ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()) set.add(c);
        for (String[] t : TEXTS) for (String s : t) for (char c : s.toCharArray()) set.add(c);
        StringBuilder all = new StringBuilder();
        for (char c : set) all.append(c);
        ByteArrayOutputStream recs = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(recs);
        byte[][] img = {
            font(r, all.toString(), 9, new Color(0x102060), Color.WHITE),
            font(r, "0123456789", 9, new Color(0xffe040), new Color(0x202020)),
            font(r, "0123456789", 8, Color.WHITE, new Color(0x202020)),
        };
        DataOutputStream out = open("resources.bin");
        out.writeInt(img.length);
        for (byte[] b : img) entry(out, b);
        out.write(recs.toByteArray());
        out.writeInt(1);
        out.writeUTF("");
        out.writeInt(TEXTS.length);
        for (String[] t : TEXTS) {
            out.writeInt(0);
            out.writeInt(t.length);
            for (String s : t) {
                // The format stores each char XORed with its position in the string.
                char[] c = s.toCharArray();
                for (int i = 0; i < c.length; i++) c[i] ^= i;
                out.writeUTF(new String(c));
            }
        }
        out.close();
    }

    // Draws one glyph strip (ink with a 1 px outline) and writes its record; returns the PNG.
    static byte[] font(DataOutputStream rec, String chars, int size, Color ink, Color edge)
            throws IOException {
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, size);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
                .getFontMetrics(f);
        int n = chars.length();
        int[] off = new int[n + 2];
        for (int k = 0; k < n; k++) off[k + 1] = off[k] + fm.charWidth(chars.charAt(k)) + 1;
        off[n + 1] = off[n] + 4; // fallback glyph for unlisted chars: blank
        // Find the rows the glyphs use, so the strip is only as tall as the ink plus outline.
        BufferedImage probe = strip(chars, f, off, fm.getAscent(), ink, null, fm.getHeight());
        int top = probe.getHeight(), bottom = 0;
        for (int y = 0; y < probe.getHeight(); y++) {
            for (int x = 0; x < probe.getWidth(); x++) {
                if ((probe.getRGB(x, y) >>> 24) != 0) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        int height = bottom - top + 3;
        BufferedImage img = strip(chars, f, off, fm.getAscent() - top + 1, ink, edge, height);
        rec.writeInt(height);
        rec.writeInt(off.length);
        for (int o : off) rec.writeInt(o);
        rec.writeInt(n);
        // The format stores each char XORed with its index in the list.
        for (int k = 0; k < n; k++) rec.writeChar(chars.charAt(k) ^ k);
        System.out.println("font " + size + ": " + n + " chars, " + off[n + 1] + "x" + height);
        return png(img);
    }

    static BufferedImage strip(String chars, Font f, int[] off, int base, Color ink, Color edge,
            int height) {
        int w = off[off.length - 1];
        BufferedImage img = new BufferedImage(w, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        for (int k = 0; k < chars.length(); k++) {
            String s = chars.substring(k, k + 1);
            if (edge != null) {
                g.setColor(edge);
                for (int d = 0; d < 9; d++) g.drawString(s, off[k] + d % 3, base + d / 3 - 1);
            }
            g.setColor(ink);
            g.drawString(s, off[k] + 1, base);
        }
        return img;
    }

    // lev0.pck: 15 tiles (odd ones below 10 stored empty: the loader mirrors them), 1 animation.
    static void writeTiles() throws IOException {
        DataOutputStream out = open("lev0.pck");
        out.writeInt(15);
        out.writeInt(1);
        // 0 wall, 2 bottom corner, 4 platform block, 6 and 8 spare blocks, 14 floor.
        int[][] tiles = {{8, 56, WOOD}, null, {8, 32, WOOD}, null, {8, 8, 0xa06830}, null,
            {8, 8, 0x909090}, null, {8, 8, 0x6a4020}, null, null, null, null, null,
            {32, 8, 0x508030}};
        for (int[] t : tiles) {
            entry(out, t == null ? new byte[0] : box(t[0], t[1], t[2]));
        }
        // Animation 0: frames 0-2 band particles, 3 background 64x64, 4 cloud.
        out.writeInt(5);
        entry(out, box(4, 4, 0xe0f0ff));
        entry(out, box(4, 4, 0xc0e0ff));
        entry(out, box(4, 4, 0xa0d0ff));
        entry(out, box(64, 64, 0x90c890));
        entry(out, box(24, 10, 0xffffff));
        out.close();
    }

    // enemy.pck: 78 sprite sets for entity types 128..205, each with its own frames.
    static void writeEnemies() throws IOException {
        DataOutputStream out = open("enemy.pck");
        out.writeInt(78);
        out.writeInt(0);
        int[] palette = {0xd03030, 0xe07020, 0xc030c0, 0x906030, 0x809020, 0x20a0a0};
        for (int s = 0; s < 78; s++) {
            int t = 128 + s;
            // Highest frame any draw path reads, plus one.
            int frames = t == 144 || t == 145 ? 6 : t == 154 || t == 155 ? 7
                    : t == 156 || t == 157 ? 9 : t == 174 || t == 175 ? 10 : 5;
            int w = 16, h = 16, rgb = palette[s / 2 % palette.length];
            if (t == 174 || t == 175) rgb = 0x8030c0;
            if (t >= 190 && t <= 198) { w = 8; h = 6; rgb = 0xffe020; }
            if (t == 199) { w = 8; h = 8; rgb = 0xffc000; }
            if (t >= 200 && t <= 204) { w = 12; h = 12; rgb = PACK[23 + t - 200][2]; }
            if (t == 205) { w = 16; h = 8; rgb = 0xffffff; }
            out.writeInt(frames);
            for (int f = 0; f < frames; f++) {
                int fw = w, fh = h;
                if (t == 174 || t == 175) fw = fh = (f == 0 || f == 1 || f == 4) ? 32 : 12;
                if (t == 156 && f == 8) { fw = 6; fh = 4; } // drawn for shots of type 190
                if (t == 199 && f == 4) fw = fh = 10;       // 1000 point coin
                if (s < 36 && f == 1 && GRAY[s / 2] == 1) {
                    entry(out, new byte[0]); // the loader reuses frame 0 here
                } else {
                    entry(out, box(fw, fh, shade(rgb, f)));
                }
            }
        }
        out.close();
    }

    // lev.pck: one length-prefixed record per level from 31 on.
    static void writeLevels() throws IOException {
        DataOutputStream out = open("lev.pck");
        for (int k = 0; k < FOES.length; k++) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            level(new DataOutputStream(buf), k);
            out.writeInt(buf.size());
            out.write(buf.toByteArray());
        }
        out.close();
    }

    static void level(DataOutputStream d, int k) throws IOException {
        int cols = 28 + 4 * (k % 4), rows = k % 2 == 0 ? 23 : 27;
        boolean[][] solid = new boolean[rows][cols];
        for (int x = 0; x < cols; x++) solid[rows - 1][x] = true;
        for (int y = 0; y < rows; y++) solid[y][0] = solid[y][cols - 1] = true;
        // Three tiers of 6-cell platforms, 5 rows apart (a jump reaches 6), staggered.
        for (int t = 1; t <= 3; t++) {
            for (int x = 3 + (t + k) % 2 * 5; x + 6 < cols - 1; x += 10) {
                for (int i = 0; i < 6; i++) solid[rows - 1 - 5 * t][x + i] = true;
            }
        }
        byte[] mask = new byte[(cols * rows + 7) / 8];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int j = y * cols + x;
                if (solid[y][x]) mask[j / 8] |= 1 << (j % 8);
            }
        }
        d.writeShort(8);
        d.writeShort(8);
        d.writeShort(cols);
        d.writeShort(rows);
        d.writeShort(2); // background type: sky gradient with clouds
        d.writeShort(mask.length);
        d.writeShort(0);
        d.writeShort(0);
        d.writeInt(cols * rows);
        d.write(mask);
        d.writeInt(2); // tile set slot, same as the background type
        // List 1: platform tiles sorted by x (walls and floor are drawn by the game), then enemies.
        int[] foes = FOES[k];
        int n = 0;
        for (int x = 1; x < cols - 1; x++) for (int y = 0; y < rows - 1; y++) if (solid[y][x]) n++;
        d.writeInt(n + foes.length);
        for (int x = 1; x < cols - 1; x++) {
            for (int y = 0; y < rows - 1; y++) {
                if (solid[y][x]) tile(d, x * 8, y * 8, 4);
            }
        }
        for (int i = 0; i < foes.length; i++) {
            // Enemies drop in from near the top and land on whatever is below; the boss stands
            // on the floor, where thrown enemies can reach it.
            int x = 8 * (4 + (i + 1) * (cols - 10) / (foes.length + 1));
            if (foes[i] == 174) {
                tile(d, 8 * (cols - 8), 8 * (rows - 1) - 32, 174);
            } else {
                tile(d, x, 16, foes[i]);
            }
        }
        // List 2 in cells: player start, and on every third level a pair of linked holes.
        boolean holes = k % 3 == 0 && k > 0;
        d.writeInt(holes ? 3 : 1);
        tile(d, 2, rows - 4, 0);
        if (holes) {
            tile(d, cols - 4, rows - 2, 1);
            tile(d, 3 + k % 2 * 5 + 2, rows - 12, 1); // on the first platform of tier 2
        }
        System.out.println("level " + (31 + k) + ": " + cols + "x" + rows + " foes "
                + Arrays.toString(foes) + (holes ? " holes" : ""));
    }

    static void tile(DataOutputStream d, int x, int y, int type) throws IOException {
        d.writeShort(x);
        d.writeShort(y);
        d.writeShort(type);
    }

    // A format 0 MIDI file: one track playing a short rising tune.
    static byte[] midi() throws IOException {
        ByteArrayOutputStream trk = new ByteArrayOutputStream();
        trk.write(new byte[] {0, (byte) 0xc0, 0}); // piano
        for (int note : new int[] {60, 64, 67, 72, 67, 64, 60, 55}) {
            // note on, then note off 96 ticks later
            trk.write(new byte[] {0, (byte) 0x90, (byte) note, 80});
            trk.write(new byte[] {0x60, (byte) 0x80, (byte) note, 0});
        }
        trk.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buf);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96); // ticks per quarter note
        d.writeBytes("MTrk");
        d.writeInt(trk.size());
        d.write(trk.toByteArray());
        return buf.toByteArray();
    }

    // A plain filled box with a darker 1 px border.
    static byte[] box(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb).darker());
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(rgb));
        g.fillRect(1, 1, w - 2, h - 2);
        return png(img);
    }

    // Later animation frames get slightly darker, so frame changes are visible.
    static int shade(int rgb, int f) {
        Color c = new Color(rgb);
        float k = 1f - 0.08f * f;
        return new Color((int) (c.getRed() * k), (int) (c.getGreen() * k),
                (int) (c.getBlue() * k)).getRGB();
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void entry(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(name));
    }

    static void write(String name, byte[] b) throws IOException {
        try (FileOutputStream out = new FileOutputStream(name)) {
            out.write(b);
        }
    }
}
