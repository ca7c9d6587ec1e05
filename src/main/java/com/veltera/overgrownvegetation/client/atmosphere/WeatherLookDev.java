/*
 * Runs a text dev command: the first word picks the action and the remaining words are its
 * arguments. It answers with a reply string that starts with WX. It works only inside a world, and
 * it changes static dev state in WeatherLook, ArcusCloud, HorizonLightning, VoxelClouds,
 * Atmosphere and WeatherClient. Any RuntimeException, such as a bad number or a missing argument,
 * comes back as a failure reply instead of being thrown.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.sky.SkyDev;
import com.veltera.overgrownvegetation.client.sky.VoxelClouds;
import com.veltera.overgrownvegetation.data.WeatherLookEye;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/** 天気の見た目を試すための開発用コマンド。 */
public final class WeatherLookDev {
    private WeatherLookDev() {}

    public static String command(String arg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        LocalPlayer player = mc.f_91074_;
        if (level == null || player == null) return "WX ワールドの中で";
        // A null or blank argument gives an empty array, so cmd becomes the empty string and the
        // status output is shown.
        String[] args = (arg == null || arg.isBlank()) ? new String[0] : arg.trim().split("\\s+");
        String cmd = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        try {
            switch (cmd) {
                case "", "status" -> {
                    return "WX " + WeatherLook.describe()
                            + " / 止めている " + WeatherLook.OFF;
                }
                case "values" -> {
                    return "WX storm " + WeatherLook.storm().describe()
                            + " / calm " + WeatherLook.calmParams().describe()
                            + " / gale " + WeatherLook.gale().describe();
                }
                case "arcus" -> {
                    // For example, arcus 40 sets the lead to 40, while a bare arcus or arcus off
                    // stores NaN and clears the cloud.
                    ArcusCloud.devLead = args.length > 1 && !args[1].equals("off")
                            ? Double.parseDouble(args[1]) : Double.NaN;
                    if (Double.isNaN(ArcusCloud.devLead)) ArcusCloud.clear();
                    return "WX " + ArcusCloud.describe()
                            + " 風下の向き(yaw)" + Math.round(ArcusCloud.downwindYaw());
                }
                case "nestwhere" -> {
                    return level == null || player == null ? "WX ワールドの中で" : "WX " + HorizonLightning.describeNest(level, player);
                }
                case "elmo" -> {
                    return "WX " + StElmo.nearest(player);
                }
                case "sprite" -> {
                    // 距離・向き・長さ。無指定は 2500 先の、いま向いている方へ出す。
                    double d = args.length > 1 ? Double.parseDouble(args[1]) : 2500.0;
                    double yaw = Math.toRadians(args.length > 2 ? Double.parseDouble(args[2]) : player.m_146908_());
                    // Example: at yaw 0 with the default 2500, ex stays at the player's x and ez
                    // is the player's z plus 2500.
                    double ex = player.m_20185_() - Math.sin(yaw) * d;
                    double ez = player.m_20189_() + Math.cos(yaw) * d;
                    // The lifetime defaults to 1200; it is parsed as a float and then stored in a
                    // double.
                    double ttl = args.length > 3 ? Float.parseFloat(args[3]) : 1200f;
                    Sprites.spawn(ex, ez, (float) ttl);
                    return String.format("WX スプライト %.0f %.0f", ex, ez);
                }
                case "off" -> {
                    // Running off with no name throws an index error, which the catch below turns
                    // into a failure reply.
                    WeatherLook.OFF.add(args[1]);
                    return "WX 止めた " + WeatherLook.OFF;
                }
                case "on" -> {
                    // Running on with no name clears every stopped role at once.
                    if (args.length > 1) WeatherLook.OFF.remove(args[1]);
                    else WeatherLook.OFF.clear();
                    return "WX 止めている " + WeatherLook.OFF;
                }
                case "w" -> {
                    // fog calm gale after thunder pre の 6値。off で上書きを戻す。
                    if (args.length > 1 && args[1].equals("off")) {
                        WeatherClient.clearDebugOverride();
                        return "WX 上書きを戻した";
                    }
                    // Missing values default to 0; for example, w 0 1 sets calm to 1 and
                    // everything else to 0.
                    float fog = args.length > 1 ? Float.parseFloat(args[1]) : 0f;
                    float calmv = args.length > 2 ? Float.parseFloat(args[2]) : 0f;
                    float galev = args.length > 3 ? Float.parseFloat(args[3]) : 0f;
                    float afterv = args.length > 4 ? Float.parseFloat(args[4]) : 0f;
                    float thunderv = args.length > 5 ? Float.parseFloat(args[5]) : 0f;
                    float prev = args.length > 6 ? Float.parseFloat(args[6]) : 0f;
                    WeatherClient.debugOverride(fog, calmv, galev, afterv, thunderv, prev);
                    return String.format("WX 上書き 濃霧 %.2f 凪 %.2f 強風 %.2f 雷雨の後 %.2f 雷雨 %.2f 前触れ %.2f",
                            fog, calmv, galev, afterv, thunderv, prev);
                }
                case "sky" -> {
                    return SkyDev.set(
                            args.length > 1 ? args[1] : "",
                            args.length > 2 ? Float.parseFloat(args[2]) : 0f);
                }
                case "shared" -> {
                    // Any argument other than on, including none at all, turns shared storms off.
                    VoxelClouds.sharedStorms =
                            args.length > 1 && args[1].equals("on");
                    return "WX shared " + VoxelClouds.sharedStorms;
                }
                case "amute" -> {
                    // amute clear empties the mute set, amute name adds that name, and with no
                    // argument it only reports the set.
                    if (args.length > 1 && args[1].equals("clear")) Atmosphere.DEV_MUTE.clear();
                    else if (args.length > 1) Atmosphere.DEV_MUTE.add(args[1]);
                    return "WX amute " + Atmosphere.DEV_MUTE;
                }
                case "far" -> {
                    // With an argument, hold turns hold on and any other word turns it off; with
                    // no argument the current setting stays.
                    if (args.length > 1) HorizonLightning.devHold = args[1].equals("hold");
                    return "WX " + HorizonLightning.force(level, player);
                }
                case "set" -> {
                    // `set <節.名前> <数>...` で値を上書きする（set reset で戻す）。
                    if (args.length > 1 && args[1].equals("reset")) {
                        WeatherLook.devStorm = null;
                        WeatherLook.devCalm = null;
                        WeatherLook.devGale = null;
                        return "WX 値を戻した";
                    }
                    // Example: set calm.farClear 0.3 splits into calm and farClear, with nums
                    // holding 0.3; the limit of 2 keeps any further dots inside the name.
                    String[] np = args[1].split("\\.", 2);
                    float[] nums = new float[args.length - 2];
                    for (int i = 0; i < nums.length; i++) nums[i] = Float.parseFloat(args[i + 2]);
                    // Because p comes from the current override or the design data, repeated set
                    // commands build on each other instead of starting fresh.
                    WeatherLookEye.Params p = switch (np[0]) {
                        case "storm" -> WeatherLook.storm();
                        case "calm" -> WeatherLook.calmParams();
                        case "gale" -> WeatherLook.gale();
                        default -> null;
                    };
                    if (p == null || np.length < 2 || !p.has(np[1]))
                        return "WX 無い名前 " + args[1] + "(節は storm・calm・gale)";
                    // The result is stored as the dev override, so storm(), calmParams() and
                    // gale() return it from now on.
                    WeatherLookEye.Params np2 = p.with(np[1], nums);
                    switch (np[0]) {
                        case "storm" -> WeatherLook.devStorm = np2;
                        case "calm" -> WeatherLook.devCalm = np2;
                        // Only gale reaches this default, because any other section name was
                        // already rejected above.
                        default -> WeatherLook.devGale = np2;
                    }
                    // Color で終わる名前は色として、それ以外はひとつの数として出す。
                    return "WX " + args[1] + " = " + Arrays.toString(
                            np[1].endsWith("Color") ? np2.rgb(np[1]) : new float[]{np2.f(np[1])});
                }
                default -> {
                    return "WX 使い方: status / w <fog calm gale after thunder pre>|off"
                            + " / off|on <名前> / set <節.名前> <数> / far / sprite / values";
                }
            }
        } catch (RuntimeException e) {
            // Parse errors, missing arguments and any other runtime failure become this reply.
            return "WX 失敗 " + e;
        }
    }
}
