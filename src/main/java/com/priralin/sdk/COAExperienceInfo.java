package com.priralin.sdk;

/**
 * Details of an experience, as handed over by the SDK when the experience starts.
 */
public class COAExperienceInfo {

    /**
     * How an experience is placed. The ordinal is the engine's target type of the running
     * experience.
     */
    public enum ExperienceType {
        // Anchored to a scanned target.
        TARGET,
        // Anchored to a point on the ground plane.
        POSITIONAL
    }

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String thumbnailUrl;
    public boolean draft;
    /**
     * Set from the engine's target type by ordinal, so reordering ExperienceType changes which
     * constant each value maps to.
     */
    public ExperienceType type;
}
