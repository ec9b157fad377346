// Stand-in for Minecraft's NormalNoise: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.synth;

import java.util.List;

/** Only the parameter type exists (for Registries.NOISE): noise world generation is not rebuilt. */
public class NormalNoise {
    private NormalNoise() {
    }

    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
        public NoiseParameters(int firstOctave, double firstAmplitude, double... amplitudes) {
            this(firstOctave, listOf(firstAmplitude, amplitudes));
        }

        private static List<Double> listOf(double first, double... rest) {
            Double[] all = new Double[rest.length + 1];
            all[0] = first;
            for (int i = 0; i < rest.length; i++) {
                all[i + 1] = rest[i];
            }
            return List.of(all);
        }
    }
}
