package com.priralin.sdk.media;

/**
 * A video player instance with the second constructor argument fixed to "1".
 */
public class MirageMediaPlayerInstance extends MirageAndroidVideoPlayer {
    public MirageMediaPlayerInstance(int contextId, String flutterAssetName, String absoluteFilePath, String packageName) {
        super(contextId, "1", flutterAssetName, absoluteFilePath, packageName);
    }

}
