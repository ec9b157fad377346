// Stand-in for Minecraft's BannerPattern: a pattern's asset id and name key (data-driven, see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.ResourceLocation;

public record BannerPattern(ResourceLocation assetId, String translationKey) {
}
