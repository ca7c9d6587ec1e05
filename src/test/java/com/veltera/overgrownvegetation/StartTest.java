/*
 * Reads the captured console output of the shared test run: it checks the host's start and stop
 * markers, the answers to two mod commands, and that no command answer shows a raw translation
 * key.
 */
package com.veltera.overgrownvegetation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start: the mod loads on the console server, answers console commands and stops on "stop". */
class StartTest {

    @Test
    void consoleCommandsAnswerAndStopEndsTheServer() throws Exception {
        String out = TestServer.output();
        // "[host] done" and "[host] stopped" bracket the run.
        assertTrue(out.contains("[host] done"), out);
        assertFalse(out.contains("Unknown or incomplete command"), out);
        assertTrue(out.contains("設計データを読み直した"), "ov design reload answers");
        // A fresh world answers with every count at zero.
        assertTrue(out.contains("フェーズ 0・ポイント 0・覆われたチャンク 0・汚染されたブロック 0"), "ov phase answers");
        assertTrue(out.contains("[host] stopped"), out);
    }

    @Test
    void commandAnswersAreWordedFromTheLanguageFile() throws Exception {
        String out = TestServer.output();
        // Any remaining key text means a command answer had no wording in the language file.
        int at = out.indexOf("commands.overgrown_vegetation.");
        // The message lambda runs only when the check fails, so at is then non-negative.
        assertTrue(at < 0, () -> "key without a text in en_us.json: " + out.substring(at, out.indexOf('\n', at)));
    }
}
