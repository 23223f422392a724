package me.calrolix.mobile.sdk.tools;

/**
 * The SDK's overlay image cache. The app keeps its own cache (standard2's OverlayCache); the SDK
 * only holds an instance of this one.
 */
public class OverlayImageCache {
}
