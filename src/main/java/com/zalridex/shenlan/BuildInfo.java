/*
 * Holds one SHA-256 hex constant for an asset; the class cannot be instantiated.
 */
package com.zalridex.shenlan;

final class BuildInfo {
    static final String ASSET_SHA256 =
        "52c356410c1184bc5fb5283734bf7d9e3f6dd3212d66d952e5a2ff84f0a7e692";

    private BuildInfo() {}
}
