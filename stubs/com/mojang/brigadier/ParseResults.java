// Stand-in for Brigadier's ParseResults: the outcome of parsing a command line (see README).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    /**
     * Brigadier keeps errors mapped by failed node; this stub keeps one.
     */
    private final CommandSyntaxException error;

    public ParseResults(CommandContextBuilder<S> context, StringReader reader, CommandSyntaxException error) {
        this.context = context;
        this.reader = reader;
        this.error = error;
    }

    public CommandContextBuilder<S> getContext() {
        return context;
    }

    public ImmutableReader getReader() {
        return new ImmutableReader(reader);
    }

    /** The error of the deepest failed branch, or null when the whole line was read. */
    public CommandSyntaxException getError() {
        return error;
    }

    public record ImmutableReader(StringReader reader) {
        public String getString() {
            return reader.getString();
        }

        public int getCursor() {
            return reader.getCursor();
        }

        public boolean canRead() {
            return reader.canRead();
        }

        public String getRemaining() {
            return reader.getRemaining();
        }
    }
}
