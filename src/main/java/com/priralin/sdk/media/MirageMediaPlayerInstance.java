/*
 * Subclass of MirageAndroidVideoPlayer that passes its arguments through, inserting the string "1"
 * as the second one.
 */
package com.priralin.sdk.media;

public class MirageMediaPlayerInstance extends MirageAndroidVideoPlayer {
    public MirageMediaPlayerInstance(int internalId, String experienceName, String experienceId, String url) {
        super(internalId, "1", experienceName, experienceId, url);
    }

}
