package com.tapsdk.tapad.model.entities;

import java.util.List;

/**
 * The ad API's global configuration, as the JSON answer gives it (snake_case keys).
 */
public class AdConfiguration {

    public DefaultImages defaultImages;

    public long splashTimeoutDurationInMillis;

    public FeatureFlags featureFlags;

    public static class DefaultImages {

        public ImageInfo horizontalDefaultImageInfo;

        public ImageInfo verticalDefaultImageInfo;
    }

    public static class ImageInfo {

        public String imageUrl;
    }

    public static class FeatureFlags {

        public List<FeatureFlag> flags;
    }
}
