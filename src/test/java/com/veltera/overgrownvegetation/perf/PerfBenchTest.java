/*
 * Runs the perf bench command through the server's own command dispatcher with a console source
 * that records each message. It expects exactly one reply line. That line must carry two labelled
 * chunk counts, each followed by a millisecond figure.
 */
package com.veltera.overgrownvegetation.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** {@code ov perf bench} answers with its figures. */
class PerfBenchTest {

    @Test
    void benchSendsOneLineWithItsFigures() throws Exception {
        ServerLevel level = TestServer.overworld();
        MinecraftServer server = level.getServer();
        List<String> lines = new ArrayList<>();
        // Every message sent to this source is turned into plain text and kept in order. It
        // accepts both success and failure replies, so an error reply would also be counted.
        CommandSource console = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { lines.add(message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        // Permission level 4 lets the command run whatever level it requires. The source sits at
        // the origin with no entity.
        server.getCommands().performPrefixedCommand(new CommandSourceStack(console, Vec3.ZERO, Vec2.ZERO, level, 4,
                "test", Component.literal("test"), server, null), "ov perf bench");
        // Two lines, such as a reply plus a failure, fail here, and the list is shown in the
        // message.
        assertEquals(1, lines.size(), lines.toString());
        // Each count allows digits with comma grouping, and each time allows digits with a decimal
        // point followed by ms.
        assertTrue(lines.get(0).matches(".*台帳 [\\d,]+ チャンク.* [\\d.]+ ms .*縁 [\\d,]+ チャンク.* [\\d.]+ ms"), lines.get(0));
    }
}
