/*
 * Tests the photo grid and its full-screen viewer by reaching them as a user would: the launcher's
 * second item starts the grid, and a thumbnail click starts the viewer, each built from the intent
 * the previous screen started. Helpers build context and options menus by hand, unwrap the target
 * of chooser intents, and poll with waitFor() while idling the main looper, because thumbnails and
 * photos load off the main thread. The tests cover layout and the thumbnail cache, paging and
 * captions, sharing through FileAssetProvider and a copy in the files directory, saving and
 * setting wallpaper with its permission flow, up navigation, and ColumnGridLayoutManager's column
 * count.
 */
package com.ixlerel.dev864390.app963326;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.ixlerel.dev864390.app963326.Photogallery_1602532806_2307ca68f9.PhotoAdapter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {
    /**
     * Asset folder of this gallery; asset() reads the expected bytes from it, and shared asset
     * URIs end with this path plus the file name.
     */
    private static final String DIR = "Photogallery_1602532806_2307ca68f9/gallery_2/";
    /**
     * Prefix of the content URIs under which FileAssetProvider serves assets by their asset path.
     */
    private static final String ASSET_URI = "content://com.ixlerel.dev864390.app963326.provider.FileAssetProvider/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openViewer() so a test can later recreate the viewer.
     */
    private ActivityController<Photogallery_1602532806_2307ca68f9_Content> viewerController;

    /**
     * The photo screens put the saved wallpaper into MediaStore by its _data path, as storage worked
     * before Android 10. Robolectric's fake media provider follows scoped storage and refuses that
     * column, so these tests use Robolectric's plain recording content resolver instead.
     */
    @BeforeClass
    public static void recordMediaStoreInserts() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void restoreMediaStore() {
        // Clears the property so other test classes get the fake media provider again.
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    /** Starts the launcher, taps its Photo Gallery item and starts the screen that it asks for. */
    private Photogallery_1602532806_2307ca68f9 openGallery() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        list.measure(0, 0);
        // Rows exist only after layout, and the click below needs row 1.
        list.layout(0, 0, 480, 800);
        // Position 1 is the Photo Gallery item.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Building the gallery from the intent the launcher started gives it the same extras the
        // app would pass; setup() takes it through create, start and resume.
        return Robolectric.buildActivity(Photogallery_1602532806_2307ca68f9.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Opens the gallery, taps the thumbnail at the position and starts the viewer that it asks for. */
    private Photogallery_1602532806_2307ca68f9_Content openViewer(Photogallery_1602532806_2307ca68f9 gallery, int position) {
        // Needs the grid already laid out with a child at that position, which setup() in
        // openGallery provides.
        gallery.recyclerView.getChildAt(position).performClick();
        viewerController = Robolectric.buildActivity(Photogallery_1602532806_2307ca68f9_Content.class, shadowOf(gallery).getNextStartedActivity()).setup();
        return viewerController.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // results posted by background loads get delivered; the final assert fails if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The item of the group in the context menu that a long press on the view opens. */
    private static MenuItem contextItem(View view, int group) {
        // createContextMenu fills the builder through the view's context-menu code, as a long
        // press would. Items are found by group id: the tests use group 1 for set-as-wallpaper and
        // group 3 for share.
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        throw new AssertionError("no item of group " + group);
    }

    private static Menu optionsMenu(Activity activity) {
        // The activity inflates its options into a plain MenuBuilder, so items can be looked up by
        // id and passed to onOptionsItemSelected without an action bar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static Intent startedChooserTarget(Activity activity, String action) {
        // The screens wrap their intents in ACTION_CHOOSER, so the real request is read from
        // EXTRA_INTENT and its action is checked.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, target.getAction());
        return target;
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = app.getAssets().open(DIR + name)) {
            return in.readAllBytes();
        }
    }

    private View page(Photogallery_1602532806_2307ca68f9_Content viewer, int position) {
        // Reads the fragment the pager adapter recorded for a position; it exists only for pages
        // the pager has created, so this is called only for loaded pages.
        return viewer.pagerAdapter.fragmentRefs.get(position).get().getView();
    }

    private static int visibility(View page) {
        return page.findViewById(R.id.photo_caption).getVisibility();
    }

    @Test
    public void galleryShowsAThumbnailForEachIndexFileInASpacedGrid() throws Exception {
        Photogallery_1602532806_2307ca68f9 gallery = openGallery();
        RecyclerView recycler = gallery.recyclerView;
        // One child per photo in the gallery's index, three here.
        assertEquals(3, recycler.getChildCount());
        // The default 320x470 screen: a third of the shorter side is 106 px, 320 / 106 rounds up to 4 columns.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // Each cell has a 2 px left decoration, which spaces the grid.
        assertEquals(2, recycler.getLayoutManager().getLeftDecorationWidth(recycler.getChildAt(0)));
        ImageView thumbnail = (ImageView) recycler.getChildAt(2).findViewById(R.id.thumbnail);
        // 320 px screen width divided by 4 columns gives the 80 px thumbnail width.
        assertEquals(80, thumbnail.getLayoutParams().width);
        // The thumbnail decodes in the background, so the test polls until a drawable is set.
        waitFor(() -> thumbnail.getDrawable() != null);
        assertEquals(32, thumbnail.getDrawable().getIntrinsicWidth()); // thumb3.jpg, not the 120 px photo

        // The recycler view drops its adapter when it leaves the window.
        ((FrameLayout) gallery.findViewById(android.R.id.content)).removeAllViews();
        assertNull(recycler.getAdapter());
    }

    @Test
    public void thumbnailCacheShowsHitsAtOnceAndLateImagesOnlyInTheViewWaitingForThem() throws Exception {
        // Both view holders come from one adapter, so they share its thumbnail cache.
        PhotoAdapter adapter = new PhotoAdapter(app, 50, null);
        RecyclerView parent = new RecyclerView(app);
        parent.setLayoutManager(new GridLayoutManager(app, 2));
        PhotoAdapter.PhotoViewHolder recycled = (PhotoAdapter.PhotoViewHolder) adapter.onCreateViewHolder(parent, 0);
        PhotoAdapter.PhotoViewHolder other = (PhotoAdapter.PhotoViewHolder) adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(other, 1);
        // The tag marks a pending load: it is set while the image loads and cleared when the image
        // is delivered, which the waits below rely on.
        assertNull(other.thumbnail.getDrawable()); // a miss loads in the background
        waitFor(() -> other.thumbnail.getTag() == null);
        Drawable second = other.thumbnail.getDrawable();

        adapter.onBindViewHolder(recycled, 0);
        // recycled first asks for position 0, a miss, and is rebound to position 1 before that
        // image arrives.
        adapter.onBindViewHolder(recycled, 1); // reused for a cached photo before the first one arrives
        assertSame(second, recycled.thumbnail.getDrawable()); // a hit shows at once
        adapter.onBindViewHolder(other, 0);
        // Binding other to position 0 and waiting for it also means recycled's earlier load of
        // position 0 has finished; recycled keeps position 1's image, because a late image goes
        // only to a view whose tag still waits for it.
        waitFor(() -> other.thumbnail.getTag() == null); // loads run in order: the first one has arrived too
        assertSame(second, recycled.thumbnail.getDrawable());
    }

    @Test
    public void tappingAThumbnailOpensTheViewerThereAndItPagesThroughAllPhotos() throws Exception {
        Photogallery_1602532806_2307ca68f9_Content viewer = openViewer(openGallery(), 1);
        // The viewer opens on the tapped position, 1.
        assertEquals(1, viewer.viewPager.getCurrentItem());
        assertEquals(3, viewer.pagerAdapter.getCount());
        View page = page(viewer, 1);
        assertEquals("Green", ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        assertEquals("A green photo.", ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
        ImageView photo = (ImageView) page.findViewById(R.id.photo);
        waitFor(() -> photo.getDrawable() != null);
        // The viewer shows the 120 px full photo, not the 32 px thumbnail the grid uses.
        assertEquals(120, photo.getDrawable().getIntrinsicWidth());

        // Jumps without a smooth scroll, then idles so the pager creates page 2's fragment.
        viewer.viewPager.setCurrentItem(2, false);
        shadowOf(getMainLooper()).idle();
        assertEquals("Blue", ((TextView) page(viewer, 2).findViewById(R.id.photo_title)).getText().toString());
    }

    @Test
    public void captionsItemTogglesEveryLoadedPageAndTheChoiceSurvivesRecreation() {
        Photogallery_1602532806_2307ca68f9_Content viewer = openViewer(openGallery(), 1);
        Menu menu = optionsMenu(viewer);
        assertNotNull(menu.findItem(R.id.set_as_wallpaper));
        assertNotNull(menu.findItem(R.id.share));
        // One toggle hides the caption on all three loaded pages, not only the current one.
        viewer.onOptionsItemSelected(menu.findItem(R.id.captions));
        for (int i = 0; i < 3; i++)
            assertEquals(View.GONE, visibility(page(viewer, i)));

        // recreate() destroys and rebuilds the viewer, so captions stay hidden only if the choice
        // is saved and restored; toggling once more shows them again.
        viewer = viewerController.recreate().get();
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < 3; i++)
            assertEquals(View.GONE, visibility(page(viewer, i)));
        viewer.onOptionsItemSelected(optionsMenu(viewer).findItem(R.id.captions));
        assertEquals(View.VISIBLE, visibility(page(viewer, 1)));
    }

    @Test
    public void gridShareSendsTheAssetUriThatFileAssetProviderServes() throws Exception {
        Photogallery_1602532806_2307ca68f9 gallery = openGallery();
        // Group 3 in the grid's context menu is share.
        gallery.onContextItemSelected(contextItem(gallery.recyclerView.getChildAt(0), 3));
        Intent send = startedChooserTarget(gallery, Intent.ACTION_SEND);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI is the provider prefix plus the asset path, so the asset itself is shared
        // without a copy.
        assertEquals(ASSET_URI + DIR + "photo1.jpg", uri.toString());

        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(asset("photo1.jpg"), in.readAllBytes());
        }
        // The typed file descriptor reports the asset's full length.
        assertEquals(asset("photo1.jpg").length, app.getContentResolver().openTypedAssetFileDescriptor(uri, "image/*", null).getLength());
        // The provider answers queries with display name, size and MIME type taken from the asset.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo1.jpg", cursor.getString(cursor.getColumnIndex("_display_name")));
            assertEquals(asset("photo1.jpg").length, cursor.getLong(cursor.getColumnIndex("_size")));
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex("mime_type")));
        }
        Uri missing = Uri.parse(ASSET_URI + DIR + "missing.jpg");
        try {
            app.getContentResolver().openInputStream(missing);
            fail();
        } catch (FileNotFoundException e) {
            // A missing asset fails with FileNotFoundException whose message contains the URI.
            assertEquals("Unable to open file: " + missing, e.getMessage());
        }
    }

    @Test
    public void viewerShareCopiesThePhotoIntoFilesAndSharesItWithAReadGrant() throws Exception {
        Photogallery_1602532806_2307ca68f9_Content viewer = openViewer(openGallery(), 2);
        // Share is started twice, once from the options menu and once from the page's context
        // menu, so the loop checks two chooser intents.
        viewer.onOptionsItemSelected(optionsMenu(viewer).findItem(R.id.share));
        viewer.onContextItemSelected(contextItem(page(viewer, 2), 3));
        for (int i = 0; i < 2; i++) {
            Intent send = startedChooserTarget(viewer, Intent.ACTION_SEND);
            // The receiving app needs the read grant, because the copy lives in the app's private
            // files directory.
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.ixlerel.dev864390.app963326.provider", uri.getAuthority());
            // The copy is named by the URI's last segment, and its bytes must equal photo3.jpg,
            // the photo at position 2.
            File copy = new File(viewer.getFilesDir(), uri.getLastPathSegment());
            try (InputStream in = new FileInputStream(copy)) {
                assertArrayEquals(asset("photo3.jpg"), in.readAllBytes());
            }
        }

        // When the copy cannot be written, Share starts nothing.
        File files = viewer.getFilesDir();
        for (File copy : files.listFiles())
            assertTrue(copy.delete());
        // Replacing the files directory with a plain file makes writing the copy fail.
        assertTrue(files.delete() && files.createNewFile());
        viewer.onOptionsItemSelected(optionsMenu(viewer).findItem(R.id.share));
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void setAsWallpaperSavesWithoutOverwritingAddsToMediaStoreAndOpensTheChooser() {
        // With the permission granted, saving goes ahead without any prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Photogallery_1602532806_2307ca68f9 gallery = openGallery();
        // Saves once from the grid and once more from a viewer, so two wallpaper files are
        // written.
        gallery.onContextItemSelected(contextItem(gallery.recyclerView.getChildAt(0), 1));
        Photogallery_1602532806_2307ca68f9_Content viewer = openViewer(openGallery(), 1);
        viewer.onOptionsItemSelected(optionsMenu(viewer).findItem(R.id.set_as_wallpaper));

        File[] folders = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, folders.length);
        for (String name : new String[] { "wallpaper.jpg", "wallpaper1.jpg" })
            assertTrue(name, new File(folders[0], name).isFile());
        assertEquals(new File(folders[0], "wallpaper1.jpg").getAbsolutePath(),
                shadowOf(app.getContentResolver()).getInsertStatements().get(1).getContentValues().getAsString(MediaStore.Images.Media.DATA));
        for (Activity screen : new Activity[] { gallery, viewer }) {
            Intent setAs = startedChooserTarget(screen, Intent.ACTION_ATTACH_DATA);
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority(), setAs.getData().getAuthority());
            assertEquals("image/*", setAs.getStringExtra("mimeType"));
        }
    }

    @Test
    public void setAsWallpaperAsksForTheMissingPermissionFirst() {
        // The gallery explains first when the system says so; only OK goes on to the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Photogallery_1602532806_2307ca68f9 gallery = openGallery();
        gallery.onContextItemSelected(contextItem(gallery.recyclerView.getChildAt(0), 1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);

        // The viewer asks at once when no explanation is due, and goes on once the permission is granted.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        Photogallery_1602532806_2307ca68f9_Content viewer = openViewer(openGallery(), 1);
        viewer.onContextItemSelected(contextItem(page(viewer, 1), 1));
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, shadowOf(viewer).getLastRequestedPermission().requestedPermissions);
        shadowOf(viewer).clearNextStartedActivities(); // the system's permission prompt
        viewer.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(shadowOf(viewer).getNextStartedActivity());
        // A result with the same request code and a granted permission resumes the save and starts
        // the chooser.
        viewer.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        startedChooserTarget(viewer, Intent.ACTION_ATTACH_DATA);
    }

    @Test
    public void withNoAppForSetAsTheWallpaperIsSetDirectlyOrTheWallpaperSettingsOpen() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Photogallery_1602532806_2307ca68f9_Content viewer = openViewer(openGallery(), 0);
        // checkActivities(true) makes starting an activity that nothing resolves fail, so with no
        // app for set-as the viewer sets the wallpaper through WallpaperManager.
        shadowOf(app).checkActivities(true);
        viewer.onOptionsItemSelected(optionsMenu(viewer).findItem(R.id.set_as_wallpaper));
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(getMainLooper()).idle();
        // Two wallpaper-changed broadcasts yield only one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());

        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "wallpaper.settings";
        settings.activityInfo.name = "Settings";
        // Once a settings activity resolves ACTION_SET_WALLPAPER, the grid starts it instead of
        // setting the wallpaper directly.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), settings);
        Photogallery_1602532806_2307ca68f9 gallery = openGallery();
        gallery.onContextItemSelected(contextItem(gallery.recyclerView.getChildAt(0), 1));
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(gallery).getNextStartedActivity().getAction());
    }

    @Test
    public void upReturnsToTheLauncherFromBothScreens() {
        Photogallery_1602532806_2307ca68f9 gallery = openGallery();
        // Both the grid and the viewer show the up arrow; up starts the launcher and finishes the
        // screen.
        for (AndromoActivity screen : new AndromoActivity[] { gallery, openViewer(gallery, 0) }) {
            assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * Columns of a grid 2000 px wide that asks for 3, as worked out in ColumnGridLayoutManager's
     * comments, once laid out and again after it leaves the window and comes back.
     */
    private static int columns() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        FrameLayout frame = new FrameLayout(activity);
        // The recycler sits in a 2000 px wide frame, so the column count is worked out from that
        // width.
        frame.addView(recycler, new FrameLayout.LayoutParams(2000, 100));
        activity.setContentView(frame);
        // Idling runs the layout pass, after which the span count has been fitted.
        shadowOf(getMainLooper()).idle();
        int columns = ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount();
        frame.removeView(recycler);
        // Removing and re-adding the recycler must keep the same span count.
        frame.addView(recycler, new FrameLayout.LayoutParams(2000, 100));
        shadowOf(getMainLooper()).idle();
        assertEquals(columns, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        return columns;
    }

    @Test
    public void columnGridFitsItsColumnsToALargeScreenOnlyAfterLayout() {
        // With the default qualifiers the grid keeps the 3 columns it asks for.
        assertEquals(3, columns());
        // The new qualifiers apply to activities set up after this call, so the second columns()
        // run gets 5 columns.
        RuntimeEnvironment.setQualifiers("w1200dp-h800dp-large-mdpi");
        assertEquals(5, columns());
    }
}
