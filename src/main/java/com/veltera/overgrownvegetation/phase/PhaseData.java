/*
 * Holds the saved, world-wide state of the vegetation phase system. It tracks the phase (0 to 10),
 * the points and stage inside that phase, the clocks at which phases were reached, and a ledger
 * that maps chunk keys to the clock time each chunk joined it. It also keeps giant-tree and hive
 * records and the climax and deep-conversion marks. Time, sleep and kill income pass through
 * addPoints, which applies the difficulty multiplier and hands the result to gainPoints;
 * tryAdvance then walks the phase upward, and advanceToPhase resets points and stage, fires an
 * event and syncs clients. The ledger is written into the NBT tag when no server is attached;
 * otherwise LedgerStore writes only the regions that changed, and get() attaches the server.
 * Detached test instances send events to a sink and skip client sync and the earthquake.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.quake.EarthquakeEvent;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongMaps;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongLists;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.LongConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class PhaseData
   extends OvSavedData
{
   /**
    * Key under which get() finds or creates the single instance in the storage reached through
    * m_129783_.
    */
   private static final String           ID                   = "overgrown_vegetation_phase";
   
   /**
    * A fresh world uses the private constructor and an existing one goes through load; the
    * provider argument is ignored.
    */
   public static final Factory<PhaseData> FACTORY = new Factory<>( PhaseData::new, ( tag, provider ) ->
   {
      return load( tag );
   }, null
   );

   /**
    * 0 means the phase system has not started. Time, kill and regular points are only credited
    * while this is between 1 and 9.
    */
   private int  phase;
   /**
    * Points earned inside the current phase; advanceToPhase and setPhase put it back to 0, so any
    * surplus past a threshold is dropped.
    */
   private long points;
   /**
    * -1 means no baseline yet. The first tick after phase 1 only sets the baseline and credits
    * nothing.
    */
   private long lastPointsGameTime = -1L;
   /**
    * Fraction of a time point left over between ticks, so a small rate still builds up: at 0.3 per
    * tick, three single ticks give 0.3, 0.6 and 0.9, and the fourth gives 1.2, which credits 1 and
    * carries 0.2.
    */
   private double timePointsCarry;
   /**
    * Fraction left over after addPoints applies the difficulty multiplier, kept so that fractional
    * multipliers are not lost to truncation.
    */
   private double multipliedPointsCarry;
   private long corruptedBlocks;
   /**
    * Counter raised by markOvergrownChunks (through addOvergrownChunks) and by devBulkMark.
    * adoptOvergrownChunk and forgetOvergrownChunk leave it alone, so it can differ from the ledger
    * size.
    */
   private long overgrownChunks;
   /**
    * Ledger from chunk key to the clock() value when the chunk was added. The constructor makes
    * get() return -1 for keys that are absent.
    */
   private final Long2LongOpenHashMap overgrownSince = new Long2LongOpenHashMap();
   /**
    * Ticks added to the game time by clock(). Only positive amounts are ever added, and load and
    * restoreSleepSkipForTests clamp it at 0.
    */
   private long sleepSkippedTicks;

   /**
    * Insertion-ordered set, so the same advancement id counts only once. It is cleared when phase
    * 1 is entered through advanceToPhase.
    */
   private final LinkedHashSet<String> startAdvancementIds = new LinkedHashSet<>();
   /**
    * Compared against WorldDifficultyData.phase1Advancements in tryStartPhase1. After load it
    * falls back to the size of the id set when the tag lacks the count.
    */
   private int startAdvancementCount;
   private boolean giantTreeGrown;
   /**
    * Keys pack x into the high 32 bits and z into the low 32 bits (see recordGiantTreeOrigin).
    * This is not the BlockPos long format used by the hive lists.
    */
   private final LongArrayList    giantTreeOrigins = new LongArrayList();
   /**
    * Clock value at which each tree grew, keyed with the same x/z packing as giantTreeOrigins.
    */
   private final Long2LongOpenHashMap giantTreeBorn   = new Long2LongOpenHashMap();
   /**
    * Origin keys of trees that killGiantTreeNear has marked dead; reviveGiantTree takes them out
    * again.
    */
   private final LongOpenHashSet  deadGiantTrees    = new LongOpenHashSet();
   /**
    * Hive node positions in the long format from m_121878_. recordHiveNode and load keep the list
    * free of repeats.
    */
   private final LongArrayList    hiveNodes = new LongArrayList();
   /**
    * Once true, removeHiveNode and the proximity checks stop falling back to giant-tree origins,
    * even if the node list later becomes empty.
    */
   private boolean hiveNodesRecorded;
   /**
    * Chamber positions in the same long format as the hive nodes. recordHiveChamber does not check
    * for repeats.
    */
   private final LongArrayList    hiveChambers     = new LongArrayList();
   // 極相にしたチャンクと、深層変質を終えたチャンク。
   private final LongOpenHashSet  climaxChunks      = new LongOpenHashSet();
   /**
    * Set only by markDeepConverted. Nothing in this class ever removes entries.
    */
   private final LongOpenHashSet  deepConverted     = new LongOpenHashSet();
   // 昇格候補の走査を次に始める位置(台帳を鍵の順に並べたときの番号)。
   private int                    climaxScanCursor;
   // 各フェーズ(0〜10)に最後に到達した時計。未到達は -1。
   private final long[]           phaseReachedClocks = newReachedClocks();

   /**
    * While true, tick only moves the time baseline forward, and the add-points paths, tryAdvance
    * and tryStartPhase1 all return early.
    */
   private boolean          frozen;
   private double           killPointsCarry;
   /**
    * Sum of the unrounded kill values, before both the carry and the difficulty multiplier.
    */
   private double           killPointsTotal;
   /**
    * Stored and loaded with the rest of the state and reset to false by advanceToPhase.
    */
   private boolean          phaseWarned;
   /**
    * refreshStage only moves this forward; setStage may move it either way; advanceToPhase and
    * setPhase put it back to INTRO.
    */
   private PhaseStage       stage            = PhaseStage.INTRO;
   /**
    * Non-null only on instances built by the two ForTests factories. It also serves as the flag
    * that isLive reads.
    */
   @Nullable
   private java.util.function.Consumer<net.minecraftforge.eventbus.api.Event> detachedSink;

   /**
    * Written as pointsScale on save. load converts points through convertOldPoints when the stored
    * scale is below this value and the phase is 1 or higher.
    */
   private static final int POINTS_SCALE = 2;

   /**
    * With this default, a get on an absent chunk key returns -1 rather than 0. A 0 would read as
    * the chunk having joined at clock 0.
    */
   private PhaseData()
   {
      this.overgrownSince.defaultReturnValue( -1L );
   }

   /**
    * Builds an instance that is not in level storage. Its events go to the sink, and client sync
    * and the phase 1 earthquake are skipped.
    */
   public static PhaseData createDetachedForTests( java.util.function.Consumer<net.minecraftforge.eventbus.api.Event> sink )
   {
      PhaseData data = new PhaseData();
      data.detachedSink = sink;
      return data;
   }

   /**
    * Same as createDetachedForTests but starts from a saved tag. No server is attached, so the
    * ledger stays as read from the tag.
    */
   public static PhaseData loadDetachedForTests( CompoundTag tag, java.util.function.Consumer<net.minecraftforge.eventbus.api.Event> sink )
   {
      PhaseData data = load( tag );
      data.detachedSink = sink;
      return data;
   }

   /**
    * Drives where events go, whether clients are synced, whether the earthquake runs, and whether
    * the GameTest server check applies in tryStartPhase1.
    */
   private boolean isLive()
   {
      return this.detachedSink == null;
   }

   /**
    * Detached instances hand the event to the sink instead of posting it on the Forge event bus.
    */
   private void fire( net.minecraftforge.eventbus.api.Event event )
   {
      if ( this.detachedSink != null )
      {
         this.detachedSink.accept( event );
      }
      else
      {
         net.minecraftforge.common.MinecraftForge.EVENT_BUS.post( event );
      }
   }

   /**
    * Detached instances have no real server to send to, so syncing is skipped for them.
    */
   private void syncToClients( ServerLevel level )
   {
      if ( this.isLive() )
      {
         PhaseSync.sendToAll( level.m_7654_(), this );
      }
   }

   public PhaseStage getStage()
   {
      return this.stage;
   }

   /**
    * Phase 0 has no stage table. A stage change is applied only when stageFor returns a later
    * stage. For example, a world at DEVELOPING stays there even if its points fall back into the
    * INTRO range.
    */
   private void refreshStage( ServerLevel level )
   {
      if ( this.phase < 1 )
      {
         return;
      }
      PhaseStage s = DesignData.phases().stageFor( this.phase, this.points );
      if ( s != null && s.ordinal() > this.stage.ordinal() )
      {
         PhaseStage from = this.stage;
         // The field is set before the event fires, so handlers that read getStage see the new
         // value.
         this.stage = s;
         this.m_77762_();
         this.fire( new PhaseEvents.StageChanged( level, this.phase, from, s, true ) );
         this.syncToClients( level );
      }
   }

   /**
    * Moves points to the start of the target stage and returns that value: -1 when the phase is
    * below 1, or whatever negative value stageStartPoints gave (points are then left as they
    * were). The event fires only on a real change, but clients are synced every time.
    */
   public long setStage( ServerLevel level, PhaseStage target )
   {
      if ( this.phase < 1 )
      {
         return -1L;
      }
      long newPoints = DesignData.phases().stageStartPoints( this.phase, target );
      if ( newPoints >= 0L )
      {
         this.points = newPoints;
      }
      PhaseStage from = this.stage;
      this.stage = target;
      this.m_77762_();
      if ( from != target )
      {
         this.fire( new PhaseEvents.StageChanged( level, this.phase, from, target, false ) );
      }
      this.syncToClients( level );
      return newPoints;
   }

   // 旧ポイント尺度で各フェーズへ進むのに必要だったポイント(旧セーブの進度変換用)。
   private static final long[] OLD_POINTS_TO_ADVANCE =
         { 0, 0, 263_000, 696_000, 1_421_000, 2_452_000, 26_329_000, 67_841_000, 55_816_000, 73_784_000, 94_305_000 };

   // 台帳を区域ファイル(LedgerStore)へ保存する書式の番号。
   static final int      LEDGER_FORMAT_REGIONS = 2;
   /**
    * Set by attach. When it is null, save writes the whole ledger into the tag instead of going
    * through LedgerStore.
    */
   private @Nullable transient net.minecraft.server.MinecraftServer server;
   /**
    * Read from the tag. LEDGER_FORMAT_REGIONS means the ledger entries live in LedgerStore's
    * region files rather than in the tag.
    */
   private int    ledgerFormat;
   // NBT内に旧書式の台帳配列があったか。
   private boolean legacyLedger;

   /**
    * Example: keptPhase 2 gives oldIdx 3 and an old requirement of 696,000, so 348,000 old points
    * are 0.5 of the way, which becomes half of pointsToAdvance(3). The 0.999 ceiling keeps
    * converted points below the new threshold. Phases with no old entry, or 10 and above, give 0.
    */
   static long convertOldPoints( int keptPhase, long oldPoints )
   {
      // 旧尺度での次フェーズまでの進度割合を、新しい必要ポイントへ写す。
      int oldIdx = keptPhase + 1;
      // Index 0 and index 1 hold 0 in the old table, and oldIdx 11 is past its end; both cases map
      // to 0 points.
      if ( oldIdx >= OLD_POINTS_TO_ADVANCE.length || OLD_POINTS_TO_ADVANCE[ oldIdx ] <= 0 )
      {
         return 0L;
      }
      long newCap = DesignData.phases().pointsToAdvance( oldIdx );
      // Long.MAX_VALUE is treated as having no reachable threshold, and multiplying by it would
      // overflow the progress product.
      if ( newCap == Long.MAX_VALUE )
      {
         return 0L;
      }
      // Negative old points are clamped to 0. Progress of 1.0 or more is held at 0.999, so a fully
      // progressed old save lands just under the new requirement.
      double progress = Math.max( 0.0D, Math.min( 0.999D, oldPoints / ( double ) OLD_POINTS_TO_ADVANCE[ oldIdx ] ) );
      return ( long ) Math.floor( progress * newCap );
   }

   /**
    * Reads each key back into a fresh instance. Points are converted before the stage is rebuilt,
    * because stageFor must see the new scale when the tag carries no stage.
    */
   private static PhaseData load( CompoundTag tag )
   {
      PhaseData data = new PhaseData();
      data.phase = tag.m_128451_( "phase" );
      data.points = tag.m_128454_( "points" );
      if ( tag.m_128451_( "pointsScale" ) < POINTS_SCALE && data.phase >= 1 )
      {
         // 旧尺度で保存されたポイントを新尺度へ変換する。
         data.points = convertOldPoints( data.phase, data.points );
      }
      data.killPointsCarry = tag.m_128459_( "killPointsCarry" );
      data.killPointsTotal = tag.m_128459_( "killPointsTotal" );
      if ( tag.m_128441_( "stage" ) )
      {
         // The stored value is the ordinal written by save.
         data.stage = PhaseStage.byIndex( tag.m_128451_( "stage" ) );
      }
      else if ( data.phase >= 1 )
      {
         // ステージが保存されていない世界は保存済みポイントから到達段階を再算定する。
         PhaseStage reached = DesignData.phases().stageFor( data.phase, data.points );
         data.stage = reached != null ? reached : PhaseStage.INTRO;
      }
      // A missing key means no baseline, so the first tick after loading sets one instead of
      // crediting time.
      data.lastPointsGameTime = tag.m_128441_( "lastPointsGameTime" ) ? tag.m_128454_( "lastPointsGameTime" ) : -1L;
      data.timePointsCarry = tag.m_128459_( "timePointsCarry" );
      data.multipliedPointsCarry = tag.m_128459_( "multipliedPointsCarry" );
      data.corruptedBlocks = tag.m_128454_( "corruptedBlocks" );
      data.overgrownChunks = tag.m_128454_( "overgrownChunks" );
      long[] keys = tag.m_128467_( "overgrownChunkKeys" );
      long[] times = tag.m_128467_( "overgrownChunkTimes" );
      data.ledgerFormat = tag.m_128451_( "ledgerFormat" );
      // Any keys in the tag mark the ledger as legacy. attach then ignores the region files and
      // marks every region dirty so the tag's ledger is written out.
      data.legacyLedger = keys.length > 0;
      // Arrays of unequal length are skipped as a whole, and the ledger stays empty rather than
      // pairing keys with the wrong times.
      if ( keys.length == times.length )
      {
         // Sizes the map once for keys.length entries before the put loop.
         LedgerStore.ensureCapacity( data.overgrownSince, keys.length );
         for ( int i = 0; i < keys.length; i++ )
         {
            long t = times[ i ];
            // 負の時刻 -t-1 は非負の時刻 t へ戻す。
            data.overgrownSince.put( keys[ i ], t >= 0L ? t : ( -t ) - 1L );
         }
      }
      // A negative stored value becomes 0 so clock() never runs behind the game time.
      data.sleepSkippedTicks = Math.max( 0L, tag.m_128454_( "sleepSkippedTicks" ) );
      // Type 8 is the NBT string tag type, so only string entries of this list are read.
      net.minecraft.nbt.ListTag ids = tag.m_128437_( "startAdvancementIds", 8 );
      for ( int i = 0; i < ids.size(); i++ )
      {
         data.startAdvancementIds.add( ids.m_128778_( i ) );
      }
      // Saves written before the count was stored use the number of recorded ids instead.
      data.startAdvancementCount = tag.m_128441_( "startAdvancementCount" )
                                   ? tag.m_128451_( "startAdvancementCount" )
                                   : data.startAdvancementIds.size();
      data.frozen = tag.m_128471_( "frozen" );
      data.phaseWarned = tag.m_128471_( "phaseWarned" );
      data.giantTreeGrown = tag.m_128471_( "giantTreeGrown" );
      for ( long k : tag.m_128467_( "giantTreeOrigins" ) )
      {
         data.giantTreeOrigins.add( k );
      }
      for ( long k : tag.m_128467_( "hiveNodes" ) )
      {
         data.hiveNodes.add( k );
      }
      // Stored as flat key/clock pairs. The i + 1 bound drops a trailing unpaired value.
      long[] born = tag.m_128467_( "giantTreeBorn" );
      for ( int i = 0; i + 1 < born.length; i += 2 )
      {
         data.giantTreeBorn.put( born[ i ], born[ i + 1 ] );
      }
      for ( long k : tag.m_128467_( "deadGiantTrees" ) )
      {
         data.deadGiantTrees.add( k );
      }
      // 旧キー giantTreeCores の記録も巣のノードとして取り込む。
      for ( long k : tag.m_128467_( "giantTreeCores" ) )
      {
         data.hiveNodes.add( k );
      }
      // 重複したノードを順序を保ったまま畳む。
      if ( data.hiveNodes.size() > 1 )
      {
         // The linked set keeps the first occurrence of each node in list order, so [A, B, A]
         // becomes [A, B]. The list is rebuilt only when a repeat was actually found.
         it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet distinct = new it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet( data.hiveNodes );
         if ( distinct.size() != data.hiveNodes.size() )
         {
            data.hiveNodes.clear();
            data.hiveNodes.addAll( distinct );
         }
      }
      for ( long k : tag.m_128467_( "hiveChambers" ) )
      {
         data.hiveChambers.add( k );
      }
      // 印が無い場合は旧キー、それも無ければノードの有無から判断する。
      for ( long k : tag.m_128467_( "climaxChunks" ) )
      {
         data.climaxChunks.add( k );
      }
      for ( long k : tag.m_128467_( "deepConverted" ) )
      {
         data.deepConverted.add( k );
      }
      // If the cursor is out of range for the current ledger, scanClimaxPromotions resets it to 0.
      data.climaxScanCursor = tag.m_128451_( "climaxScanCursor" );
      long[] reached = tag.m_128467_( "phaseReachedClocks" );
      // Copies at most 11 entries. Slots missing from a shorter saved array stay at -1, meaning
      // not reached.
      for ( int i = 0; i < reached.length && i < data.phaseReachedClocks.length; i++ )
      {
         data.phaseReachedClocks[ i ] = reached[ i ];
      }
      // Uses the current key first, then the older giantTreeCoresRecorded key, and otherwise
      // treats the flag as set whenever any node was loaded.
      data.hiveNodesRecorded = tag.m_128441_( "hiveNodesRecorded" ) ? tag.m_128471_( "hiveNodesRecorded" )
                               : ( tag.m_128441_( "giantTreeCoresRecorded" ) ? tag.m_128471_( "giantTreeCoresRecorded" ) : !data.hiveNodes.isEmpty() );
      return data;
   }

   /**
    * Writes the fields that load reads. The ledger goes either to region files or into the tag,
    * depending on whether a server is attached.
    */
   @Override
   public CompoundTag save( CompoundTag tag, HolderLookup.Provider holderLookup )
   {
      tag.m_128405_( "phase", this.phase );
      tag.m_128356_( "points", this.points );
      // Marks the stored points as already on the current scale, so the next load does not convert
      // them again.
      tag.m_128405_( "pointsScale", POINTS_SCALE );
      tag.m_128347_( "killPointsCarry", this.killPointsCarry );
      tag.m_128347_( "killPointsTotal", this.killPointsTotal );
      tag.m_128405_( "stage", this.stage.ordinal() );
      // Saving -1 round-trips the "no baseline" state, because load only falls back to -1 when the
      // key is absent.
      tag.m_128356_( "lastPointsGameTime", this.lastPointsGameTime );
      tag.m_128347_( "timePointsCarry", this.timePointsCarry );
      tag.m_128347_( "multipliedPointsCarry", this.multipliedPointsCarry );
      tag.m_128356_( "corruptedBlocks", this.corruptedBlocks );
      tag.m_128356_( "overgrownChunks", this.overgrownChunks );
      // No legacy key arrays are written on this path, so the next load sees no legacy ledger and
      // attach reads the region files.
      if ( this.server != null )
      {
         // サーバーがある場合、台帳は変更のあった区域ファイルへ書き出す。
         tag.m_128405_( "ledgerFormat", LEDGER_FORMAT_REGIONS );
         // Passes the regions collected by ledgerChanged and attach, so LedgerStore can limit its
         // writing to them.
         LedgerStore.flush( this.server, this.overgrownSince, this.dirtyRegions );
      }
      else
      {
         // サーバーが無い場合は台帳全体をNBTへ書く。
         long[] keys = new long[ this.overgrownSince.size() ];
         long[] times = new long[ this.overgrownSince.size() ];
         int i = 0;
         // Key and value arrays are filled in the same iteration order, so index i of each
         // describes the same chunk.
         for ( ObjectIterator<Long2LongMap.Entry> iter = Long2LongMaps.fastIterable( this.overgrownSince ).iterator(); iter.hasNext(); )
         {
            Long2LongMap.Entry entry = iter.next();
            keys[ i ] = entry.getLongKey();
            times[ i ] = entry.getLongValue();
            i++;
         }
         tag.m_128388_( "overgrownChunkKeys", keys );
         tag.m_128388_( "overgrownChunkTimes", times );
      }
      tag.m_128356_( "sleepSkippedTicks", this.sleepSkippedTicks );
      net.minecraft.nbt.ListTag ids = new net.minecraft.nbt.ListTag();
      for ( String id : this.startAdvancementIds )
      {
         ids.add( net.minecraft.nbt.StringTag.m_129297_( id ) );
      }
      tag.m_128365_( "startAdvancementIds", ids );
      tag.m_128405_( "startAdvancementCount", this.startAdvancementCount );
      tag.m_128379_( "frozen", this.frozen );
      tag.m_128379_( "phaseWarned", this.phaseWarned );
      tag.m_128379_( "giantTreeGrown", this.giantTreeGrown );
      tag.m_128388_( "giantTreeOrigins", this.giantTreeOrigins.toLongArray() );
      tag.m_128388_( "hiveNodes", this.hiveNodes.toLongArray() );
      // Each entry becomes a key followed by its clock, which is the pair layout that load reads
      // back.
      long[] born = new long[ this.giantTreeBorn.size() * 2 ];
      int bi = 0;
      for ( ObjectIterator<Long2LongMap.Entry> iter = this.giantTreeBorn.long2LongEntrySet().iterator(); iter.hasNext(); )
      {
         Long2LongMap.Entry e = iter.next();
         born[ bi++ ] = e.getLongKey();
         born[ bi++ ] = e.getLongValue();
      }
      tag.m_128388_( "giantTreeBorn", born );
      tag.m_128388_( "deadGiantTrees", this.deadGiantTrees.toLongArray() );
      tag.m_128379_( "hiveNodesRecorded", this.hiveNodesRecorded );
      tag.m_128388_( "hiveChambers", this.hiveChambers.toLongArray() );
      tag.m_128388_( "climaxChunks", this.climaxChunks.toLongArray() );
      tag.m_128388_( "deepConverted", this.deepConverted.toLongArray() );
      tag.m_128405_( "climaxScanCursor", this.climaxScanCursor );
      // A copy is stored so that later phase changes do not alter an array already placed in the
      // tag.
      tag.m_128388_( "phaseReachedClocks", this.phaseReachedClocks.clone() );
      return tag;
   }

   public void recordHiveChamber( BlockPos pos )
   {
      this.hiveChambers.add( pos.m_121878_() );
      this.m_77762_();
   }

   /**
    * Read-only view over the live list, so it reflects later additions.
    */
   public LongList hiveChambers()
   {
      return LongLists.unmodifiable( this.hiveChambers );
   }

   // maxDist 以内で最も近い巣の部屋。無ければ null。
   public BlockPos nearestHiveChamber( BlockPos center, double maxDist )
   {
      // Distances are compared as squares. With maxDist 10, a chamber at squared distance 30 beats
      // one at 50, and anything beyond 100 is ignored. The strict < keeps the earlier chamber on
      // ties.
      double maxSq = maxDist * maxDist, bestSq = Double.MAX_VALUE;
      BlockPos best = null;
      for ( int i = 0; i < this.hiveChambers.size(); i++ )
      {
         BlockPos p = BlockPos.m_122022_( this.hiveChambers.getLong( i ) );
         double dsq = p.m_123331_( center );
         if ( dsq <= maxSq && dsq < bestSq ) { bestSq = dsq; best = p; }
      }
      return best;
   }

   /**
    * Returns a copy, so callers can iterate while the list changes.
    */
   public long[] hiveNodeSnapshot()
   {
      return this.hiveNodes.toLongArray();
   }

   public long[] giantTreeOriginSnapshot()
   {
      return this.giantTreeOrigins.toLongArray();
   }

   /**
    * Sets hiveNodesRecorded even when the node was already listed, which switches off the
    * giant-tree fallback from then on.
    */
   public void recordHiveNode( BlockPos pos )
   {
      long k = pos.m_121878_();
      if ( !this.hiveNodes.contains( k ) )
      {
         this.hiveNodes.add( k );
      }
      this.hiveNodesRecorded = true;
      this.m_77762_();
   }

   public boolean removeHiveNode( BlockPos pos )
   {
      long k = pos.m_121878_();
      boolean removed = false;
      // rem removes one occurrence per call, so the loop clears every copy of the key.
      while ( this.hiveNodes.rem( k ) )
      {
         removed = true;
      }
      // 64 is 8 squared. Origins are unpacked as x from the high word and z from the low word, and
      // the loop runs from the end so removals do not shift unvisited indices.
      if ( !this.hiveNodesRecorded )
      {
         // ノードが記録されていない世界では、水平8ブロック以内の巨木の起点を取り除く。
         for ( int i = this.giantTreeOrigins.size() - 1; i >= 0; --i )
         {
            long p = this.giantTreeOrigins.getLong( i );
            double dx = ( int ) ( p >> 32 ) - pos.m_123341_();
            double dz = ( int ) p - pos.m_123343_();
            if ( dx * dx + dz * dz <= 64.0D )
            {
               this.giantTreeOrigins.removeLong( i );
               removed = true;
            }
         }
      }
      if ( removed )
      {
         this.m_77762_();
      }
      return removed;
   }

   public boolean hasHiveNodeWithin( BlockPos pos, double radius )
   {
      return this.hiveNodeWithin( pos, radius, false );
   }

   public boolean hasHiveNodeWithinHorizontal( BlockPos pos, double radius )
   {
      return this.hiveNodeWithin( pos, radius, true );
   }

   /**
    * A radius of 0 or less never matches. Both public checks share this method, and only the y
    * term depends on the horizontal flag.
    */
   private boolean hiveNodeWithin( BlockPos pos, double radius, boolean horizontal )
   {
      if ( radius <= 0.0D )
      {
         return false;
      }
      double r2 = radius * radius;
      // The fallback applies only while no node was ever recorded. It always measures horizontal
      // distance, whatever the horizontal flag says.
      if ( this.hiveNodes.isEmpty() && !this.hiveNodesRecorded )
      {
         // ノードの記録が無い世界では巨木の起点で代用する(水平距離)。
         for ( int i = 0; i < this.giantTreeOrigins.size(); i++ )
         {
            long p = this.giantTreeOrigins.getLong( i );
            double dx = ( int ) ( p >> 32 ) - pos.m_123341_();
            double dz = ( int ) p - pos.m_123343_();
            if ( dx * dx + dz * dz <= r2 )
            {
               return true;
            }
         }
         return false;
      }
      for ( int i = 0; i < this.hiveNodes.size(); i++ )
      {
         long p = this.hiveNodes.getLong( i );
         // Node coordinates are unpacked from the BlockPos long with the static m_121983_,
         // m_122008_ and m_122015_ helpers rather than by building a BlockPos.
         double dx = net.minecraft.core.BlockPos.m_121983_( p ) - pos.m_123341_();
         double dy = horizontal ? 0.0D : net.minecraft.core.BlockPos.m_122008_( p ) - pos.m_123342_();
         double dz = net.minecraft.core.BlockPos.m_122015_( p ) - pos.m_123343_();
         if ( dx * dx + dy * dy + dz * dz <= r2 )
         {
            return true;
         }
      }
      return false;
   }

   public boolean hasGiantTreeGrown()
   {
      return this.giantTreeGrown;
   }

   /**
    * Only the first call changes the flag and calls m_77762_.
    */
   public void markGiantTreeGrown()
   {
      if ( !this.giantTreeGrown )
      {
         this.giantTreeGrown = true;
         this.m_77762_();
      }
   }

   public void recordGiantTreeOrigin( int x, int z )
   {
      // The mask keeps a negative z from filling the high word with sign bits. With x = -1 and z =
      // 5, (int)(key >> 32) gives -1 and (int)key gives 5.
      this.giantTreeOrigins.add( ( long ) x << 32 | ( long ) z & 4294967295L );
      this.m_77762_();
   }

   public void recordGiantTreeBorn( int x, int z, long clock )
   {
      this.giantTreeBorn.put( ( long ) x << 32 | ( long ) z & 4294967295L, clock );
      this.m_77762_();
   }

   /**
    * Long.MIN_VALUE stands for "no birth recorded", since the map keeps the default 0 for missing
    * keys.
    */
   public long giantTreeBorn( long key )
   {
      return this.giantTreeBorn.containsKey( key ) ? this.giantTreeBorn.get( key ) : Long.MIN_VALUE;
   }

   /**
    * Clears every record of the tree under this packed key; rem drops only one copy from the
    * origin list.
    */
   public void forgetGiantTreeForTests( long key )
   {
      this.giantTreeOrigins.rem( key );
      this.giantTreeBorn.remove( key );
      this.deadGiantTrees.remove( key );
      this.m_77762_();
   }

   public void reviveGiantTree( long key )
   {
      if ( this.deadGiantTrees.remove( key ) )
      {
         this.m_77762_();
      }
   }

   public boolean isGiantTreeDead( long key )
   {
      return this.deadGiantTrees.contains( key );
   }

   public int deadGiantTreeCount()
   {
      return this.deadGiantTrees.size();
   }

   /**
    * Counts origin list entries whose key is not in deadGiantTrees.
    */
   public int livingGiantTreeCount()
   {
      int n = 0;
      for ( int i = 0; i < this.giantTreeOrigins.size(); i++ )
      {
         if ( !this.deadGiantTrees.contains( this.giantTreeOrigins.getLong( i ) ) )
         {
            n++;
         }
      }
      return n;
   }

   /**
    * Measures from the centre of the origin block (+0.5) to the position, horizontally. The <=
    * lets a later origin win a tie. It returns the chosen key even if that tree was already dead,
    * and Long.MIN_VALUE when none is within the radius; m_77762_ runs only when a new death is
    * recorded.
    */
   public long killGiantTreeNear( BlockPos pos, double radius )
   {
      long best = Long.MIN_VALUE;
      double bestSq = radius * radius;
      for ( int i = 0; i < this.giantTreeOrigins.size(); i++ )
      {
         long key = this.giantTreeOrigins.getLong( i );
         double dx = ( int ) ( key >> 32 ) + 0.5D - pos.m_123341_();
         double dz = ( int ) key + 0.5D - pos.m_123343_();
         double sq = dx * dx + dz * dz;
         if ( sq <= bestSq )
         {
            bestSq = sq;
            best = key;
         }
      }
      if ( best != Long.MIN_VALUE && this.deadGiantTrees.add( best ) )
      {
         this.m_77762_();
      }
      return best;
   }

   /**
    * Uses long arithmetic, so squaring a large lockout or a large coordinate gap cannot overflow
    * int. A lockout of 0 or less never blocks.
    */
   public boolean hasGiantTreeOriginWithin( int x, int z, int lockout )
   {
      if ( lockout <= 0 )
      {
         return false;
      }
      long r2 = ( long ) lockout * ( long ) lockout;
      for ( int i = 0; i < this.giantTreeOrigins.size(); i++ )
      {
         long o = this.giantTreeOrigins.getLong( i );
         long dx = ( int ) ( o >> 32 ) - x;
         long dz = ( int ) o - z;
         if ( dx * dx + dz * dz <= r2 )
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Every level resolves to the same instance stored in the m_129783_ level's storage. Comparing
    * servers re-attaches the ledger when the instance outlives a server, such as in a second
    * session of the same process.
    */
   public static PhaseData get( ServerLevel level )
   {
      PhaseData data = level.m_7654_().m_129783_().m_8895_().m_164861_(
            FACTORY.load(), FACTORY.constructor(), ID
      );
      // サーバーが変わったら台帳の保存先を付け直す。
      if ( data.server != level.m_7654_() )
      {
         data.attach( level.m_7654_() );
      }
      return data;
   }

   // 次の保存で書き出す必要のある区域。
   private final LongOpenHashSet dirtyRegions = new LongOpenHashSet();

   /**
    * Either fills the ledger from the region files, or, when the ledger came from the tag, marks
    * the region of every ledger key dirty so the next save writes them all.
    */
   private void attach( net.minecraft.server.MinecraftServer s )
   {
      this.server = s;
      // A legacy ledger in the tag takes precedence even when the format says regions, so tag data
      // is never replaced by region files.
      if ( this.ledgerFormat == LEDGER_FORMAT_REGIONS && !this.legacyLedger )
      {
         // 台帳は区域ファイルから読む。
         long t0 = System.nanoTime();
         int loaded = LedgerStore.loadAll( s, this.overgrownSince );
         OvergrownVegetation.LOGGER.info( "過繁茂の台帳を区域のファイルから読みました: {} チャンク・{} ms", loaded,
                                          ( System.nanoTime() - t0 ) / 1_000_000L );
      }
      else if ( !this.overgrownSince.isEmpty() )
      {
         // NBTから読んだ台帳を、次の保存ですべての区域ファイルへ書き出す。
         for ( LongIterator it = this.overgrownSince.keySet().iterator(); it.hasNext(); )
         {
            this.dirtyRegions.add( LedgerStore.regionOf( it.nextLong() ) );
         }
         this.m_77762_();
      }
   }

   /**
    * Records only the region; the file for it is written on the next save that has a server.
    */
   private void ledgerChanged( long key )
   {
      this.dirtyRegions.add( LedgerStore.regionOf( key ) );
   }

   /**
    * Reports the region count and copy time, in milliseconds, from LedgerStore's most recent
    * flush; Locale.ROOT keeps the decimal point independent of the system locale.
    */
   public static String lastLedgerFlush()
   {
      return LedgerStore.lastRegions + " 区域・写し " + String.format( java.util.Locale.ROOT, "%.1f", LedgerStore.lastCopyNanos / 1e6 ) + " ms";
   }

   public static void awaitLedgerWrites()
   {
      LedgerStore.await();
   }

   public int getPhase()
   {
      return this.phase;
   }

   public long getPoints()
   {
      return this.points;
   }

   public long getCorruptedBlocks()
   {
      return this.corruptedBlocks;
   }

   public long getOvergrownChunks()
   {
      return this.overgrownChunks;
   }

   public boolean isFrozen()
   {
      return this.frozen;
   }

   /**
    * On unfreezing, the baseline is moved to the current game time, so the frozen interval is not
    * credited as time points on the next tick.
    */
   public void setFrozen( ServerLevel level, boolean frozen )
   {
      if ( this.frozen == frozen )
      {
         return;
      }
      this.frozen = frozen;
      if ( !frozen && this.phase >= 1 && this.lastPointsGameTime >= 0L )
      {
         this.lastPointsGameTime = level.m_46467_();
      }
      this.m_77762_();
   }

   public void addCorruptedBlocks( ServerLevel level, long count )
   {
      if ( count <= 0L )
      {
         return;
      }
      this.corruptedBlocks += count;
      this.m_77762_();
   }

   /**
    * Raises the counter and then checks for advancement on the m_129783_ level, whichever level
    * the chunks belong to.
    */
   public void addOvergrownChunks( ServerLevel level, long count )
   {
      if ( count <= 0L )
      {
         return;
      }
      this.overgrownChunks += count;
      this.m_77762_();
      this.tryAdvance( level.m_7654_().m_129783_() );
   }

   /**
    * Every new key is stamped with the same clock() value. Keys already in the ledger keep their
    * original time and are not counted. SporeFieldServer hears of each new key before the total is
    * added.
    */
   public int markOvergrownChunks( ServerLevel level, Iterable<net.minecraft.world.level.ChunkPos> chunks )
   {
      long now = this.clock( level.m_7654_() );
      int added = 0;
      for ( net.minecraft.world.level.ChunkPos chunk : chunks )
      {
         long key = chunk.m_45588_();
         if ( !this.overgrownSince.containsKey( key ) )
         {
            this.overgrownSince.put( key, now );
            this.ledgerChanged( key );
            added++;
            com.veltera.overgrownvegetation.spore.field.SporeFieldServer.onLedgerAdded( key, now );
         }
      }
      if ( added > 0 )
      {
         this.m_77762_();
         // This call adds the count and may advance the phase, so marking chunks can jump the
         // phase within the same call.
         this.addOvergrownChunks( level, added );
      }
      return added;
   }

   // 開発用の一括登録。フェーズ進行の判定や胞子域への通知は行わない。
   public int devBulkMark( long[] keys, long time )
   {
      // Skips keys already present, as markOvergrownChunks does, but the counter is raised
      // directly without calling tryAdvance.
      int added = 0;
      for ( long key : keys )
      {
         if ( !this.overgrownSince.containsKey( key ) )
         {
            this.overgrownSince.put( key, time );
            this.ledgerChanged( key );
            added++;
         }
      }
      if ( added > 0 )
      {
         this.overgrownChunks += added;
         this.m_77762_();
      }
      return added;
   }

   public boolean markOvergrownChunk( ServerLevel level, net.minecraft.world.level.ChunkPos chunk )
   {
      return this.markOvergrownChunks( level, List.of( chunk ) ) > 0;
   }

   /**
    * Adds the chunk to the ledger without raising overgrownChunks or checking for advancement. It
    * returns false and keeps the existing time when the chunk is already listed.
    */
   public boolean adoptOvergrownChunk( ServerLevel level, net.minecraft.world.level.ChunkPos chunk )
   {
      long key = chunk.m_45588_();
      if ( this.overgrownSince.containsKey( key ) )
      {
         return false;
      }
      this.overgrownSince.put( key, this.clock( level.m_7654_() ) );
      this.ledgerChanged( key );
      com.veltera.overgrownvegetation.spore.field.SporeFieldServer.onLedgerAdded( key, this.clock( level.m_7654_() ) );
      this.m_77762_();
      return true;
   }

   public boolean isOvergrownChunk( net.minecraft.world.level.ChunkPos chunk )
   {
      return this.overgrownSince.containsKey( chunk.m_45588_() );
   }

   public boolean isOvergrownKey( long key )
   {
      return this.overgrownSince.containsKey( key );
   }

   /**
    * Also drops the climax mark. overgrownChunks and deepConverted are left unchanged.
    */
   public boolean forgetOvergrownChunk( net.minecraft.world.level.ChunkPos chunk )
   {
      long key = chunk.m_45588_();
      if ( !this.overgrownSince.containsKey( key ) )
      {
         return false;
      }
      this.overgrownSince.remove( key );
      // 台帳から外れたチャンクは極相でもなくなる。
      this.climaxChunks.remove( key );
      this.ledgerChanged( key );
      com.veltera.overgrownvegetation.spore.field.SporeFieldServer.onLedgerRemoved( key );
      this.m_77762_();
      return true;
   }

   // オーバーワールドのゲーム時刻に、睡眠で飛ばした刻を足した時計。
   public long clock( net.minecraft.server.MinecraftServer server )
   {
      // Because of the sleep skip this runs ahead of the game time. Ledger times and phase-reached
      // clocks use this value, while tick uses the level's own game time.
      return server.m_129783_().m_46467_() + this.sleepSkippedTicks;
   }

   /**
    * Goes through get, so calling it can attach the server as a side effect.
    */
   public static long clockNow( ServerLevel level )
   {
      return get( level ).clock( level.m_7654_() );
   }

   public long sleepSkippedTicks()
   {
      return this.sleepSkippedTicks;
   }

   public void restoreSleepSkipForTests( long skippedTicks )
   {
      this.sleepSkippedTicks = Math.max( 0L, skippedTicks );
      this.m_77762_();
   }

   public boolean hiveNodesRecordedForTests()
   {
      return this.hiveNodesRecorded;
   }

   public void restoreHiveNodesRecordedForTests( boolean recorded )
   {
      this.hiveNodesRecorded = recorded;
      this.m_77762_();
   }

   // 睡眠で飛ばした刻を時計に加え、creditPoints なら同じ刻数分の時間ポイントを与える。
   public long addSleepSkip( ServerLevel level, long ticks, boolean creditPoints )
   {
      if ( ticks <= 0L )
      {
         return 0L;
      }
      // The clock moves forward even when no points are credited, for example while frozen or in
      // phase 0.
      this.sleepSkippedTicks += ticks;
      this.m_77762_();
      if ( creditPoints && !this.frozen && this.phase >= 1 )
      {
         // Example: 1,000 skipped ticks at 0.05 points per tick with a carry of 0.3 give 50.3, so
         // 50 is credited and 0.3 is carried. The returned 50 is counted before the difficulty
         // multiplier, which addPoints applies.
         double raw = ticks * DesignData.phases().pointsPerTick( this.overgrownLedgerSize() ) + this.timePointsCarry;
         long whole = ( long ) Math.floor( raw );
         this.timePointsCarry = raw - whole;
         if ( whole > 0L )
         {
            this.addPoints( level, whole );
         }
         return whole;
      }
      return 0L;
   }

   // 台帳に無ければ -1。
   public long overgrownSinceTick( ChunkPos chunk )
   {
      // With the -1 default the get alone would already give -1 for a missing key; the explicit
      // check keeps the result independent of that default.
      long since = this.overgrownSince.get( chunk.m_45588_() );
      if ( !this.overgrownSince.containsKey( chunk.m_45588_() ) )
      {
         return -1L;
      }
      return since;
   }

   public Long2LongOpenHashMap snapshotLedger()
   {
      // A cloned map that later ledger changes do not touch, which suits a scan such as
      // scanClimaxPromotions.
      return this.overgrownSince.clone();
   }

   public int overgrownLedgerSize()
   {
      return this.overgrownSince.size();
   }

   /**
    * Visits keys in hash order, which has no relation to when the chunks were added.
    */
   public void forEachOvergrownChunk( LongConsumer consumer )
   {
      LongIterator it = this.overgrownSince.keySet().iterator();
      while ( it.hasNext() )
      {
         consumer.accept( it.nextLong() );
      }
   }

   /**
    * The checks run in this order: frozen, phase 0 start, stage refresh, phase 10 stop, baseline,
    * income. Phase 10 still refreshes the stage but earns no time points.
    */
   public void tick( ServerLevel level )
   {
      long now = level.m_46467_();
      if ( this.frozen )
      {
         // 凍結中は時間ポイントを貯めず、基準時刻だけを進める。
         if ( this.phase >= 1 && this.lastPointsGameTime >= 0L && this.lastPointsGameTime != now )
         {
            this.lastPointsGameTime = now;
            this.m_77762_();
         }
         return;
      }
      if ( this.phase == 0 )
      {
         this.tryStartPhase1( level );
         return;
      }
      // Runs before the income so that a stage reached by points from other sources is applied
      // even when no time has passed.
      this.refreshStage( level );
      if ( this.phase >= 10 )
      {
         return;
      }
      if ( this.lastPointsGameTime < 0L )
      {
         this.lastPointsGameTime = now;
         this.m_77762_();
         return;
      }
      // If the game time moved backwards, nothing is credited and the baseline stays put until the
      // clock passes it again.
      if ( now > this.lastPointsGameTime )
      {
         long delta = now - this.lastPointsGameTime;
         this.lastPointsGameTime = now;
         // The cast truncates toward zero, which matches floor here because the ledger-based rate
         // and the carry are not negative. Example: 20 ticks at 0.12 plus a carry of 0.5 gives
         // 2.9, so 2 points are credited and 0.9 is carried.
         double raw = delta * DesignData.phases().pointsPerTick( this.overgrownLedgerSize() ) + this.timePointsCarry;
         long whole = ( long ) raw;
         this.timePointsCarry = raw - whole;
         this.m_77762_();
         if ( whole > 0L )
         {
            this.addPoints( level, whole );
         }
         this.warnIfPhaseNear( level );
      }
   }

   private void warnIfPhaseNear( ServerLevel level )
   {
   }

   /**
    * Ignored once phase 1 has begun and for repeated ids. Each new id may start phase 1 at once.
    */
   public void recordStartAdvancement( ServerLevel level, String advancementId )
   {
      if ( this.phase >= 1 )
      {
         return;
      }
      if ( !this.startAdvancementIds.add( advancementId ) )
      {
         return;
      }
      this.startAdvancementCount = this.startAdvancementIds.size();
      this.m_77762_();
      this.tryStartPhase1( level.m_7654_().m_129783_() );
   }

   public int getStartAdvancementCount()
   {
      return this.startAdvancementCount;
   }

   /**
    * A non-empty ledger starts phase 1 at once, except for a live instance on a GameTest server.
    * Otherwise the game time must reach the difficulty's start tick and enough advancements must
    * be recorded.
    */
   private void tryStartPhase1( ServerLevel level )
   {
      if ( this.frozen || this.phase != 0 )
      {
         return;
      }
      // 台帳に既にチャンクがあれば(GameTest サーバー上を除き)直ちにフェーズ1へ。
      if ( this.overgrownLedgerSize() > 0 && ( !this.isLive() || !( ( Object ) level.m_7654_() instanceof GameTestServer ) ) )
      {
         this.advanceToPhase( level, 1 );
         return;
      }
      // Uses the plain game time, so skipped sleep does not count toward the start delay.
      if ( level.m_46467_() < WorldDifficultyData.phase1StartTicks( level.m_7654_() ) )
      {
         return;
      }
      if ( this.startAdvancementCount < WorldDifficultyData.phase1Advancements( level.m_7654_() ) )
      {
         return;
      }
      this.advanceToPhase( level, 1 );
   }

   /**
    * Returns the unrounded value from killPoints, not the whole points credited. Phase 10 and
    * frozen worlds earn nothing here.
    */
   public double addKillPoints( ServerLevel level, int hostileCount )
   {
      if ( this.frozen || this.phase < 1 || this.phase >= 10 )
      {
         return 0.0D;
      }
      double value = DesignData.phases().killPoints( this.phase, hostileCount );
      if ( value <= 0.0D )
      {
         return 0.0D;
      }
      this.killPointsTotal += value;
      double total = value + this.killPointsCarry;
      // Example: a value of 0.4 with a carry of 0.8 gives 1.2, so 1 point goes to addPoints and
      // 0.2 is carried.
      long point = ( long ) Math.floor( total );
      this.killPointsCarry = total - point;
      this.m_77762_();
      if ( point > 0L )
      {
         this.addPoints( level, point );
      }
      return value;
   }

   // 1日(24000刻)あたりの時間ポイント。
   public double incomePerDay()
   {
      // Uses the same rate as tick, based on the current ledger size; the 24000 is the day length
      // named in the comment above.
      return DesignData.phases().pointsPerTick( this.overgrownLedgerSize() ) * 24000.0D;
   }

   public double killPointsTotal()
   {
      return this.killPointsTotal;
   }

   /**
    * Example: 10 raw points at a multiplier of 1.5 with a carry of 0.6 give 15.6, so 15 points are
    * gained and 0.6 is carried.
    */
   public void addPoints( ServerLevel level, long raw )
   {
      if ( this.frozen || this.phase < 1 || this.phase >= 10 || raw <= 0L )
      {
         return;
      }
      double raw2 = raw * WorldDifficultyData.phasePointMultiplier( level.m_7654_() ) + this.multipliedPointsCarry;
      long amount = ( long ) raw2;
      this.multipliedPointsCarry = raw2 - amount;
      this.m_77762_();
      if ( amount <= 0L )
      {
         return;
      }
      this.gainPoints( level, amount );
   }

   /**
    * Advancement runs before the stage refresh, so after a phase change refreshStage judges the
    * reset points against the new phase.
    */
   private void gainPoints( ServerLevel level, long amount )
   {
      this.points += amount;
      this.tryAdvance( level );
      this.refreshStage( level );
   }

   // 実際に差し引いたポイントを返す。
   public long removePoints( long amount )
   {
      if ( amount <= 0L || this.phase < 1 )
      {
         return 0L;
      }
      // Never takes points below 0, and the stage is not moved back.
      long removed = Math.min( this.points, amount );
      this.points -= removed;
      this.m_77762_();
      return removed;
   }

   // 難易度の倍率を掛けずにポイントを加える。
   public void addPointsUnscaledForTests( ServerLevel level, long amount )
   {
      if ( this.frozen || this.phase < 1 || this.phase >= 10 || amount <= 0L )
      {
         return;
      }
      // Skips the multiplier and its carry, so the amount arrives unchanged.
      this.m_77762_();
      this.gainPoints( level, amount );
   }

   /**
    * The cap comes from PHASE_CAP rounded to an int. Because each advance resets points to 0, the
    * loop goes past one phase only when canAdvanceTo accepts 0 points for the next phase.
    */
   private void tryAdvance( ServerLevel level )
   {
      if ( this.frozen || this.phase < 1 )
      {
         return;
      }
      int cap = ( int ) Math.round( WorldDifficultyData.of( level.m_7654_(), DifficultySetting.PHASE_CAP ) );
      while ( this.phase < 10 && this.phase < cap
              && DesignData.phases().canAdvanceTo( this.phase + 1, this.points ) )
      {
         this.advanceToPhase( level, this.phase + 1 );
      }
   }

   /**
    * The reached clock is recorded before the state is reset. The earthquake runs only on a live
    * instance entering phase 1, and the advancement ids are cleared there while their count stays
    * as it was.
    */
   private void advanceToPhase( ServerLevel level, int to )
   {
      int from = this.phase;
      this.phase = to;
      this.recordPhaseReached( level, from, to );
      this.points = 0L;
      this.stage = PhaseStage.INTRO;
      this.m_77762_();
      this.phaseWarned = false;
      if ( to == 1 )
      {
         if ( this.isLive() )
         {
            EarthquakeEvent.onEnterPhase1( level );
         }
         this.startAdvancementIds.clear();
      }
      this.fire( new PhaseEvents.PhaseChanged( level, from, to, true ) );
      this.syncToClients( level );
   }

   // フェーズを 0〜10 に丸めて直接設定し、ポイントとステージを初期化する。
   public void setPhase( ServerLevel level, int targetPhase )
   {
      // Out-of-range targets are clamped, so -3 becomes 0 and 12 becomes 10.
      int phase = Math.max( 0, Math.min( 10, targetPhase ) );
      // Computed before the phase changes, so the earthquake runs only when phase 1 is entered
      // from another phase.
      boolean shouldBroadcastFirstPhase = phase == 1 && this.phase != 1;
      int from = this.phase;
      PhaseStage oldStage = this.stage;
      this.phase = phase;
      // Lowering or keeping the phase leaves the reached clocks untouched.
      this.recordPhaseReached( level, from, phase );
      this.points = 0L;
      this.stage = PhaseStage.INTRO;
      this.m_77762_();
      if ( shouldBroadcastFirstPhase && this.isLive() )
      {
         EarthquakeEvent.onEnterPhase1( level );
      }
      // A real phase change fires PhaseChanged with false; otherwise only a stage reset inside
      // phase 1 or above is announced.
      if ( from != phase )
      {
         this.fire( new PhaseEvents.PhaseChanged( level, from, phase, false ) );
      }
      else if ( oldStage != PhaseStage.INTRO && phase >= 1 )
      {
         // フェーズが同じでもステージが戻った場合は通知する。
         this.fire( new PhaseEvents.StageChanged( level, phase, oldStage, PhaseStage.INTRO, false ) );
      }
      this.syncToClients( level );
   }


   /**
    * One slot per phase 0 to 10; slot 0 is never written by recordPhaseReached.
    */
   private static long[] newReachedClocks()
   {
      long[] clocks = new long[ 11 ];
      java.util.Arrays.fill( clocks, -1L );
      return clocks;
   }

   // 上がったときだけ、到達したフェーズの時計を記録する。飛ばしたフェーズは未記録のものだけ同じ時計で埋める。
   private void recordPhaseReached( ServerLevel level, int from, int to )
   {
      // Ignores lowering moves, moves to phase 0 and values past the array.
      if ( to <= from || to < 1 || to >= this.phaseReachedClocks.length )
      {
         return;
      }
      long now = this.clock( level.m_7654_() );
      // Example: going from 2 to 5 fills phases 3 and 4 only if they are still -1, then always
      // sets phase 5 to now. Starting from 0, filling begins at phase 1.
      for ( int p = Math.max( 1, from + 1 ); p < to; p++ )
      {
         if ( this.phaseReachedClocks[ p ] < 0L )
         {
            this.phaseReachedClocks[ p ] = now;
         }
      }
      this.phaseReachedClocks[ to ] = now;
   }

   /** フェーズ {@code phase} に最後に到達した時計({@link #clock})。未到達・範囲外は -1。 */
   public long phaseReachedClock( int phase )
   {
      // Negative or too large phase numbers give -1 instead of throwing.
      return phase >= 0 && phase < this.phaseReachedClocks.length ? this.phaseReachedClocks[ phase ] : -1L;
   }

   /**
    * 極相に要る齢へ足す分: フェーズ 1 からフェーズ {@code minPhase} までにかかった時計。
    * どちらかが未到達なら 0({@link com.veltera.overgrownvegetation.corruption.LedgerSpreadMath#climaxAgeOffset})。
    */
   public long climaxAgeOffsetTicks( net.minecraft.server.MinecraftServer server, int minPhase )
   {
      // Passes both reached clocks, including -1 for phases not yet reached.
      return com.veltera.overgrownvegetation.corruption.LedgerSpreadMath.climaxAgeOffset(
            this.phaseReachedClock( 1 ), this.phaseReachedClock( minPhase ) );
   }

   /** 汚染の暦だけを進める(睡眠で飛ばした刻に足す)。台帳の時刻もポイントも動かさない。 */
   public void skipCalendar( long ticks )
   {
      // Same clock change as addSleepSkip but with no point credit.
      if ( ticks <= 0L )
      {
         return;
      }
      this.sleepSkippedTicks += ticks;
      this.m_77762_();
   }

   public boolean isClimaxChunk( ChunkPos chunk )
   {
      return this.climaxChunks.contains( chunk.m_45588_() );
   }

   /**
    * チャンクを極相として記録する。台帳に無ければ過繁茂として(数えずに)載せる。
    * 台帳に新しく載ったときだけ true。既にある到達時刻は書き換えない。
    */
   public boolean markClimaxChunk( ServerLevel level, ChunkPos chunk )
   {
      // Adopting does not count toward overgrownChunks. An existing ledger time is kept, and the
      // climax mark is added either way.
      boolean added = this.adoptOvergrownChunk( level, chunk );
      // m_77762_ is called here only when the mark is new; adoptOvergrownChunk already called it
      // for a new ledger entry.
      if ( this.climaxChunks.add( chunk.m_45588_() ) )
      {
         this.m_77762_();
      }
      return added;
   }

   public boolean isDeepConverted( ChunkPos chunk )
   {
      return this.deepConverted.contains( chunk.m_45588_() );
   }

   public void markDeepConverted( ChunkPos chunk )
   {
      if ( this.deepConverted.add( chunk.m_45588_() ) )
      {
         this.m_77762_();
      }
   }

   public int climaxScanCursor()
   {
      return this.climaxScanCursor;
   }

   /**
    * Only an actual change calls m_77762_.
    */
   public void setClimaxScanCursor( int cursor )
   {
      if ( this.climaxScanCursor != cursor )
      {
         this.climaxScanCursor = cursor;
         this.m_77762_();
      }
   }

   /**
    * 極相の条件: 台帳にあり、齢(時計 − 到達時刻)が {@code minAgeTicks} 以上で、
    * 半径 {@code radius} の正方形のチャンクが全て台帳にある(極相も過繁茂以上として数える)。
    */
   public boolean canBecomeClimax( ChunkPos chunk, int radius, long minAgeTicks, long now )
   {
      // The age check runs first and also requires the chunk to be in the ledger.
      return climaxAgeOk( this.overgrownSince, chunk.m_45588_(), minAgeTicks, now )
             && neighboursFilled( this.overgrownSince, chunk.x, chunk.z, radius );
   }

   /** 裏の走査で見つけた候補が、今の台帳でもまだ昇格できるか(極相になっておらず、周りが埋まっている)。 */
   public boolean canStillPromote( ChunkPos chunk, int radius )
   {
      // Rejects chunks that have left the ledger or become climax since the copy was taken.
      long key = chunk.m_45588_();
      return this.overgrownSince.containsKey( key ) && !this.climaxChunks.contains( key )
             && neighboursFilled( this.overgrownSince, chunk.x, chunk.z, radius );
   }

   /** 昇格できる(まだ極相でない)チャンクを、この場で台帳の頭から最大 {@code maxPromotions} 個集める。 */
   public List<ChunkPos> collectClimaxPromotions( int radius, long minAgeTicks, long now, int maxNeighbourChecks, int maxPromotions )
   {
      List<ChunkPos> found = new java.util.ArrayList<>();
      int checks = 0;
      // Stops at whichever limit is reached first. Because iteration follows hash order, "the head
      // of the ledger" means the first keys in that order.
      for ( LongIterator it = this.overgrownSince.keySet().iterator(); it.hasNext() && found.size() < maxPromotions && checks < maxNeighbourChecks; )
      {
         long key = it.nextLong();
         if ( this.climaxChunks.contains( key ) || !climaxAgeOk( this.overgrownSince, key, minAgeTicks, now ) )
         {
            continue;
         }
         // Only chunks old enough count against maxNeighbourChecks, because young or climax chunks
         // are skipped before the costly neighbour test.
         checks++;
         if ( neighboursFilled( this.overgrownSince, ChunkPos.getX( key ), ChunkPos.getZ( key ), radius ) )
         {
            found.add( new ChunkPos( key ) );
         }
      }
      return found;
   }

   /** 裏の走査の結果。次に始める位置と、見つけた候補。 */
   public record ClimaxScan( int nextCursor, List<ChunkPos> found )
   {
   }

   /**
    * 台帳の写しを鍵の順に {@code cursor} 番目から調べ、齢と周囲の条件を満たすチャンクを集める。
    * 周囲を調べるのは最大 {@code maxNeighbourChecks} 個、見つけるのは最大 {@code maxPromotions} 個。
    * 写しには極相の印が無いので、極相済みは {@link #canStillPromote} が後で除く。
    */
   public static ClimaxScan scanClimaxPromotions( Long2LongOpenHashMap ledger, int cursor, int radius, long minAgeTicks, long now,
                                                  int maxNeighbourChecks, int maxPromotions )
   {
      // Sorting the copied keys gives a stable order, so a cursor saved between calls points to
      // the same place as long as the ledger does not change.
      long[] keys = ledger.keySet().toLongArray();
      java.util.Arrays.sort( keys );
      List<ChunkPos> found = new java.util.ArrayList<>();
      if ( keys.length == 0 )
      {
         return new ClimaxScan( 0, found );
      }
      // A stale cursor past the end, or a negative one, restarts at 0.
      int i = cursor >= 0 && cursor < keys.length ? cursor : 0;
      int checks = 0;
      // Young chunks are skipped without counting toward maxNeighbourChecks, so a single call may
      // step past many of them.
      while ( i < keys.length && checks < maxNeighbourChecks && found.size() < maxPromotions )
      {
         long key = keys[ i++ ];
         if ( !climaxAgeOk( ledger, key, minAgeTicks, now ) )
         {
            continue;
         }
         checks++;
         if ( neighboursFilled( ledger, ChunkPos.getX( key ), ChunkPos.getZ( key ), radius ) )
         {
            found.add( new ChunkPos( key ) );
         }
      }
      // 終わりまで来たら頭から数え直す。
      return new ClimaxScan( i >= keys.length ? 0 : i, found );
   }

   /** {@code /ov age} の内訳: [齢を満たす, 周囲が埋まっている, 両方] のまだ極相でないチャンク数。 */
   public int[] climaxGateCounts( int radius, long minAgeTicks, long now )
   {
      // Index 0 counts chunks old enough, index 1 counts chunks with a full neighbourhood, and
      // index 2 counts chunks that are both. Climax chunks are not counted.
      int[] gates = new int[ 3 ];
      for ( LongIterator it = this.overgrownSince.keySet().iterator(); it.hasNext(); )
      {
         long key = it.nextLong();
         if ( this.climaxChunks.contains( key ) )
         {
            continue;
         }
         boolean old = climaxAgeOk( this.overgrownSince, key, minAgeTicks, now );
         // Unlike the scans, the neighbour test runs for every chunk here, so the cost grows with
         // ledger size times (2 × radius + 1)².
         boolean filled = neighboursFilled( this.overgrownSince, ChunkPos.getX( key ), ChunkPos.getZ( key ), radius );
         if ( old )
         {
            gates[ 0 ]++;
         }
         if ( filled )
         {
            gates[ 1 ]++;
         }
         if ( old && filled )
         {
            gates[ 2 ]++;
         }
      }
      return gates;
   }

   /** まだ極相でないチャンクのうち、いちばん古いものの齢。無ければ 0。 */
   public long oldestOvergrownAge( long now )
   {
      // -1 marks that nothing has been seen yet. Climax chunks are skipped, so a ledger holding
      // only climax chunks gives 0.
      long oldest = -1L;
      for ( ObjectIterator<Long2LongMap.Entry> iter = Long2LongMaps.fastIterable( this.overgrownSince ).iterator(); iter.hasNext(); )
      {
         Long2LongMap.Entry e = iter.next();
         if ( !this.climaxChunks.contains( e.getLongKey() ) && ( oldest < 0L || e.getLongValue() < oldest ) )
         {
            oldest = e.getLongValue();
         }
      }
      // Example: the oldest time is 1,000 and now is 25,000, giving 24,000. A clock behind the
      // oldest time gives 0 instead of a negative age.
      return oldest < 0L ? 0L : Math.max( 0L, now - oldest );
   }

   /**
    * The containsKey check matters because the ledger's -1 default would otherwise turn a missing
    * key into a huge age that passes.
    */
   private static boolean climaxAgeOk( Long2LongOpenHashMap ledger, long key, long minAgeTicks, long now )
   {
      // The age boundary is inclusive: exactly minAgeTicks old already counts.
      return ledger.containsKey( key ) && now - ledger.get( key ) >= minAgeTicks;
   }

   /**
    * Checks the (2 × radius + 1)² square centred on the chunk, the centre included: radius 1 means
    * 9 keys and radius 0 only the chunk itself. A negative radius runs no loop and returns true.
    */
   private static boolean neighboursFilled( Long2LongOpenHashMap ledger, int cx, int cz, int radius )
   {
      for ( int dx = -radius; dx <= radius; dx++ )
      {
         for ( int dz = -radius; dz <= radius; dz++ )
         {
            if ( !ledger.containsKey( ChunkPos.m_45589_( cx + dx, cz + dz ) ) )
            {
               return false;
            }
         }
      }
      return true;
   }

}
