// Stand-in for Brigadier's com.mojang.brigadier.tree.RootCommandNode: only what Skyfront uses.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, c -> true, null);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) {}

    @Override
    public String toString() {
        return "<root>";
    }
}
