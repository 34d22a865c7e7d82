// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandExceptionType: only what Skyfront uses.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
