// Stand-in for Brigadier's IntegerArgumentType: a bounded integer argument (see README).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private static final DynamicCommandExceptionType TOO_SMALL =
            new DynamicCommandExceptionType(found -> () -> "Integer must not be less than " + found);
    private static final DynamicCommandExceptionType TOO_BIG =
            new DynamicCommandExceptionType(found -> () -> "Integer must not be more than " + found);

    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, int.class);
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        if (result < minimum) {
            reader.setCursor(start);
            // The message here holds only the bound, unlike Brigadier, whose error names both the
            // value found and the minimum; the same holds for the maximum below.
            throw TOO_SMALL.createWithContext(reader, minimum);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw TOO_BIG.createWithContext(reader, maximum);
        }
        return result;
    }

    @Override
    public String toString() {
        // Always prints both bounds in this stub, while Brigadier prints integer() or integer(min)
        // when the bounds are left at their defaults.
        return "integer(" + minimum + ", " + maximum + ")";
    }
}
