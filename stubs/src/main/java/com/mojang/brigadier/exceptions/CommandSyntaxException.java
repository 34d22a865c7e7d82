// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: only what Skyfront uses.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
}
