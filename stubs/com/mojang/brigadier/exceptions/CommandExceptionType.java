// Stand-in for Brigadier's CommandExceptionType: the kind of a command error (see README).
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
