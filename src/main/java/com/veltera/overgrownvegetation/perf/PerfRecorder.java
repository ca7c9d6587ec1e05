/*
 * Records a Java Flight Recorder profile of the server for a requested number of seconds and turns
 * it into a text summary and a short chat report. start() opens a disk-backed recording with 2 ms
 * execution sampling and fills the static session state: recording, requester, tick countdown,
 * output path and server thread id. onServerTickPost stores each tick's duration. When the
 * countdown runs out it stops and dumps the recording, then a daemon thread runs analyse, writes a
 * .txt beside the .jfr, prunes old files and posts chat lines back through server.execute. A
 * non-null recording or the analysing flag makes start refuse a new session, and onServerStopping
 * closes an unfinished recording without writing it.
 */
package com.veltera.overgrownvegetation.perf;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedStackTrace;
import jdk.jfr.consumer.RecordedThread;
import jdk.jfr.consumer.RecordingFile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.server.ServerStoppingEvent;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

/**
 * {@code /ov perf record <sec>} の実体。JFR の Recording をディスク上に作り、
 * ユニークなファイル名で書き出して、テキスト要約まで出す。
 *
 * <p>分析は {@link #analyse} で行う。JFR の実行サンプル(2ms 間隔)のスタックフレームだけを見る。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PerfRecorder {

    /** overgrown_vegetation/perf/ に残す直近のセッション数。テキスト要約・JFR の双方に適用。 */
    static final int KEEP_FILES = 5;
    /** チャットに出す各節の行数。全行はテキスト要約へ。 */
    static final int CHAT_ROWS = 6;

    /** 分類対象の mod パッケージ接頭辞('.' 区切りのクラス名)。 */
    private static final String MOD_PACKAGE = "com.veltera.overgrownvegetation.";

    /**
     * Non-null exactly while a session is sampling; the tick handler and recording() treat it as
     * the "active" flag.
     */
    private static Recording recording;
    /**
     * Countdown in ticks, set to seconds * 20 and decremented once per post-tick event.
     */
    private static int ticksLeft;
    private static CommandSourceStack requester;
    private static Path jfrFile;
    /**
     * Compared with each sample's Java thread id so only server-thread samples are counted.
     */
    private static long serverThreadId;
    /** 録画中の各 tick の実時間(ns)。{@code MinecraftServer.getTickTimesNanos} は直近100 tick だけなので毎 tick 積む。 */
    private static final LongArrayList TICK_TIMES = new LongArrayList();
    /** 停止後の解析中フラグ。解析中の新規要求は弾く。 */
    private static volatile boolean analysing;

    private PerfRecorder() {
    }

    /**
     * {@code /ov perf record <sec>} の実装。
     * 実行者のスタックを保持し、録画完了後にそこへチャットで集計を返す。
     *
     * @return エラーメッセージ(null なら録画開始)
     */
    static String start(CommandSourceStack src, int seconds) {
        // A stopped recording still blocks new starts until its background analysis has finished.
        if (recording != null || analysing) {
            return "前の記録がまだ終わっていません";
        }
        MinecraftServer server = src.getServer();
        try {
            Path dir = server.getServerDirectory().resolve("overgrown_vegetation").resolve("perf");
            Files.createDirectories(dir);
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT));
            jfrFile = dir.resolve("perf-" + stamp + ".jfr");
            // Starts from the JDK "profile" settings, then overrides the execution-sample period
            // to 2 ms.
            Recording r = new Recording(Configuration.getConfiguration("profile"));
            // 長時間を跨ぐので、メモリ上のバッファではなく disk 上の jfr に書く
            r.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(2));
            r.setName("overgrown_vegetation-perf");
            r.setToDisk(true);
            r.start();
            recording = r;
        } catch (Throwable t) {
            // Leaves recording null so a failed start does not block later requests.
            recording = null;
            OvergrownVegetation.LOGGER.warn("/ov perf record を始められなかった", t);
            return "記録を始められませんでした(" + t.getClass().getSimpleName() + ": " + t.getMessage() + ")";
        }
        requester = src;
        // Assumes 20 ticks per second, so 30 seconds gives 600 ticks.
        ticksLeft = seconds * 20;
        // The server thread's id, used later to pick out samples taken on this thread.
        serverThreadId = server.getRunningThread().getId();
        // Drops tick times left over from the previous session.
        TICK_TIMES.clear();
        return null;
    }

    /**
     * 1 tick ごとの MSPT を積み、規定 tick 数を過ぎたら Recording を止めて dump し、要求したプレイヤーに通知する。
     * 裏で分析して txt の要約を出し、古いファイルを掃除するまでをやる。
     * 分析はサーバースレッドでやると tick 時間をそのまま食うので、別スレッドで行う。
     */
    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        if (recording == null) {
            return;
        }
        MinecraftServer server = event.getServer();
        // The server keeps the last 100 tick durations in a ring indexed by tick count mod 100, so
        // tick 1234 reads slot 34; floorMod keeps the index non-negative.
        TICK_TIMES.add(server.getTickTimesNanos()[Math.floorMod(server.getTickCount(), 100)]);
        // Pre-decrement means that with 600 ticks the 600th call reaches zero and stops, so
        // exactly 600 durations are collected.
        if (--ticksLeft > 0) {
            return;
        }
        // Session state is copied to locals and cleared before the worker starts, because the
        // worker reads only these captured values.
        Recording r = recording;
        recording = null;
        CommandSourceStack src = requester;
        requester = null;
        long[] ticks = TICK_TIMES.toLongArray();
        Path file = jfrFile;
        long tid = serverThreadId;
        // 分析は別スレッドで行い、チャット送信だけ server.execute() でサーバースレッドに戻す。
        try {
            r.stop();
            r.dump(file);
        } catch (IOException e) {
            // The recording is closed and analysing is never set here, so a new request is
            // accepted right away.
            r.close();
            send(server, src, "§c[性能]§r 記録を書き出せませんでした: " + e.getMessage());
            return;
        }
        r.close();
        // Set before the worker starts; recording is already null, so from here only this flag
        // blocks start until the worker's finally clears it.
        analysing = true;
        send(server, src, "§a[性能]§r 記録を止めた。集計しています…");
        Thread worker = new Thread(() -> {
            try {
                List<String> lines = analyse(file, tid, ticks);
                Path txt = file.resolveSibling(
                        file.getFileName().toString().replace(".jfr", ".txt"));
                Files.write(txt, lines, StandardCharsets.UTF_8);
                prune(file.getParent());
                List<String> chat = chatLines(lines, txt);
                // Chat output goes back onto the server thread; analysis and file I/O stay on the
                // worker.
                server.execute(() -> chat.forEach(line -> sendNow(src, line)));
            } catch (Throwable t) {
                // 解析で落ちても、jfr は書き出し済みで残っている。
                OvergrownVegetation.LOGGER.warn("/ov perf record の集計に失敗", t);
                send(server, src, "§c[性能]§r 集計に失敗しました: " + t);
            } finally {
                analysing = false;
            }
        }, "Overgrown perf analysis");
        worker.setDaemon(true); // 解析中でも JVM の終了を妨げないように
        worker.start();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Closes the recording without dumping it, so no file or report is produced for that
        // session.
        if (recording != null) {
            recording.close();
            recording = null;
            requester = null;
        }
    }

    /**
     * サーバースレッドのサンプルを数え上げたテキスト要約を作る。
     * JFR のスタックサンプルだけ見て「何が時間を食っていたか」を数え、各種内訳を書く。
     */
    static List<String> analyse(Path jfrFile, long serverThreadId, long[] tickNanos) throws IOException {
        // Each counter below is a count of samples, with samples as the denominator for every
        // percentage.
        int samples = 0;      // サーバースレッドの Java サンプル数(=時間の分母)
        int onMain = 0;       // うち mod の処理を通ったもの
        int onWaiting = 0;    // うち managedBlock(チャンクのメインスレッド実行待ち)
        int onEntity = 0;     // うち tickNonPassenger(個別エンティティの tick)
        long gcPauseNanos = 0; // GC で止まった時間の合計
        int gcCount = 0;
        // クラスは 1 サンプルにつき 1 回だけ数える(入れ子のクラスはそれぞれ数える)。
        Map<String, Integer> byClass = new HashMap<>();
        Map<String, Integer> byMethod = new HashMap<>();
        Map<String, Integer> byEntity = new HashMap<>();
        Map<String, Integer> byWaitCaller = new HashMap<>();
        // Events are read one by one from the dumped file, so memory use does not grow with
        // recording length.
        try (RecordingFile rf = new RecordingFile(jfrFile)) {
            while (rf.hasMoreEvents()) {
                RecordedEvent e = rf.readEvent();
                String type = e.getEventType().getName();
                // GC の停止はサンプル数からは分からないので、sumOfPauses の合計で測る。
                if (type.equals("jdk.GarbageCollection")) {
                    // sumOfPauses is used because a paused thread yields no execution samples, so
                    // pause time cannot be seen from the sample counts.
                    gcPauseNanos += e.getDuration("sumOfPauses").toNanos();
                    gcCount++;
                    continue;
                }
                if (!type.equals("jdk.ExecutionSample")) {
                    continue;
                }
                RecordedThread t = e.getThread("sampledThread");
                RecordedStackTrace st = e.getStackTrace();
                // Samples from other threads, or without a stack trace, are skipped.
                if (t == null || t.getJavaThreadId() != serverThreadId || st == null) {
                    continue;
                }
                samples++;
                // JFR lists frames from the top (innermost) frame outward, so index 0 is the leaf.
                List<RecordedFrame> fs = st.getFrames();
                // Prevents double counting when one class appears several times in the same stack,
                // such as through recursion.
                Set<String> seen = new HashSet<>();
                String mine = null;
                int entityTick = -1; // tickNonPassenger フレームの位置
                int managedBlock = -1;
                for (int i = 0; i < fs.size(); i++) {
                    RecordedFrame f = fs.get(i);
                    if (!f.isJavaFrame()) {
                        continue;
                    }
                    String cn = f.getMethod().getType().getName();
                    String mn = f.getMethod().getName();
                    // tickNonPassenger と managedBlock の位置は mod クラスかどうかに関係なく記録する。
                    if (mn.equals("tickNonPassenger") && cn.endsWith(".ServerLevel")) entityTick = i;
                    if (mn.equals("managedBlock") && cn.endsWith("ServerChunkCache$MainThreadExecutor")) managedBlock = i;
                    if (!cn.startsWith(MOD_PACKAGE) || isOwnTooling(cn)) continue;
                    String name = simple(cn);
                    if (seen.add(name)) byClass.merge(name, 1, Integer::sum);
                    // The first mod frame reached from the leaf is the mod method closest to where
                    // time was actually spent.
                    if (mine == null) {
                        mine = name + "." + mn;
                    }
                }
                if (mine != null) {
                    onMain++;
                    byMethod.merge(mine, 1, Integer::sum);
                }
                // Index 0 is excluded because entityOf reads the frame just inside
                // tickNonPassenger at tickIndex - 1.
                if (entityTick > 0) {
                    onEntity++;
                    byEntity.merge(entityOf(fs, entityTick), 1, Integer::sum);
                }
                if (managedBlock >= 0) {
                    onWaiting++;
                    byWaitCaller.merge(blockerOf(fs, managedBlock), 1, Integer::sum);
                }
            }
        }
        List<String> out = new ArrayList<>();
        // まず tick 時間の要約を出す。
        long[] sorted = tickNanos.clone();
        Arrays.sort(sorted);
        double ms = 1e6; // ns → ms
        double avg = Arrays.stream(tickNanos).average().orElse(0) / ms;
        // With 600 ticks the P95 index is 570, the 571st-smallest duration.
        double p95 = sorted.length == 0 ? 0 : sorted[Math.min(sorted.length - 1, (int) (sorted.length * 0.95))] / ms;
        double max = sorted.length == 0 ? 0 : sorted[sorted.length - 1] / ms;
        // The first three lines are always these headline lines, and chatLines copies them by
        // position.
        out.add(String.format(Locale.ROOT, "記録 %.0f 秒(%d tick): 1 tick 平均 %.1f ms / P95 %.1f ms / 最大 %.1f ms",
                tickNanos.length / 20.0, tickNanos.length, avg, p95, max));

        out.add(String.format(Locale.ROOT,
                "サーバースレッドのサンプル %d(うち mod の処理を通るもの %s、エンティティの処理 %s、チャンクの同期読み込み待ち %s)",
                samples, pct(onMain, samples), pct(onEntity, samples), pct(onWaiting, samples)));
        out.add(String.format(Locale.ROOT, "GC %d 回、止まった時間の合計 %.0f ms", gcCount, gcPauseNanos / 1e6));

        // Percentages use the total sample count; a nested mod class counts in every enclosing
        // class's row, so the class table can sum to more than 100%.
        table(out, "■ mod のクラス(そのクラスを通るサンプルの割合。入れ子は重なって数える)", byClass, samples, 25);
        table(out, "■ mod の中でいちばん葉に近いメソッド(そこから先はバニラの処理)", byMethod, samples, 25);
        table(out, "■ エンティティ(tick の中身。mod のクラスがあればそれ、無ければバニラの tick)", byEntity,
                samples, 25);
        table(out, "■ チャンクの同期読み込み待ちの呼び出し元(0 が正常)", byWaitCaller, samples, 10);
        return out;
    }

    /** 計測用ツール自身のフレームは分類対象から外す。 */
    private static boolean isOwnTooling(String type) {
        return type.startsWith("com.veltera.overgrownvegetation.perf.")
                || type.startsWith("com.veltera.overgrownvegetation.devbridge.");
    }

    /** tickNonPassenger より内側で最初の mod クラスを返す。無ければ直下のバニラのメソッド。 */
    private static String entityOf(List<RecordedFrame> fs, int tickIndex) {
        // Walks from just inside tickNonPassenger toward the leaf, so the mod class nearest the
        // entity tick is chosen.
        for (int i = tickIndex - 1; i >= 0; i--) {
            RecordedFrame f = fs.get(i);
            if (f.isJavaFrame() && f.getMethod().getType().getName().startsWith(MOD_PACKAGE)) {
                return simple(f.getMethod().getType().getName());
            }
        }
        // Without a mod frame, the entity is named by the vanilla method called directly from
        // tickNonPassenger.
        RecordedFrame cur = fs.get(tickIndex - 1);
        return "(バニラ) " + simple(cur.getMethod().getType().getName()) + "." + cur.getMethod().getName();
    }

    /** managedBlock より外側で最初の mod フレーム(呼び出し元)。無ければバニラ。 */
    private static String blockerOf(List<RecordedFrame> fs, int managedBlock) {
        // Walks outward from managedBlock, so the nearest mod caller that triggered the wait is
        // reported, with its source line.
        for (int i = managedBlock + 1; i < fs.size(); i++) {
            RecordedFrame f = fs.get(i);
            if (f.isJavaFrame() && f.getMethod().getType().getName().startsWith(MOD_PACKAGE)) {
                return simple(f.getMethod().getType().getName()) + "." + f.getMethod().getName()
                        + ":" + f.getLineNumber();
            }
        }
        return "(バニラ)";
    }

    private static void table(List<String> out, String title, Map<String, Integer> counts, int samples, int top) {
        out.add(title);
        if (counts.isEmpty()) {
            out.add("  (なし)");
            return;
        }
        // Rows are sorted by count, largest first, and capped at top; ties come out in no fixed
        // order because the counts are a HashMap.
        counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(top)
                .forEach(e -> out.add(String.format(Locale.ROOT, "  %5.1f%%  %s",
                        100.0 * e.getValue() / Math.max(1, samples), e.getKey())));
    }

    private static List<String> chatLines(List<String> lines, Path txt) {
        List<String> chat = new ArrayList<>();
        chat.add("§a[性能]§r " + lines.get(0));
        chat.add("  " + lines.get(1));
        chat.add("  " + lines.get(2));
        // 各節(「■」始まり)は先頭 CHAT_ROWS 行だけ出す。
        int shown = 0;
        // Each "■" header resets the row count, so a 25-row table shows only 6 rows in chat; a
        // "(なし)" line counts as a row.
        for (int i = 3; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("■")) {
                chat.add("§e" + line + "§r");
                shown = 0;
            } else if (shown++ < CHAT_ROWS) {
                chat.add(line);
            }
        }
        chat.add("§7詳しい表: " + txt.toAbsolutePath() + "§r");
        return chat;
    }

    /** 拡張子ごとに、直近 {@link #KEEP_FILES} 本だけ残して古いものを消す。 */
    private static void prune(Path dir) throws IOException {
        for (String suffix : new String[]{".jfr", ".txt"}) {
            List<Path> files;
            try (Stream<Path> s = Files.list(dir)) {
                // The yyyyMMdd-HHmmss stamp sorts in time order as plain text, so name order is
                // age order, oldest first.
                files = s.filter(p -> p.getFileName().toString().startsWith("perf-")
                                && p.getFileName().toString().endsWith(suffix))
                        .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                        .toList();
            }
            // With 8 files of one suffix, indices 0 to 2, the three oldest, are deleted; with 5 or
            // fewer the loop does not run.
            for (int i = 0; i < files.size() - KEEP_FILES; i++) {
                Files.deleteIfExists(files.get(i));
            }
        }
    }

    private static String simple(String typeName) {
        // Lambda classes are shown as the enclosing class's simple name with a lambda marker;
        // other nested names keep their $ parts, so "a.b.Outer$Inner" becomes "Outer$Inner".
        int lambda = typeName.indexOf("$$Lambda");
        if (lambda >= 0) {
            String outer = typeName.substring(0, lambda);
            return outer.substring(outer.lastIndexOf('.') + 1) + "(ラムダ)";
        }
        return typeName.substring(typeName.lastIndexOf('.') + 1);
    }

    private static String pct(int n, int samples) {
        return String.format(Locale.ROOT, "%.1f%%", 100.0 * n / Math.max(1, samples));
    }

    private static void send(MinecraftServer server, CommandSourceStack src, String message) {
        // Used from the worker thread; the message is queued onto the server thread instead of
        // being sent directly.
        server.execute(() -> sendNow(src, message));
    }

    private static void sendNow(CommandSourceStack src, String message) {
        // Skips sending when no requester was captured.
        if (src != null) {
            src.sendSuccess(() -> Component.literal(message), false);
        }
    }

    static boolean recording() {
        return recording != null;
    }

    static int secondsLeft() {
        // Integer division floors, so 39 ticks left reports 1 second.
        return Math.max(0, ticksLeft / 20);
    }
}
