/*
 * Packs research state and, optionally, a node tree with its layout into one payload. The state is
 * the points and the unlocked node ids. stateOnly builds it without a tree, and of builds it from
 * a table filtered by a predicate. On the wire, the hasTree flag decides whether node views and
 * four layout integers follow. write/read and writeNode/readNode must keep the same field order,
 * because the stream carries no field names.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.ResearchState;
import com.veltera.overgrownvegetation.data.ResearchTable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.FriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;

/** 服务端下发当前世界的科技表:积分、已解锁节点与节点布局。 */
public record ResearchSyncPayload(int points, List<String> unlocked, boolean hasTree, List<NodeView> nodes,
                                  int nodeWidth, int nodeHeight, int spacingX, int spacingY)
        implements CustomPacketPayload {

    /** 单个节点的可序列化视图,含绘制所需的几何信息。 */
    public record NodeView(String id, String name, String description, String iconType, String iconId,
                           int cost, int tier, int analyzeSlots, double x, double y,
                           List<String> parents, List<String> unlocks, boolean anyParent, String exclusiveGroup,
                           int width, int height) {}

    public static final CustomPacketPayload.Type<ResearchSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(OvergrownVegetation.id("research_sync"));

    public static final StreamCodec<FriendlyByteBuf, ResearchSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(ResearchSyncPayload::write, ResearchSyncPayload::read);

    /** 仅状态、无树。 */
    public static ResearchSyncPayload stateOnly(ResearchState state) {
        // The unlocked ids are copied into a new list the payload owns. With no tree, nodes is
        // empty and all four layout values are zero.
        return new ResearchSyncPayload(state.points(), new ArrayList<>(state.unlocked()),
                false, List.of(), 0, 0, 0, 0);
    }

    public static ResearchSyncPayload of(ResearchTable table,
                                         ResearchState state) {
        // A predicate that accepts every node, so the whole table is sent.
        return of(table, state, node -> true);
    }

    public static ResearchSyncPayload of(ResearchTable table,
                                         ResearchState state,
                                         Predicate<ResearchTable.Node> visibleNode) {
        List<NodeView> views = new ArrayList<>();
        // Views follow the iteration order of the table's node map.
        for (ResearchTable.Node n : table.nodes().values()) {
            // Rejected nodes are dropped, but the parents and unlocks of kept nodes pass through
            // unchanged. They may therefore name nodes that were not sent.
            if (!visibleNode.test(n)) continue;
            views.add(new NodeView(n.id(), n.name(), n.description(), n.icon().type(), n.icon().id(),
                    n.cost(), n.tier(), n.analyzeSlots(), n.x(), n.y(), n.parents(), n.unlocks(),
                    n.anyParent(), n.exclusiveGroup(), n.width(), n.height()));
        }
        // The layout is sent whenever a tree is, even if the predicate kept no node.
        ResearchTable.Layout layout = table.layout();
        return new ResearchSyncPayload(state.points(), new ArrayList<>(state.unlocked()), true, views,
                layout.nodeWidth(), layout.nodeHeight(), layout.spacingX(), layout.spacingY());
    }

    private static ResearchSyncPayload read(FriendlyByteBuf buf) {
        int points = buf.readVarInt();
        List<String> unlocked = buf.readList(FriendlyByteBuf::readUtf);
        boolean hasTree = buf.readBoolean();
        // This mirrors the early return in write: without a tree, nothing else follows the flag
        // for this payload.
        if (!hasTree) return new ResearchSyncPayload(points, unlocked, false, List.of(), 0, 0, 0, 0);
        List<NodeView> nodes = buf.readList(ResearchSyncPayload::readNode);
        // Arguments are evaluated left to right, so the four VarInts are read as nodeWidth,
        // nodeHeight, spacingX, spacingY, matching write.
        return new ResearchSyncPayload(points, unlocked, true, nodes,
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(points);
        // writeCollection writes the element count first, which readList uses to know how many
        // strings to read back.
        buf.writeCollection(unlocked, FriendlyByteBuf::writeUtf);
        buf.writeBoolean(hasTree);
        if (!hasTree) return;
        buf.writeCollection(nodes, ResearchSyncPayload::writeNode);
        buf.writeVarInt(nodeWidth);
        buf.writeVarInt(nodeHeight);
        buf.writeVarInt(spacingX);
        buf.writeVarInt(spacingY);
    }

    private static NodeView readNode(FriendlyByteBuf buf) {
        // Sixteen reads in constructor argument order: five strings, three VarInts, two doubles
        // (x, y), two string lists, a boolean, a string and two VarInts. Any change to NodeView's
        // fields must change this and writeNode together.
        return new NodeView(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readDouble(),
                buf.readList(FriendlyByteBuf::readUtf), buf.readList(FriendlyByteBuf::readUtf),
                buf.readBoolean(), buf.readUtf(), buf.readVarInt(), buf.readVarInt());
    }

    private static void writeNode(FriendlyByteBuf buf, NodeView n) {
        buf.writeUtf(n.id());
        buf.writeUtf(n.name());
        buf.writeUtf(n.description());
        buf.writeUtf(n.iconType());
        buf.writeUtf(n.iconId());
        buf.writeVarInt(n.cost());
        buf.writeVarInt(n.tier());
        buf.writeVarInt(n.analyzeSlots());
        // Positions go out as full doubles, while cost, tier, slots and size are VarInts.
        buf.writeDouble(n.x());
        buf.writeDouble(n.y());
        buf.writeCollection(n.parents(), FriendlyByteBuf::writeUtf);
        buf.writeCollection(n.unlocks(), FriendlyByteBuf::writeUtf);
        buf.writeBoolean(n.anyParent());
        buf.writeUtf(n.exclusiveGroup());
        buf.writeVarInt(n.width());
        buf.writeVarInt(n.height());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
