// Stand-in for GeckoLib's EntityModelData: an entity's sitting, child and look angles for its model (see README).
package software.bernie.geckolib.model.data;

public record EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {
}
