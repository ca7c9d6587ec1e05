/*
 * Runs a golden regression check for the structure grammar engine. It finds the tool directory and
 * reads the baseline fixture. For each case it runs the engine on the named grammar, seed and
 * terrain preset, then compares a SHA-256 of the canonical output, the block count and the draw
 * count with the stored values. A fixed inline grammar with a place_nbt step then runs as a smoke
 * test and is counted in the same totals. The process exits with status 1 if any check fails.
 */
package com.veltera.overgrownvegetation.worldgen.grammar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;

/** structure-grammar のP1ゴールデン回帰ランナー。
 *  fixtures の期待値と sha256・ブロック数・抽選回数を照合する。 */
public final class GrammarGoldenMain {

    private GrammarGoldenMain() {}

    public static void main(String[] args) throws Exception {
        Path tool = toolRoot();
        // All paths are resolved against the tool root, so the fixture must sit at
        // fixtures/p1-baseline.json beneath it.
        JsonObject fixture = JsonParser.parseString(Files.readString(tool.resolve("fixtures/p1-baseline.json")))
                .getAsJsonObject();
        JsonObject cases = fixture.getAsJsonObject("cases");

        int pass = 0;
        int fail = 0;
        StringBuilder report = new StringBuilder();

        for (Map.Entry<String, JsonElement> kv : cases.entrySet()) {
            String key = kv.getKey();
            JsonObject expected = kv.getValue().getAsJsonObject();
            // Case keys have the form gid@seed/preset: a key such as ab@42/p1 yields gid ab, seed
            // 42 and preset p1. A key without '@' or '/' makes substring throw, and the exception
            // leaves main.
            String gid = key.substring(0, key.indexOf('@'));
            long seed = Long.parseLong(key.substring(key.indexOf('@') + 1, key.indexOf('/')));
            String presetName = key.substring(key.indexOf('/') + 1);

            JsonObject spec = JsonParser.parseString(Files.readString(grammarFile(tool, gid))).getAsJsonObject();
            GrammarEngine.Result result = GrammarEngine.run(spec, seed, GrammarTerrain.preset(presetName), null);
            String hash = sha256Hex(result.canonical());

            // A case passes only if all three values match; an equal hash alone is not enough.
            boolean ok = hash.equals(expected.get("sha256").getAsString())
                    && result.blockCount == expected.get("blocks").getAsInt()
                    && result.draws == expected.get("draws").getAsLong();
            if (ok) {
                pass++;
                report.append("OK  ").append(key).append('\n');
            } else {
                fail++;
                report.append("NG  ").append(key).append('\n')
                        .append("     want sha=").append(expected.get("sha256").getAsString())
                        .append(" blocks=").append(expected.get("blocks").getAsInt())
                        .append(" draws=").append(expected.get("draws").getAsLong()).append('\n')
                        .append("     got  sha=").append(hash)
                        .append(" blocks=").append(result.blockCount)
                        .append(" draws=").append(result.draws).append('\n');
                // Warnings are printed only for failing cases.
                if (!result.warnings.isEmpty()) {
                    report.append("     warnings: ").append(result.warnings).append('\n');
                }
            }
        }

        // place_nbt の変換スモークテスト
        GrammarEngine.Result placement = GrammarEngine.run(
                JsonParser.parseString("{\"format\":\"structure_grammar\",\"version\":1,\"id\":\"t\",\"settings\":{},"
                        + "\"palette\":{},\"axiom\":[{\"op\":\"move\",\"dist\":3},"
                        + "{\"op\":\"place_nbt\",\"id\":\"overgrown_vegetation:demo_hut\",\"rotation\":\"random\","
                        + "\"preview_size\":[5,4,5]}],\"rules\":{}}").getAsJsonObject(),
                7L, GrammarTerrain.FLAT, null);
        // The smoke test expects, for seed 7 on flat terrain, exactly one placement at (0,3,0)
        // with rotation 180, 40 preview blocks and a single draw.
        boolean smokeOk = placement.placements.size() == 1
                && placement.placements.get(0).rotation() == 180
                && placement.placements.get(0).x() == 0
                && placement.placements.get(0).y() == 3
                && placement.placements.get(0).z() == 0
                && placement.blockCount == 40
                && placement.draws == 1L;
        System.out.println((smokeOk ? "OK  " : "NG  ") + "place_nbt smoke  rot="
                + (placement.placements.isEmpty() ? "-" : String.valueOf(placement.placements.get(0).rotation()))
                + " previewBlocks=" + placement.blockCount
                + " draws=" + placement.draws);
        if (!smokeOk) {
            fail++;
        } else {
            pass++;
        }

        // The smoke line appears before the per-case report, because the report is buffered until
        // every case has run.
        System.out.println(report);
        System.out.println("structure-grammar golden: pass=" + pass + " fail=" + fail);
        // Any failure exits with status 1; otherwise main returns normally.
        if (fail > 0) System.exit(1);
    }

    /** IDからgrammar定義ファイルを引き当てる。
     *  1) tools/structure-grammar/examples/<gid>.grammar.json
     *  2) src/main/resources/data/overgrown_vegetation/grammar/<gid>.json */
    private static Path grammarFile(Path tool, String gid) {
        // The example grammar is tried first, so an example hides a production file with the same
        // id.
        Path ex = tool.resolve("examples/" + gid + ".grammar.json");
        if (Files.exists(ex)) return ex;
        // The production path climbs two levels above the tool root, and normalize removes the ..
        // segments.
        Path prod = tool.resolve("../../src/main/resources/data/overgrown_vegetation/grammar/" + gid + ".json")
                .normalize();
        if (Files.exists(prod)) return prod;
        throw new IllegalStateException("grammar が見つかりません: " + gid + " (" + ex + " / " + prod + ")");
    }

    private static Path toolRoot() {
        Path here = Path.of("").toAbsolutePath();
        // Checks the working directory and up to five of its ancestors, stopping early at the
        // filesystem root, where getParent returns null.
        for (int i = 0; i < 6 && here != null; i++, here = here.getParent()) {
            Path test = here.resolve("tools/structure-grammar");
            if (Files.isDirectory(test)) return test;
        }
        throw new IllegalStateException(
                "tools/structure-grammar が見つかりません (cwd=" + Path.of("").toAbsolutePath() + ")");
    }

    private static String sha256Hex(String s) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(h.length * 2);
        for (byte b : h) {
            // Masking with 0xf after the shift drops the sign extension of negative bytes: byte
            // -85 gives digits a and b. forDigit yields lowercase hex, so the stored hashes must
            // be lowercase to compare equal.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
