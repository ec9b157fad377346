/*
 * Registers worldgen types on four deferred registers: structure types for the village, town,
 * castle and dragon keep, their saved piece types, one structure placement type and one structure
 * processor type. Structure, placement and processor types each expose only a codec, so each entry
 * pairs an id with the codec that reads its data-driven definition. Piece types instead tell the
 * game how to rebuild a piece from saved chunk data. register attaches all four registers to the
 * mod bus.
 */
package com.cybero.registry;

import com.cybero.world.castle.CastleStructure;
import com.cybero.world.castle.KingdomHeartPlacement;
import com.cybero.world.dragon.DragonKeepStructure;
import com.cybero.world.kingdom.KingdomColorsProcessor;
import com.cybero.world.town.TownGroundPiece;
import com.cybero.world.town.TownPeoplePiece;
import com.cybero.world.town.TownStructure;
import com.cybero.world.village.VillageBuildingPiece;
import com.cybero.world.village.VillagePathPiece;
import com.cybero.world.village.VillagePeoplePiece;
import com.cybero.world.village.VillageStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModStructures {

    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "sundered_realms");
    public static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "sundered_realms");
    public static final DeferredRegister<StructureProcessorType<?>> PROCESSORS =
            DeferredRegister.create(Registries.STRUCTURE_PROCESSOR, "sundered_realms");
    public static final DeferredRegister<StructurePlacementType<?>> PLACEMENTS =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "sundered_realms");

    /**
     * The outer lambda is the registration supplier. The inner one implements StructureType's
     * single codec() method, so structure definitions that name sundered_realms:village are
     * decoded by VillageStructure.CODEC.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<VillageStructure>> VILLAGE =
            STRUCTURE_TYPES.register("village", () -> () -> VillageStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<TownStructure>> TOWN =
            STRUCTURE_TYPES.register("town", () -> () -> TownStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<CastleStructure>> CASTLE =
            STRUCTURE_TYPES.register("castle", () -> () -> CastleStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<DragonKeepStructure>> DRAGON_KEEP =
            STRUCTURE_TYPES.register("dragon_keep", () -> () -> DragonKeepStructure.CODEC);

    /**
     * The cast picks the functional subtype the constructor reference binds to. With
     * StructureTemplateType, the constructor receives the structure template manager as well as
     * the saved tag; the ContextlessType pieces below get only the tag. The id is saved with each
     * piece, so renaming it leaves pieces that were already generated unable to load.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> VILLAGE_BUILDING =
            PIECES.register("village_building", () -> (StructurePieceType.StructureTemplateType) VillageBuildingPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> VILLAGE_PATH =
            PIECES.register("village_path", () -> (StructurePieceType.ContextlessType) VillagePathPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> VILLAGE_PEOPLE =
            PIECES.register("village_people", () -> (StructurePieceType.ContextlessType) VillagePeoplePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> TOWN_PEOPLE =
            PIECES.register("town_people", () -> (StructurePieceType.ContextlessType) TownPeoplePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> TOWN_GROUND =
            PIECES.register("town_ground", () -> (StructurePieceType.ContextlessType) TownGroundPiece::new);

    /**
     * Placement type for KingdomHeartPlacement; as with the structure types, structure sets that
     * name kingdom_heart are decoded through its codec.
     */
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<KingdomHeartPlacement>> KINGDOM_HEART =
            PLACEMENTS.register("kingdom_heart", () -> () -> KingdomHeartPlacement.CODEC);

    public static final DeferredHolder<StructureProcessorType<?>, StructureProcessorType<KingdomColorsProcessor>> KINGDOM_COLORS =
            PROCESSORS.register("kingdom_colors", () -> () -> KingdomColorsProcessor.CODEC);

    private ModStructures() {}

    /**
     * Each of the four registers must be attached, or its entries never reach the game registry
     * and structures that refer to them fail to load.
     */
    public static void register(IEventBus modEventBus) {
        STRUCTURE_TYPES.register(modEventBus);
        PIECES.register(modEventBus);
        PROCESSORS.register(modEventBus);
        PLACEMENTS.register(modEventBus);
    }
}
