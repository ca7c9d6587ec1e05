/*
 * Adapts the map-layer ecology in MapEcology to the CellLife interface, so the front-end code can
 * ask a cell to infect or describe itself. A mod-bus subscriber registers one instance during
 * common setup.
 */
package com.veltera.overgrownvegetation.ecosystem.map;

import com.veltera.overgrownvegetation.front.CellLife;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** 地図層の生態系を {@link CellLife} として差し出す。 */
public final class MapCellLife implements CellLife {

    @Override
    public Result infect(ServerLevel level, int cx, int cz, int size, double seconds) {
        MapEcology.InfectResult r = MapEcology.infect(level, cx, cz, size, seconds);
        // An infection that changed nothing collapses to the shared NOTHING result instead of a
        // new object.
        if (r.infected() == 0 && !r.becameOvergrown()) {
            return Result.NOTHING;
        }
        return new Result(r.infected(), r.villagers(), r.income(), r.becameOvergrown());
    }

    @Override
    public View view(ServerLevel level, int cx, int cz) {
        MapEcology.CellView v = MapEcology.view(level, cx, cz);
        // The small epsilon keeps a value like 2.9999999999 from flooring to 2 instead of 3.
        int a = (int) Math.floor(v.infected() + 1e-9);
        return new View(a + v.heads(), a, v.barren());
    }

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            CellLife.register(new MapCellLife());
        }

        private Setup() {
        }
    }
}
