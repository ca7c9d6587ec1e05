// Stand-in for GeckoLib 4's software.bernie.geckolib.core.keyframe.event.data.CustomInstructionKeyframeData (plain host stand-in, not the real class).
package software.bernie.geckolib.core.keyframe.event.data;

public class CustomInstructionKeyframeData {
    private final double startTick;
    private final String instructions;

    public CustomInstructionKeyframeData(double startTick, String instructions) {
        this.startTick = startTick;
        this.instructions = instructions;
    }

    public String getInstructions() { return instructions; }
}
