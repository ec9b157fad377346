// Stand-in for Minecraft's AdvancementProgress: which criteria of an advancement a player has met (see README).
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress(List<String> criteria) {
        for (String name : criteria) {
            this.criteria.put(name, false);
        }
    }

    /** Done when it has criteria and all of them are met. */
    public boolean isDone() {
        // Needs every criterion, unlike the game's any-of requirement groups.
        return !criteria.isEmpty() && !criteria.containsValue(false);
    }

    public boolean hasProgress() {
        return criteria.containsValue(true);
    }

    public boolean grantProgress(String criterion) {
        return criteria.replace(criterion, false, true);
    }

    public boolean revokeProgress(String criterion) {
        return criteria.replace(criterion, true, false);
    }
}
