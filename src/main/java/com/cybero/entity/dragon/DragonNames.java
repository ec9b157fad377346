/*
 * Builds a dragon name from a first syllable, an optional middle syllable, a last syllable and a
 * title, all drawn in fixed order from one RandomSource seeded with the given seed. Because the
 * same seed replays the same draws, reordering the draws or editing any array changes the name
 * every existing seed produces.
 */
package com.cybero.entity.dragon;

import net.minecraft.util.RandomSource;

/**
 * Builds dragon names from syllables plus a title. Deterministic from the
 * seed, so the same seed always gives the same name.
 */
public final class DragonNames {

    private DragonNames() {
    }

    private static final String[] FIRST = {
            "Vyr", "Khar", "Ash", "Mor", "Ign", "Sar", "Thra", "Vul",
            "Dra", "Zar", "Ruth", "Bal", "Skor", "Cinda", "Azh", "Tor",
            "Gor", "Ny", "Ser", "Aur", "Ul", "Fyr"
    };
    private static final String[] MIDDLE = {
            "a", "o", "e", "ath", "ax", "ur", "yr", "io", "ae", "an", "or", "is"
    };
    private static final String[] LAST = {
            "thrax", "gar", "mor", "vax", "ros", "rith", "dor", "nax",
            "gul", "zar", "vex", "drak", "thys", "mir", "ghast", "ruun",
            "keth", "vorn"
    };
    private static final String[] TITLE = {
            "the Ashen", "the Ember-Wing", "the Burning", "the Scorcher",
            "Flamebringer", "the Red Death", "the Unquenched", "Ashmaw",
            "the Molten", "the Cinder-Born", "Bane of Kings", "the Smoldering",
            "Skyfire", "the Devourer", "the Kindler", "Heart of Embers",
            "the Charred Sky", "Doom of the Valley"
    };

    /** Same seed, same name. */
    public static String generate(long seed) {
        RandomSource random = RandomSource.create(seed);
        StringBuilder name = new StringBuilder(FIRST[random.nextInt(FIRST.length)]);
        // The float is drawn whether or not the middle syllable is used, so both cases keep the
        // same number of draws before the last syllable.
        if (random.nextFloat() < 0.6f) {
            name.append(MIDDLE[random.nextInt(MIDDLE.length)]);
        }
        name.append(LAST[random.nextInt(LAST.length)]);
        // The result takes the form first, optional middle, last, a space, then the title.
        return name + " " + TITLE[random.nextInt(TITLE.length)];
    }
}
