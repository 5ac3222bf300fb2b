/*
 * Shows a swipeable gallery of photos bundled as app assets, one PhotoViewerFragment per page,
 * with options to toggle captions, share the current photo and use it as wallpaper. Page content
 * comes from three parallel string arrays (files, titles, captions) indexed by pager position,
 * with each file name prefixed by a fixed asset folder. The caption toggle lives in
 * captionVisible, is saved across recreation under "CaptionState", and is pushed to live fragments
 * through refreshPage and the adapter's weak-reference map. Setting a wallpaper passes through
 * ensureStoragePermission and onRequestPermissionsResult, then either streams the asset into
 * WallpaperManager or copies it into public Pictures and offers a "Set as" chooser. A receiver
 * registered in onCreate and removed in onDestroy shows a success toast for a wallpaper change
 * that arrives while wallpaperPending is set.
 */
package com.ixlerel.dev864390.app963326;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Photogallery_1602532806_2307ca68f9_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable uses
     * it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Builds pages on demand from the resource arrays and keeps a weak handle on each live
     * fragment, so caption changes can reach pages other than the current one without holding them
     * in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps pager position to the fragment last instantiated there. References are cleared on
         * destroy but keys are never removed, so a lookup can return a reference whose target is
         * null; callers must check both.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                // The three arrays are parallel: index n of each describes the same photo.
                // getCount uses only the files array, so titles and captions must be at least as
                // long or this method throws on a high position.
                String paths[] = res.getStringArray(R.array.Photogallery_1602532806_2307ca68f9_photo_files);
                String titles[] = res.getStringArray(R.array.Photogallery_1602532806_2307ca68f9_photo_titles);
                String captions[] = res.getStringArray(R.array.Photogallery_1602532806_2307ca68f9_photo_captions);
                if (paths != null && titles != null && captions != null) {

                    // Same prefix as getPhotoAssetPath, so a file entry "a.jpg" becomes
                    // "Photogallery_1602532806_2307ca68f9/gallery_2/a.jpg", the path the fragment
                    // loads from assets.
                    paths[position] = "Photogallery_1602532806_2307ca68f9/gallery_2/" + paths[position];

                    // The fragment starts with the current caption state, so pages created after a
                    // toggle already match it.
                    return PhotoViewerFragment.newInstance(
                            paths[position],
                            titles[position],
                            captions[position],
                            captionVisible,
                            imageCache
                    );
                }
            }
            // Reached only when resources or one of the arrays is unavailable.
            return null;
        }

        @Override
        public int getCount() {
            return getResources().getStringArray(R.array.Photogallery_1602532806_2307ca68f9_photo_files).length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment the FragmentManager already holds for this position, or a
            // new one from getItem; refreshPage relies on this to fetch the live fragment for a
            // position.
            final Object o = super.instantiateItem(container, position);
            if (o != null) {
                final PhotoViewerFragment f = (PhotoViewerFragment) o;
                // Keep a weak reference to the fragment
                final WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    // The old reference is cleared before being replaced, so nothing else holding
                    // it can still reach the previous fragment.
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(f));
            }
            return o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clear the reference to the fragment
            final WeakReference<Fragment> ref = fragmentRefs.get(position);
            // The key stays in the map with an empty reference; the caption loop in
            // onOptionsItemSelected then finds null and skips that position.
            if (ref != null) {
                ref.clear();
            }
        }
    }


    int currentIndex = -1; // Default value to indicate that no index position was provided
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;

    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean useIntentIndex = true;

    /**
     * Fixed for the activity's lifetime. Wallpaper actions are offered only when
     * DeviceFeatures.isWallpaperUnsupported() returns false.
     */
    private boolean wallpaperEnabled = !DeviceFeatures.isWallpaperUnsupported();
    /**
     * Fixed at true here; it gates the share menu item, the share context entry and both share
     * builders.
     */
    private boolean shareEnabled = true;
    /**
     * Fixed at true; when false the captions menu item is removed.
     */
    private boolean captionsEnabled = true;

    /**
     * Inner class, so it reads and resets this activity's wallpaperPending directly.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before WallpaperManager.setStream and reset either on IOException or when the
     * receiver handles a change broadcast, so the success toast is tied to a direct set started
     * here.
     */
    private boolean wallpaperPending = false;

    // Content
    private boolean captionVisible = captionsEnabled;

    // Images
    private AdConfig imageCache = null;

    private Uri saveToPictures(int position, boolean setAsWallpaper) {
        Uri resultUri = null;
        File file = null;

        String path = getPhotoAssetPath(position);
        if (path != "") {
            Uri uri = Uri.parse(path);
            if (uri != null) {
                String fileName = uri.getLastPathSegment();
                // The extension keeps its leading dot, e.g. ".png", so buildUniqueFilePath can
                // append it straight after the base name.
                String extension = fileName.substring(fileName.lastIndexOf("."));

                if (setAsWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }

                File wallpaper = null;

                // From Froyo the platform gives the public Pictures directory; older releases
                // build the same folder by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    wallpaper = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "أناشيد طيورالجنة 2020");
                } else {
                    wallpaper = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "أناشيد طيورالجنة 2020");
                }

                if (!wallpaper.exists()) {
                    // The result of mkdirs is not checked; if the folder cannot be made, opening
                    // the output file throws an IOException and this method returns null.
                    wallpaper.mkdirs();
                }

                String savePath = wallpaper.getAbsolutePath();
                if (savePath != null) {
                    savePath = buildUniqueFilePath(savePath, fileName, extension);
                }

                // resultUri is set before the copy runs; a failed copy deletes what it wrote and
                // gives null.
                if (savePath != null) {
                    resultUri = Uri.parse(savePath);
                    if (resultUri != null) {
                        file = new File(resultUri.getPath());
                    }
                }

                if (file != null) {
                    try {
                        // openFd throws for an asset stored compressed in the package, which also
                        // ends in the catch below.
                        copyAssetToFile(getResources().getAssets().openFd(path), file);
                        // Asks the media scanner to index the new file so gallery apps and the
                        // media store can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes any partial copy so a failed save leaves no truncated image
                        // behind.
                        file.delete();
                        return null;
                    }
                }
            }
        }

        return resultUri;
    }

    private static Uri findOrInsertMediaUri(Context context, File file) {
        Uri resultUri = null;

        String photoPath = file.getAbsolutePath();

        String[] projection = {MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DATA + "=? ";
        String[] selectionArgs = new String[]{photoPath};
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        if (c != null && c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
            // The row id is appended to the images collection Uri, e.g. id 42 gives the collection
            // Uri followed by "/42".
            resultUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, photoPath);
            resultUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
        }
        // The cursor is closed on both branches, including when it was empty.
        if (c != null) {
            c.close();
        }

        return resultUri;
    }

    private static String buildUniqueFilePath(String filenamePath, String filenameBase, String extension) {
        String filename = filenameBase + extension;
        File file = new File(filenamePath, filename);
        int i = 0;
        while (file.exists()) {
            i++;
            filename = filenameBase + i + extension;
            file = new File(filenamePath, filename);
        }
        return "file://" + filenamePath + File.separator + filename;
    }

    /**
     * Holds 2, the code that onRequestPermissionsResult matches to resume the wallpaper action.
     */
    private int storageRequestCode;

    /**
     * Entry point for the wallpaper action from the options and context menus. With storage
     * permission already granted it applies the current page at once; otherwise it asks, through a
     * rationale dialog when the platform wants one, and the wallpaper step resumes in
     * onRequestPermissionsResult under code 2.
     */
    private void ensureStoragePermission() {
        storageRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showRationaleDialog uses this listener for both buttons, so the button
                        // is checked to make Cancel do nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Photogallery_1602532806_2307ca68f9_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
                        }
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // Permission has already been granted
            applyAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Ignores positions outside the adapter range, which happens for position + 1 on the last page
     * during scrolling.
     */
    private void refreshPage(int position, boolean visible, boolean invalidateOptions) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            final PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, invalidateOptions);
            }
        }
    }

    /**
     * Streams the asset into file in 8 KB chunks. Both streams are closed in finally, and any
     * IOException from copying or closing is printed and rethrown so saveToPictures can delete the
     * file.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {

            int bufferSize = 1024 * 8;
            byte[] buffer = new byte[bufferSize];
            int n = 0;
            inputStream = new BufferedInputStream(asset.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            // read returns -1 only at end of stream; each chunk writes just the n bytes actually
            // read.
            while ((n = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * One listener serves both buttons; the caller tells them apart by the which argument.
     */
    private void showRationaleDialog(String msg, DialogInterface.OnClickListener okListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .create()
                .show();
    }

    /**
     * Copies the asset into the app's private files directory under a name made of the current
     * millisecond count plus the original extension, e.g. <millis>.jpg, and wraps it in a
     * FileProvider Uri with read permission for the receiving app. Each share writes a new file.
     * Any exception during copy or Uri creation gives null, as do share being off or an empty
     * path.
     */
    private Intent buildShareIntent(int position) {
        if (shareEnabled) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String path = getPhotoAssetPath(position);
            if (path != "") {
                File file = null;
                String extension = "";
                String fileName = "";
                extension = path.substring(path.lastIndexOf("."));
                fileName = System.currentTimeMillis() + extension;
                file = new File(getFilesDir(), fileName);
                try (InputStream intentInputStream = getAssets().open(path);
                     FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int size = 0;
                    while ((size = intentInputStream.read(buffer, 0, buffer.length)) > 0) {
                        fileOutputStream.write(buffer, 0, size);
                    }
                    fileOutputStream.close();
                    intentInputStream.close();

                    // The authority is the package name plus ".provider"; FileProvider accepts it
                    // only if a provider with that authority serves the app's files directory.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                } catch (Exception exc) {
                    return null;
                }
                return shareIntent;
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a system chooser titled with share_using; gives null when sharing
     * is off or the intent could not be built, so callers check before startActivity.
     */
    private Intent createShareChooser(int position) {
        if (shareEnabled) {
            final Intent shareIntent = buildShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Returns the full asset path for position, or an empty string when the position is out of
     * range or its file entry is blank; callers treat the empty string as "no photo".
     */
    private String getPhotoAssetPath(int position) {
        String assetPath = "";
        String[] paths = getResources().getStringArray(R.array.Photogallery_1602532806_2307ca68f9_photo_files);
        if (position >= 0 && position < paths.length) {
            if (!"".equals(paths[position])) {
                assetPath = "Photogallery_1602532806_2307ca68f9/gallery_2/" + paths[position];
            }
        }
        return assetPath;
    }

    /**
     * Does nothing when wallpaper support is off. The direct branch marks wallpaperPending before
     * setStream so the receiver can confirm success, and on an IOException resets it and shows the
     * failure toast instead.
     */
    private void applyAsWallpaper(int position) {
        if (wallpaperEnabled) {
            // Below Gingerbread, unless WallpaperSupport asks for the fallback, the asset is
            // streamed straight into WallpaperManager. Otherwise the photo is saved and offered
            // through the system "Set as" chooser.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.forceChooser()) {
                String assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    try {
                        wallpaperPending = true;
                        try (InputStream resourceStream = getResources().getAssets().open(assetPath)) {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                            wallpaperManager.setStream(resourceStream);
                        }

                        getActivityTitleForAnalytics();
                    } catch (IOException exc) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                applyAsImage(position);
            }
        }
    }

    /**
     * Saves the photo to public Pictures, resolves a media-store content Uri for it and offers an
     * ACTION_ATTACH_DATA chooser with read and write grants. A failed save shows the failure
     * toast; a null media Uri ends the method silently.
     */
    private void applyAsImage(int position) {
        if (wallpaperEnabled) {
            String path = getPhotoAssetPath(position);
            if (path != "") {
                // wallpaperEnabled is always true inside this guard, so the copy is always saved
                // under the "wallpaper" base name.
                final Uri pictureUri = saveToPictures(position, wallpaperEnabled);
                if (pictureUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                final Uri photoUri = findOrInsertMediaUri(this, new File(pictureUri.getPath()));
                if (photoUri != null) {
                    final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(photoUri, "image/*");
                    // The MIME type is also passed as a "mimeType" extra, alongside the intent
                    // type, for receivers that read it from extras.
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chooser start as its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    // When no app handles ACTION_ATTACH_DATA, the settings screen is opened if
                    // WallpaperSupport allows it. Otherwise the asset is set as wallpaper
                    // directly.
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException exc) {
                        // No suitable activity was found to handle the intent
                        if (WallpaperSupport.hasFallback()) {
                            WallpaperSupport.openFallback(this);
                        } else {
                            try {
                                if (path != "") {
                                    try {
                                        wallpaperPending = true;
                                        // Same direct path as applyAsWallpaper's older-platform
                                        // branch: mark pending, stream the asset, and on failure
                                        // reset and toast.
                                        try (InputStream resourceStream = getResources().getAssets().open(path)) {
                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                            wallpaperManager.setStream(resourceStream);
                                        }

                                        getActivityTitleForAnalytics();
                                    } catch (IOException exc2) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1602532806_2307ca68f9_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts, e.g. UnpinnedNoImage
     * becomes PinnedNoImage; any other style is kept as returned by super.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        } else {
            return resId;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dispatches on the item's group id, because onCreateContextMenu adds every entry with item id
     * 0: group 1 runs the wallpaper flow, group 3 shares the current page, group 2 does nothing,
     * and other groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int currentItem = viewPager.getCurrentItem();
        // Falls back to super when the pager reports -1 as its current item.
        if (currentItem != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Set as wallpaper
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                }
                break;

                case 2: {
                    // Open with
                }
                break;

                case 3: {
                    // Share
                    if (shareEnabled) {
                        final Intent shareIntent = createShareChooser(currentItem);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 2 is the one ensureStoragePermission passes; other codes go to the base class.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, apply the photo as wallpaper
                    applyAsWallpaper(viewPager.getCurrentItem());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * captionVisible is restored before super so state restored by super already sees the saved
     * caption setting.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The "CaptionState" key must match the one read in onCreate and onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", captionVisible);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Photogallery_1602532806_2307ca68f9_activity_title);

        // A saved state without the key defaults to captions visible.
        captionVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

        // Set before the adapter is attached, because getItem hands this object to every fragment
        // it creates.
        imageCache = AdConfig.getInstance(this);

        // Register the receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; the receiver must be registered before any
        // wallpaper is set for the success toast to appear.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        // Set the page margin, this adds some spacing between pages
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics());

        viewPager.setPageMargin(pageMargin);

        viewPager.setAdapter(pagerAdapter);
        // This activity receives page callbacks, which keep caption visibility in sync as pages
        // scroll in.
        viewPager.setOnPageChangeListener(this);

        if (useIntentIndex) {
            final Bundle extras = getIntent().getExtras();
            // A missing extra or missing key gives -1, which leaves the pager on its first page.
            int index = (extras != null) ? extras.getInt("index_position", -1) : -1;
            if (index != -1) {
                viewPager.setCurrentItem(index, false);
            }
        }

        // Banner ad
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loaded again in onDelayedAdLoad into the same container.
        AdBanner.load(this, adContainer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister the wallpaper change listener, no longer needed
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        // Menu items for disabled features are removed after inflation so they never show.
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added in code, not in the menu resource, and always shown as an
            // action with a share icon.
            final MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.captions) {
            // Flips the shared flag first, so both refreshPage and the loop below push the new
            // value.
            captionVisible = !captionVisible;

            final int currentItem = viewPager.getCurrentItem();

            // Refresh the main viewer page's content
            refreshPage(currentItem, captionVisible, true);

            // Refresh each viewer not loaded in the main viewer
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                Fragment cached = null;
                // Positions never instantiated have no entry, and destroyed ones hold a cleared
                // reference; both yield null and are skipped.
                final WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                if (ref != null) {
                    cached = ref.get();
                }
                PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                if (i != currentItem && fragment != null) {
                    fragment.setCaptionVisible(captionVisible, false);
                }
            }

            return true;
        } else if (id == R.id.share) {
            final Intent shareIntent = createShareChooser(viewPager.getCurrentItem());
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
            return true;
        } else if (id == R.id.set_as_wallpaper) {
            // No wallpaperEnabled check here: the item is removed from the menu when the feature
            // is off, and applyAsWallpaper checks again.
            ensureStoragePermission();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Group 1 and group 3 are the ids onContextItemSelected dispatches on; each entry uses
            // item id 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Banner ad
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adContainer);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Force the caption visibility on the pages that are likely to be loaded
        refreshPage(position, captionVisible, false);
        refreshPage(position + 1, captionVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.d = null;

        // Force the "caption visibility" on the newly selected page
        refreshPage(position, captionVisible, false);
    }

    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate; shows the success toast once per
     * pending direct set and then clears the flag, so later change broadcasts stay silent.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only react if there's a pending update
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
