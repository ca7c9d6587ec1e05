package com.veltera.overgrownvegetation.research;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.ResearchTable;
import com.veltera.overgrownvegetation.network.ResearchSyncPayload;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeHolder;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

/**
 * Server-side mutations of the research graph. Enforces every rule (points, parents, exclusive, experimental) before granting anything.
 * Unlocking a node also awards its {@code unlocks} recipes to the player.
 */
public final class ResearchLogic {

    /**
     * Slots the analysis vat processes per pass for this player, derived from their unlocked research and clamped to 1..5.
     */
    public static int analyzeSlotCount(Player player) {
        var state = OvAttach.getData(player, ModAttachments.RESEARCH);
        // The clamp keeps at least one slot even with no slot-granting research, and caps it at
        // five. A total of 0 gives 1, and a total of 7 gives 5.
        return Math.max(1, Math.min(5, DesignData.research().analyzeSlotsTotal(state.unlocked())));
    }

    /**
     * Whether {@code recipeId} is locked for {@code player}. True if the experimental features lock it in this world OR it is bound to a research node the player hasn't unlocked. Anything mapped to no node and not locked by experimental features is open.
     */
    public static boolean isRecipeLocked(Player player, ResourceLocation recipeId) {
        // The world's experimental lock is checked first, so unlocking the bound node never
        // reopens a recipe the world locks.
        if (com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures.locksRecipe(player.level(), recipeId)) return true;
        String node = DesignData.research().nodeForRecipe(recipeId);
        // A null node means the recipe is bound to no node, so only the experimental check can
        // lock it.
        return node != null && !OvAttach.getData(player, ModAttachments.RESEARCH).unlocked().contains(node);
    }

    /**
     * Whether {@code recipeId} is locked for the server as a whole — i.e. no online player has unlocked its research node.
     */
    public static boolean isRecipeLockedForAll(net.minecraft.server.MinecraftServer server, ResourceLocation recipeId) {
        if (com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures.locksRecipe(server.overworld(), recipeId)) return true;
        String node = DesignData.research().nodeForRecipe(recipeId);
        if (node == null) return false; // recipe not bound to any node
        // Only online players are consulted. With nobody online, every node-bound recipe reports
        // locked.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (OvAttach.getData(p, ModAttachments.RESEARCH).unlocked().contains(node)) return false;
        }
        return true; // nobody has researched its node yet
    }

    /**
     * Pushes just the mutable state to a player.
     */
    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, ResearchSyncPayload.stateOnly(OvAttach.getData(player, ModAttachments.RESEARCH)));
    }

    /**
     * Pushes the full node list {@code +} state to a player. Nodes hidden by the experimental features in this world are left out.
     */
    public static void syncWithTree(ServerPlayer player) {
        var state = OvAttach.getData(player, ModAttachments.RESEARCH);
        net.minecraft.server.MinecraftServer server = player.server;
        // The filter keeps a node only when the experimental features do not hide it in this
        // world.
        PacketDistributor.sendToPlayer(player, ResearchSyncPayload.of(DesignData.research(), state,
                n -> !com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures.hidesNode(server, n)));
    }

    /**
     * Pushes the full node list and state to every online player.
     */
    public static void syncAll(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            syncWithTree(p);
        }
    }

    /**
     * Tries to unlock {@code nodeId} for {@code player}. On success deducts the cost, persists, grants the node's recipes, and syncs. Silently no-ops (with no client sync) on any rule violation.
     */
    public static void tryUnlock(ServerPlayer player, String nodeId) {
        var research = DesignData.research();
        ResearchTable.Node node = research.node(nodeId);
        if (node == null) return; // unknown node id
        var state = OvAttach.getData(player, ModAttachments.RESEARCH);
        if (state.isUnlocked(nodeId)) return; // already unlocked
        if (com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures.hidesNode(player.server, node))
            return; // gated off in this world
        if (!research.parentsSatisfied(nodeId, state.unlocked())) return; // missing a parent
        if (research.exclusiveConflict(nodeId, state.unlocked()) != null)
            return; // an exclusive sibling is already taken
        // Having exactly the cost is enough; only a strictly smaller balance is rejected.
        if (state.points() < node.cost()) return; // not enough points

        // Points are spent and the node unlocked before the state is stored back, so the stored
        // state already carries both changes.
        state.spendPoints(node.cost());
        state.unlock(nodeId);
        OvAttach.setData(player, ModAttachments.RESEARCH, state);

        // Grant the node's recipes.
        awardRecipes(player, node.unlocks());

        // Push the updated state to this player.
        sync(player);
    }

    private static void awardRecipes(ServerPlayer player, List<String> recipePaths) {
        MinecraftServer server = player.getServer();
        // Without a server no recipes are granted, although the points have already been spent and
        // the node unlocked.
        if (server == null) return;
        List<RecipeHolder<?>> holders = new ArrayList<>();
        for (String path : recipePaths) {
            // A path containing a colon is read as a full id; a bare path goes to the mod's
            // namespace. For example, "foo" becomes overgrown_vegetation:foo.
            ResourceLocation key = path.contains(":") ? ResourceLocation.tryParse(path)
                    : ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", path);
            // An unparsable id is skipped, not treated as an error.
            if (key == null) continue;
            // Ids unknown to the recipe manager are dropped silently.
            server.getRecipeManager().byKey(key).ifPresent(holders::add);
        }
        if (!holders.isEmpty()) player.awardRecipes(holders);
    }

    private ResearchLogic() {
    }
}
