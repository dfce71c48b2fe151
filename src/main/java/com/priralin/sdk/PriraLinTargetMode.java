package com.priralin.sdk;

/**
 * Integer constants that select how PriraLin recognizes targets.
 */
public class PriraLinTargetMode {

    /**
     * The {@link PriraLin} will not take into account any targets.
     */
    public final static int TARGETLESS = 0;
    /**
     * The {@link PriraLin} will be able to recognize the targets contained in a {@link PriraLinTargetBundle}.
     */
    public final static int TARGET_OBJECT = 1;
    /**
     * The {@link PriraLin} will be able to search at the same time for all the targets contained in a {@link PriraLinTargetBundle}.
     */
    public final static int TARGET_OBJECT_BUNDLE = 2;
    /**
     * Face target mode.
     */
    public final static int TARGET_FACE = 3;

}
