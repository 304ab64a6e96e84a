// Stand-in for Brigadier's CommandSyntaxException (com.mojang.brigadier.exceptions); thrown by the stand-in dispatcher.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
