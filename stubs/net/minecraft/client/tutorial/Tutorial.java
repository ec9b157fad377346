// Stand-in for Minecraft's Tutorial: which tutorial step the player is on (see README).
package net.minecraft.client.tutorial;

public class Tutorial {
    private TutorialSteps step = TutorialSteps.MOVEMENT;

    public void setStep(TutorialSteps step) {
        this.step = step;
    }

    public TutorialSteps getStep() {
        return step;
    }
}
