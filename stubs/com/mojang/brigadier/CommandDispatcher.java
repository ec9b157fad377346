// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses and runs command lines (see README).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(() -> "Unknown or incomplete command");
    /**
     * This stub reports trailing text right after a node with this message, whereas Brigadier
     * reports a missing argument separator.
     */
    private static final SimpleCommandExceptionType TRAILING =
            new SimpleCommandExceptionType(() -> "Incorrect argument for command");

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        // Returns the child stored under that name after adding it, whereas Brigadier returns the
        // node it just built.
        return (LiteralCommandNode<S>) root.getChild(build.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs only the command of the parsed node. Redirects, forks and result callbacks, which
     * Brigadier's execute handles, are not followed in this stub.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) {
            throw parse.getError();
        }
        CommandContextBuilder<S> context = parse.getContext();
        if (context.getCommand() == null) {
            throw UNKNOWN_COMMAND.createWithContext(parse.getReader().reader());
        }
        return context.getCommand().run(context.build(parse.getReader().getString()));
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source);
        Attempt<S> best = parseNodes(root, new StringReader(command), context);
        return new ParseResults<>(best.context, best.reader, best.error);
    }

    private record Attempt<S>(CommandContextBuilder<S> context, StringReader reader, CommandSyntaxException error) {}

    // Depth first over the children the source may use: literals before arguments, a literal that matches
    // wins over the arguments, and the first branch that reads the whole line is taken.
    private Attempt<S> parseNodes(CommandNode<S> node, StringReader reader, CommandContextBuilder<S> context) {
        S source = context.getSource();
        Attempt<S> failure = null;
        boolean literalMatched = false;
        for (int pass = 0; pass < 2 && !literalMatched; pass++) {
            for (CommandNode<S> child : node.getChildren()) {
                boolean literal = child instanceof LiteralCommandNode;
                if ((pass == 0) != literal || !child.canUse(source)) {
                    continue;
                }
                StringReader copy = new StringReader(reader);
                CommandContextBuilder<S> branch = context.copy();
                try {
                    child.parse(copy, branch);
                    if (copy.canRead() && copy.peek() != ' ') {
                        throw TRAILING.createWithContext(copy);
                    }
                } catch (CommandSyntaxException e) {
                    if (failure == null || failure.error == null || e.getCursor() > failure.error.getCursor()) {
                        failure = new Attempt<>(branch, copy, e);
                    }
                    continue;
                }
                if (literal) {
                    literalMatched = true;
                }
                Attempt<S> result;
                if (copy.canRead(2)) {
                    copy.skip();
                    result = parseNodes(child, copy, branch);
                } else {
                    if (copy.canRead()) {
                        copy.skip();
                    }
                    result = new Attempt<>(branch, copy, null);
                }
                if (result.error == null) {
                    return result;
                }
                if (failure == null || failure.error == null || result.error.getCursor() >= failure.error.getCursor()) {
                    failure = result;
                }
            }
        }
        if (failure != null) {
            return failure;
        }
        return new Attempt<>(context, reader, UNKNOWN_COMMAND.createWithContext(reader));
    }
}
