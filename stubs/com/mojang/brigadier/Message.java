// Stand-in for Brigadier's Message: a piece of text for command feedback and errors (see README).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
