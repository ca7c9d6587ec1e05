/*
 * Sends the server's difficulty state to a client: an edit flag, a default value per
 * DifficultySetting, the current DifficultyValues and a list of mob id strings. write emits these
 * parts in that order, putting a count before the defaults and before the mob list, and read
 * consumes them in the same order. read checks both counts and throws DecoderException when one is
 * out of range, so decoding fails before any list is allocated from a bad count.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.DifficultyValues;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

/**
 * S→C：世界难度同步。
 *
 * <p>{@link #defaults()} 携带每项难度的默认值；读入时跳过未知项和非有限值。
 */
public record WorldDifficultySyncPayload(
        boolean canEdit,
        Map<DifficultySetting, Double> defaults,
        DifficultyValues values,
        List<String> mobs
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WorldDifficultySyncPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("world_difficulty_sync"));

    public static final StreamCodec<FriendlyByteBuf, WorldDifficultySyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(WorldDifficultySyncPayload::write, WorldDifficultySyncPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeBoolean(canEdit);
        // The count is the map's full size, and each entry that follows is an id string and then a
        // double.
        buf.m_130130_(defaults.size());
        defaults.forEach((setting, d) -> {
            buf.m_130070_(setting.id());
            buf.writeDouble(d);
        });
        values.write(buf);
        buf.m_130130_(mobs.size());
        for (String id : mobs) buf.m_130070_(id);
    }

    @SuppressWarnings("null")
    private static WorldDifficultySyncPayload read(FriendlyByteBuf buf) {
        boolean canEdit = buf.readBoolean();
        int n = buf.m_130242_();
        // A count of 0 is accepted and gives an empty map, while 65 or any negative count aborts
        // decoding.
        if (n < 0 || n > 64) throw new DecoderException("difficulty defaults: " + n);
        Map<DifficultySetting, Double> defaults = new EnumMap<>(DifficultySetting.class);
        for (int i = 0; i < n; i++) {
            // The id and the double are both read before the filter below, so a skipped entry
            // still consumes its bytes and the fields after it stay aligned.
            DifficultySetting setting = DifficultySetting.byId(buf.m_130136_(64));
            double d = buf.readDouble();
            if (setting != null && Double.isFinite(d)) defaults.put(setting, d);
        }
        DifficultyValues values = DifficultyValues.read(buf);
        int count = buf.m_130242_();
        // The same rule applies here: 0 to 512 mob ids are allowed, and any other count aborts
        // decoding before the list is sized.
        if (count < 0 || count > 512) throw new DecoderException("difficulty mobs: " + count);
        List<String> mobs = new ArrayList<>(count);
        for (int i = 0; i < count; i++) mobs.add(buf.m_130136_(128));
        return new WorldDifficultySyncPayload(canEdit, defaults, values, mobs);
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
