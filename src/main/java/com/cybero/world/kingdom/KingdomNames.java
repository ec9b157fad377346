/*
 * Builds kingdom and village names for a building style from random word pieces. kingdom and
 * village first pick a vocabulary through parts, draw pieces with pick, glue them with join, and
 * reroll any result that unwelcome rejects. Rerolls are capped, so each call returns after at most
 * 100 draws. All randomness comes from the caller's Random, so the same seed and call order give
 * the same names.
 */
package com.cybero.world.kingdom;

import java.util.Random;

/**
 * Kingdom and village name generation — start + middle + end — flavoured
 * by the building style.
 */
public final class KingdomNames {

    /** One style's name vocabulary: starts, middles, kingdom ends and
     *  village ends. */
    private record Parts(String[] starts, String[] middles, String[] kingdomEnds, String[] villageEnds) {}

    /**
     * Each style repeats the empty middle to weight it. Here five of the ten middles are empty, so
     * about half of kingdom names have no middle. The other styles give four of nine for Nordic,
     * five of ten for stone and dark oak, two of fourteen for sandstone and four of eight for
     * illager.
     */
    private static final Parts HALF_TIMBERED = new Parts(
        new String[]{"Ald", "Ash", "Bram", "Brack", "Cal", "Elder", "Fen", "Gold", "Har", "Hol",
            "Kin", "Lang", "Mar", "Oak", "Red", "Rose", "Stan", "Thorn", "Wil", "Wend",
            "Bel", "Corn", "Dun", "Hart", "Ab", "Bly", "Chel", "Dray", "Elm", "Faw",
            "Glen", "Haw", "Lin", "Mead", "North", "Pen", "Rush", "Shel", "Tam", "Whit"},
        new String[]{"", "", "", "", "", "en", "ing", "el", "an", "ow"},
        new String[]{"wyn", "mere", "more", "holt", "land", "wick", "dale", "ford", "march", "mark",
            "vale", "crest", "wood", "fold", "shire", "ley", "worth", "ridge", "brook", "haven",
            "field", "moor", "stow", "combe", "bury"},
        new String[]{"by", "ton", "wick", "ford", "ham", "stead", "field", "cote", "well", "bridge",
            "brook", "worth", "lea", "thorpe", "hollow", "bourne", "green", "dene", "hurst", "minster"});

    private static final Parts STONE_DARK_OAK = new Parts(
        new String[]{"Car", "Dun", "Gar", "Kor", "Mor", "Rav", "Vel", "Bran", "Cor", "Dra",
            "Gal", "Kel", "Tor", "Val", "Gry", "Ard", "Brec", "Lor", "Mal", "Ost",
            "Bel", "Cael", "Dor", "Fal", "Gwen", "Hal", "Lan", "Mer", "Pel", "Rhos",
            "Sar", "Tre", "Ven", "Wyr", "Yr"},
        new String[]{"", "", "", "", "", "en", "an", "ar", "or", "is"},
        new String[]{"gard", "mont", "mor", "dun", "bray", "val", "crag", "holm", "wall", "guard",
            "reach", "keep", "hold", "fell", "garth", "mere", "rock", "cairn", "brand", "watch",
            "tor", "spire", "dell", "wyn"},
        new String[]{"stone", "crag", "ton", "mill", "gate", "burn", "cairn", "moor", "hold", "rock",
            "ward", "brook", "dell", "garth", "wick", "ford"});

    private static final Parts SANDSTONE = new Parts(
        new String[]{"Al", "Sar", "Ka", "Ma", "Sol", "Tal", "Za", "Ra", "Na", "Kas",
            "Dar", "Es", "Ha", "Mir", "Or", "Qa", "Sa", "Ze", "Am", "Ba",
            "Ced", "Fa", "Ish", "Ja", "Ku", "Lu", "Me", "Nu", "Pa", "Ta"},
        new String[]{"", "", "ra", "la", "ma", "na", "ri", "sa", "ta", "ha", "di", "ka", "mi", "li"},
        new String[]{"dar", "han", "ra", "mir", "desh", "kar", "zan", "dim", "nor", "rah",
            "mun", "sar", "rim", "thar", "zir", "bek", "nar", "sim"},
        new String[]{"dar", "han", "ra", "mir", "kesh", "zan", "dim", "rah", "ir", "un",
            "tep", "sul", "dun"});

    private static final Parts NORDIC = new Parts(
        new String[]{"Bjorn", "Frost", "Hrafn", "Skjold", "Ulf", "Grim", "Eir", "Ask", "Vik", "Hal",
            "Rung", "Stav", "Skarn", "Ylv", "Tor", "Hed", "Sig", "Arn", "Kol", "Ragn",
            "Brann", "Dag", "Egil", "Fjal", "Gunn", "Hild", "Ing", "Jarn", "Leif", "Mjol",
            "Orm", "Sol", "Thor", "Vest"},
        new String[]{"", "", "", "", "e", "a", "ar", "en", "is"},
        new String[]{"heim", "gard", "vik", "fjell", "holm", "stad", "fjord", "havn", "mark", "dal",
            "berg", "nes", "land", "borg", "hall", "vang", "tind", "sund"},
        new String[]{"by", "vik", "stad", "holm", "dal", "nes", "havn", "set", "torp", "berg",
            "vang", "lund"});

    /** Used when there is no style. */
    private static final Parts ILLAGER = new Parts(
        new String[]{"Grim", "Vex", "Mor", "Gloom", "Vor", "Scar", "Rav", "Black", "Murk", "Drear",
            "Shade", "Cinder", "Dusk", "Fell", "Ash", "Bleak", "Crow", "Ebon", "Iron", "Night",
            "Raven", "Storm", "Thorn", "Wolf", "Flint", "Briar", "Rook", "Slate", "Grey", "Stark",
            "Cold", "Mist"},
        new String[]{"", "", "", "", "en", "ing", "ar", "or"},
        new String[]{"hollow", "moor", "fang", "mire", "reach", "wood", "shade", "thorn", "gloom",
            "crag", "fen", "spire", "hold", "marsh", "wold", "fall", "gate", "hearth", "keep",
            "march", "rock", "scar", "vale"},
        new String[]{"hollow", "fang", "mire", "wood", "crag", "fen", "moor", "rock", "hold"});

    /** Infernal words a generated name should not contain; such names
     *  are rerolled. */
    private static final String[] UNWELCOME = {
        "satan", "lucif", "demon", "daemon", "devil", "diab", "hell",
        "baal", "bael", "beel", "beez", "belz", "balz", "zebub", "zubub",
        "belial", "moloch", "molech", "mammon", "asmod", "azaz", "abadd",
        "baphom", "lilith", "mephist", "infern", "damn", "hades", "abyss",
        "666",
    };

    private KingdomNames() {
    }

    /**
     * A switch on a null enum throws NullPointerException, so null is handled first and maps to
     * the illager vocabulary. The switch expression has no default, so every Style constant needs
     * a case here.
     */
    private static Parts parts(Kingdoms.Style style) {
        if (style == null) return ILLAGER;
        return switch (style) {
            case HALF_TIMBERED -> HALF_TIMBERED;
            case STONE_DARK_OAK -> STONE_DARK_OAK;
            case SANDSTONE -> SANDSTONE;
            case NORDIC -> NORDIC;
        };
    }

    /** A kingdom name; up to 100 tries to avoid unwelcome words. */
    public static String kingdom(Kingdoms.Style style, Random random) {
        Parts p = parts(style);
        // Attempts run with tries from 0 to 99. On the last one the name is returned even if it is
        // unwelcome, so the loop cannot spin forever.
        for (int tries = 0; ; tries++) {
            // The middle is drawn before the start and end, so reordering these draws changes the
            // names a given seed yields. The length check keeps an empty middles array away from
            // nextInt(0), which throws.
            String middle = p.middles().length > 0 ? pick(p.middles(), random) : "";
            String name = join(pick(p.starts(), random), middle, pick(p.kingdomEnds(), random));
            // For example, "Shel" with an empty middle and "land" joins as "Shelland". That
            // contains "hell" across the seam, so it is redrawn.
            if (!unwelcome(name) || tries >= 99) return name;
        }
    }

    /** A village name: a start and a village end, no middle. */
    public static String village(Kingdoms.Style style, Random random) {
        Parts p = parts(style);
        for (int tries = 0; ; tries++) {
            // Villages pass an empty middle, so the seam rule in join compares the start directly
            // with the village end.
            String name = join(pick(p.starts(), random), "", pick(p.villageEnds(), random));
            if (!unwelcome(name) || tries >= 99) return name;
        }
    }

    /** True if the name contains an unwelcome word (lowercase substring
     *  check covers any capitalisation). */
    public static boolean unwelcome(String name) {
        String lower = name.toLowerCase();
        // Matching is by substring anywhere in the name, so short roots such as "diab" catch
        // longer spellings. A name built from harmless pieces can still match at a seam.
        for (String bad : UNWELCOME) {
            if (lower.contains(bad)) return true;
        }
        return false;
    }

    private static String pick(String[] options, Random random) {
        // nextInt(length) returns 0 to length-1, so each entry has equal weight. Repeating an
        // entry in an array is how a piece is made more likely.
        return options[random.nextInt(options.length)];
    }

    private static String join(String start, String middle, String end) {
        String s = start + middle;
        // Drop a doubled vowel at the seam, then capitalise only the first letter
        if (!s.isEmpty() && !end.isEmpty() && "aeiou".indexOf(s.charAt(s.length() - 1)) >= 0 && s.charAt(s.length() - 1) == end.charAt(0)) {
            end = end.substring(1);
        }
        String name = s + end;
        // The first letter is upper-cased and all others lower-cased, so capitals inside pieces
        // are flattened. This needs a non-empty start, which every listed start is.
        return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
    }
}
