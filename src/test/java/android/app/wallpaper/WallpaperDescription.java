package android.app.wallpaper;

/**
 * Test-only stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in
 * its methods, so without it WallpaperManager cannot even load in the SDK 35 sandbox.
 */
public final class WallpaperDescription {
}
