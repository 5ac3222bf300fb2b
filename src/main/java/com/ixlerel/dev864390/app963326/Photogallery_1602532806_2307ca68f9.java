/*
 * Shows a grid of photos bundled as assets and lets the user open one, share it, or set it as
 * wallpaper from a long-press context menu. onCreate sizes square thumbnails from the display and
 * hands them to PhotoAdapter. Its view holders report taps to onPhotoSelected and build context
 * menus in which the group id picks the action and the item id carries the adapter position. The
 * wallpaper action checks the storage write permission first, keeping the position in
 * pendingPosition until onRequestPermissionsResult. It then either streams the asset to
 * WallpaperManager or copies it to public Pictures storage, registers it with MediaStore and
 * offers a "set as" chooser. wallpaperChangePending links these calls to WallpaperReceiver, so the
 * success message appears only for changes this activity started.
 */
package com.ixlerel.dev864390.app963326;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Photogallery_1602532806_2307ca68f9 extends AndromoActivity implements OnPhotoClickListener {

	/**
	 * Static, so the activity and the static nested view holder read the same flag; it is computed
	 * once, when the class loads.
	 */
	private static boolean wallpaperEnabled = !DeviceFeatures.isWallpaperUnsupported();
	private static boolean shareEnabled = true;
	/**
	 * Shared by every instance; used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Set to true just before this activity writes a wallpaper stream, and cleared by the receiver
	 * or on IOException.
	 */
	private boolean wallpaperChangePending = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	PhotoAdapter adapter;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	/**
	 * -1 means no theme resolved yet; onCreate fills it once.
	 */
	int colorTheme = -1;
	/**
	 * Set to 2 before a request so the rationale dialog asks with the same code that
	 * onRequestPermissionsResult matches.
	 */
	int permissionRequestCode;
	private int selectedIndex = -1;
	/**
	 * Item id (adapter position) of the photo kept across an asynchronous permission request.
	 */
	private int pendingPosition;
	private int itemWidth = 0;
	private int spanCount = 0;
	/**
	 * 1 selects a grid with spacing decoration; 0 and any other value give a plain list.
	 */
	private int layoutMode = 1;

	@TargetApi(Build.VERSION_CODES.FROYO)
	final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Wallpaper changes made elsewhere also arrive here; without the flag check they would
			// trigger the toast too.
			if (wallpaperChangePending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperChangePending = false;
			}
		}
	}

	/**
	 * Copies the asset into a folder under the public Pictures directory and returns its file Uri,
	 * or null when the index has no asset path or the copy fails.
	 */
	private Uri saveImage(int index, boolean isWallpaper) {
		File fdest = null;
		// getPhotoPath returns "" for an empty array entry.
		String assetPath = getPhotoPath(index);

		if (assetPath != "") {
			Uri srcUri = Uri.parse(assetPath);
			if (srcUri != null) {
				String fileName = srcUri.getLastPathSegment();
				// The extension keeps its dot, e.g. "beach.png" gives ".png".
				String fileExt = fileName.substring(fileName.lastIndexOf("."));

				// new filename
				if (isWallpaper) {
					// set file name to custom naming scheme
					if (fileName != null && !("".equals(fileName))) {
						fileExt = fileName.substring(fileName.lastIndexOf("."));
						// Wallpaper copies are always named "wallpaper" plus the original
						// extension, e.g. "wallpaper.png"; uniqueFilePath then numbers them so
						// earlier copies are not overwritten.
						fileName = "wallpaper";
					} else {
						fileName = "wallpaper";
						fileExt = ".jpg";
					}
				} else {
					// save files: fall back to a default name
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						fileExt = ".jpg";
					}
				}

				// create a File object for the output file
				File outputDir = null;
				// The public Pictures API exists from API 8; older builds assemble the same
				// location by hand under the same fixed folder name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "أناشيد طيورالجنة 2020");
				} else {
					outputDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "أناشيد طيورالجنة 2020");
				}
				if (!outputDir.exists()) {
					// The mkdirs result is not checked, so a folder that cannot be created shows
					// up later as an IOException from the copy.
					outputDir.mkdirs();
				}
				String uniqueFilePath = outputDir.getAbsolutePath();
				if (uniqueFilePath != null) {
					uniqueFilePath = Photogallery_1602532806_2307ca68f9.uniqueFilePath(uniqueFilePath, fileName, fileExt);
				}
				Uri destUri = null;
				if (uniqueFilePath != null) {
					destUri = Uri.parse(uniqueFilePath);
					if (destUri != null) {
						fdest = new File(destUri.getPath());
					}
				}

				// copy image file into create File object
				if (fdest != null) {
					try {
						// openFd throws an IOException for assets stored compressed in the APK,
						// which takes the catch path below.
						AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
						Photogallery_1602532806_2307ca68f9.copyAssetToFile(afd, fdest);

						// force media scan
						Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri);
						// The scan broadcast makes the new file visible to gallery apps and to the
						// MediaStore lookup done afterwards.
						sendBroadcast(scanIntent);

					} catch (IOException e) {
						e.printStackTrace();
						// Removes the partial file so a later attempt can reuse the same name
						// instead of numbering around it.
						fdest.delete();
						return null;
					}
				}

				// return the uri to the file
				return destUri;
			}
		}

		return null;
	}

	/**
	 * Returns a content Uri for the file: the existing MediaStore row when one matches the DATA
	 * path, otherwise a newly inserted row if the file exists, otherwise null.
	 */
	private static Uri insertImageIntoMediaStore(Context context, File imageFile) {

		String filePath = imageFile.getAbsolutePath();

		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);

		// Only the first matching row is used.
		if (cursor != null && cursor.moveToFirst()) {
			int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int id = cursor.getInt(idIndex);
			cursor.close();
			// Example: id 42 gives the images external content Uri with "/42" appended.
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		}
		if (cursor != null) {
			cursor.close();
		}
		if (imageFile.exists()) {
			ContentValues imageValues = new ContentValues();
			imageValues.put(MediaStore.Images.Media.DATA, filePath);
			return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageValues);
		}

		return null;
	}

	/**
	 * Tries name, then name1, name2 and so on until no file exists. Example: with wallpaper.jpg
	 * and wallpaper1.jpg present it returns ".../wallpaper2.jpg". The file itself is not created
	 * here.
	 */
	private static String uniqueFilePath(String filePath, String fileName, String fileExt) {
		int iter = 0;
		String name = fileName + fileExt;
		File f = new File(filePath, name);
		while (f.exists()) {
			iter++;
			name = fileName + Integer.toString(iter) + fileExt;
			f = new File(filePath, name);
		}

		return "file://" + filePath + File.separator + name;
	}

	private static void copyAssetToFile(AssetFileDescriptor src, File dest) throws IOException {

		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			// Copies in 8 KB chunks.
			byte[] buffer = new byte[8192];
			inStream = new BufferedInputStream(src.createInputStream());
			outStream = new BufferedOutputStream(new FileOutputStream(dest));

			// read returns -1 at end of stream; only n bytes are written because the last chunk is
			// usually partial.
			for (int n; (n = inStream.read(buffer)) != -1; ) {
				outStream.write(buffer, 0, n);

			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {

			// Closing the buffered output stream flushes it, so a flush failure is rethrown to
			// saveImage, which then deletes the file.
			try {
				if (inStream != null)
					inStream.close();
				if (outStream != null)
					outStream.close();
			} catch (IOException e2) {
				e2.printStackTrace();
				throw e2;
			}
		}
	}

	/**
	 * Reloads the string array on every call; index must be within its length. An empty entry
	 * gives "".
	 */
	private String getPhotoPath(int index) {
		String[] files = getResources().getStringArray(R.array.Photogallery_1602532806_2307ca68f9_photo_files);
		if (!"".equals(files[index])) {
			return "Photogallery_1602532806_2307ca68f9/gallery_2/" + files[index];
		} else {
			return "";
		}
	}

	@SuppressWarnings("deprecation")
	private void setWallpaper(int index) {
		if (wallpaperEnabled == false) {
			return;
		}

		// Below API 9, unless WallpaperSupport.forceChooser says otherwise, the asset is streamed
		// straight to WallpaperManager; every other case goes through the chooser.
		if ((android.os.Build.VERSION.SDK_INT < 9) && !WallpaperSupport.forceChooser()) {

			String assetPath = getPhotoPath(index);
			if (assetPath != "") {
				try {
					// Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast that follows
					// finds it true.
					wallpaperChangePending = true;
					try (InputStream is = getResources().getAssets().open(assetPath)) {
						WallpaperManager wmgr = WallpaperManager.getInstance(this);
						wmgr.setStream(is);
					}

					// analytics title lookup
					getActivityTitleForAnalytics();
				}

				catch (IOException e) {
					wallpaperChangePending = false;
					Toast.makeText(Photogallery_1602532806_2307ca68f9.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}

		} else {

			setWallpaperWithChooser(index);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setWallpaperWithChooser(int index) {
		if (wallpaperEnabled == false) {
			return;
		}

		String assetPath = getPhotoPath(index);
		if (assetPath != "") {
			// wallpaperEnabled is always true here because of the check above, so the copy is
			// named "wallpaper".
			Uri uri = saveImage(index, wallpaperEnabled);
			if (uri == null) {
				Toast.makeText(Photogallery_1602532806_2307ca68f9.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				return;
			}
			// Swaps the file Uri for a MediaStore content Uri; when that comes back null the
			// method ends without any message.
			uri = Photogallery_1602532806_2307ca68f9.insertImageIntoMediaStore(Photogallery_1602532806_2307ca68f9.this, new File(uri.getPath()));

			if (uri != null) {

				// ATTACH_DATA is the "set as" action; the mimeType extra repeats the type for
				// handlers that read it from the extras.
				Intent intent = new Intent("android.intent.action.ATTACH_DATA");
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("mimeType", "image/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// analytics title lookup
				getActivityTitleForAnalytics();
				try {
					startActivity(chooser);
				} catch (ActivityNotFoundException e) {

					// Reached when no app handles the chooser: WallpaperSupport's fallback is used
					// if it has one, otherwise the asset is streamed to WallpaperManager directly.
					if (WallpaperSupport.hasFallback()) {
						WallpaperSupport.openFallback(Photogallery_1602532806_2307ca68f9.this);
					} else {
						try {
							if (assetPath != "") {
								try {
									wallpaperChangePending = true;
									try (InputStream is = getResources().getAssets().open(assetPath)) {
										WallpaperManager wmgr = WallpaperManager.getInstance(this);

										wmgr.setStream(is);
									}

									// analytics title lookup
									getActivityTitleForAnalytics();
								} catch (IOException e2) {
									wallpaperChangePending = false;
									Toast.makeText(Photogallery_1602532806_2307ca68f9.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								}
							}
						} catch (NullPointerException e2) {
						}
					}
				}
			}
		}
	}

	@Override
	public void onPhotoSelected(int index) {
		try {
			// The detail activity is found by name; on ClassNotFoundException the tap does
			// nothing. CLEAR_TOP lets an existing instance in the back stack receive the new
			// index_position.
			Class<?> selectedClass = Class.forName("com.ixlerel.dev864390.app963326.Photogallery_1602532806_2307ca68f9_Content");
			Intent intent = new Intent(Photogallery_1602532806_2307ca68f9.this, selectedClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", index);
			ActivityLauncher.launch(this, intent);
		} catch (ClassNotFoundException e) {
			// unlikely to happen
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Photogallery_1602532806_2307ca68f9_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Photogallery_1602532806_2307ca68f9.navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		int itemId = item.getItemId();

		// An item id of -1 is left to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// handle context menu selection
		switch (groupId) {
			case 1: // Set As Wallpaper
				if (wallpaperEnabled) {
					permissionRequestCode = 2;
					pendingPosition = itemId;
					// saveImage writes to external storage, so the wallpaper action needs
					// WRITE_EXTERNAL_STORAGE before any path runs.
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						// missing permission
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							// show an explanation to the user
							String message = getString(R.string.file_save_permission_request);
							final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										ActivityCompat.requestPermissions(Photogallery_1602532806_2307ca68f9.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
									}
								}
							};
							new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
						} else {
							// request a permission
							ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
						}
					} else {
						// permission ok
						setWallpaper(pendingPosition);
					}
				}
				return true;
			case 2: // no action
				return true;
			case 3: // Share
				if (shareEnabled) {
					Intent intent = null;
					if (shareEnabled) {
						Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						// The type is always image/jpeg, whatever the asset's extension.
						shareIntent.setType("image/jpeg");

						String assetPath = getPhotoPath(itemId);
						if (assetPath != "") {
							// The content Uri is the app's FileAssetProvider authority followed by
							// the asset path, e.g.
							// ".../FileAssetProvider/Photogallery_1602532806_2307ca68f9/gallery_2/beach.jpg".
							shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("content://com.ixlerel.dev864390.app963326.provider.FileAssetProvider/" + assetPath));

							intent = Intent.createChooser(shareIntent, getString(R.string.share_using));

						}

					}
					// intent stays null for an empty array entry, so nothing is launched.
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// register wallpaper changed receiver
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered first so the receiver exists before any wallpaper action can run.
		registerReceiver(this.wallpaperReceiver, filter);

		// read selected theme for activity
		if (this.colorTheme == -1) {
			this.colorTheme = ThemeResolver.resolveTheme(this);
		}

		// set activity label
		setToolbarTitle(R.string.Photogallery_1602532806_2307ca68f9_activity_title);

		// configure recycler view
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		if (this.recyclerView != null) {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Thumbnails target a third of the shorter display side. Example, 1920x1080: min(640,
			// 360) = 360.
			this.itemWidth = Math.min((display.getWidth() / 3), (display.getHeight() / 3));
			// Integer division: 1920 / 360 = 5 columns.
			this.spanCount = display.getWidth() / this.itemWidth;
			// Comparing with the exact quotient (5.33) finds a remainder and adds a column, giving
			// 6.
			if (this.spanCount < (double) display.getWidth() / (double) this.itemWidth) {
				this.spanCount += 1;
			}
			// The width is recomputed so the columns fill the display exactly: 1920 / 6 = 320. On
			// 1080x1920 the quotient is exact, giving 3 columns of 360.
			this.itemWidth = display.getWidth() / this.spanCount;
			// Fixed size holds because the item count comes from resources and never changes.
			this.recyclerView.setHasFixedSize(true);

			switch (this.layoutMode) {
				case 0: // list layout
					this.layoutManager = new LinearLayoutManager(this);
					break;
				case 1: // grid layout
					this.layoutManager = new GridLayoutManager(this, this.spanCount);
					break;
				default: // default to list layout
					this.layoutManager = new LinearLayoutManager(this);
					break;
			}
			this.recyclerView.setLayoutManager(this.layoutManager);

			// The activity is both the context and the click listener, so taps arrive at
			// onPhotoSelected.
			this.adapter = new PhotoAdapter(this, this.itemWidth, this);

			if (this.layoutMode == 1) {
				// Spacing of 4 is applied only in grid mode.
				this.recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4f));
			}

			this.recyclerView.setAdapter(this.adapter);
		}

		// show content ad
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		// delayed ad loading done, load ads into content layout
		super.onDelayedAdLoad();
		// show content ad
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// unregister broadcast receiver(s)
		unregisterReceiver(this.wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// An empty results array (request interrupted) counts as a denial and does
				// nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					setWallpaper(pendingPosition);
				} else {
					// permission denied
				}
				// The return keeps code 2 from also reaching the superclass.
				return;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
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
	protected void setContentView() {
		// set our layout
		setContentView(R.layout.photo_index_main);
	}

	/**
	 * Simple {@link RecyclerView.Adapter} that binds photos objects to {@link ImageView ImageViews} inside a {@link RecyclerView}.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		// image size for thumbnails
		private int thumbnailSize;
		/**
		 * Thumbnails come from this index array, while saving and sharing use the photo_files
		 * array through getPhotoPath; the same position indexes both arrays.
		 */
		int photoArrayId = R.array.Photogallery_1602532806_2307ca68f9_photo_index_files;
		String[] photoFiles;
		Resources resources;
		// image cache
		private AdConfig imageCache = null;
		// click listener for thumbnails
		private OnPhotoClickListener clickListener;
		// layout inflater for views
		private final LayoutInflater inflater;

		public PhotoAdapter(Context context, int thumbnailSize, OnPhotoClickListener listener) {
			inflater = LayoutInflater.from(context);

			// get an instance to image cache
			this.imageCache = AdConfig.getInstance(context);

			resources = context.getResources();
			photoFiles = resources.getStringArray(photoArrayId);

			this.thumbnailSize = thumbnailSize;
			this.clickListener = listener;
		}

		@Override
		public int getItemCount() {
			// The item count comes from the thumbnail array alone.
			return this.photoFiles.length;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// find holder reference to item
			final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
			// A failed cast would throw, so this check only catches a null holder.
			if (photoHolder == null) {
				return;
			}
			if (photoHolder.thumbnail == null) {
				return;
			}

			// load thumbnail image from gallery directory (use previously configured image cache)
			String imageName = "Photogallery_1602532806_2307ca68f9/gallery_2/" + photoFiles[position];
			ImageLoadCallback imageLoad = new ImageLoadCallback(photoHolder.thumbnail, imageName);
			// The tag records which image this view now expects. It is cleared when the cache
			// returns the drawable at once; otherwise the callback made for this view and name is
			// left with the cache.
			photoHolder.thumbnail.setTag(imageName);
			BitmapDrawable img = this.imageCache.getDrawable(imageName, imageLoad);
			if (img != null) {
				photoHolder.thumbnail.setImageDrawable(img);
				photoHolder.thumbnail.setTag(null);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			// inflate a new layout and create a new photo view holder
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			// Each holder gets the computed size so every thumbnail is square.
			return new PhotoViewHolder(view, this.thumbnailSize, this.clickListener);
		}

		/**
		 * Custom {@link RecyclerView.ViewHolder} which holds a reference to a thumbnail image view.
		 */
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

			// image view control - our thumbnail
			ImageView thumbnail = null;
			// click listener to listen for item clicks
			private OnPhotoClickListener clickListener;

			public PhotoViewHolder(View view, int thumbnailSize, OnPhotoClickListener listener) {
				super(view);

				// item click listener
				this.clickListener = listener;

				// handle single taps and create context menu
				view.setOnClickListener(this);
				// The context menu is attached only when at least one of its two actions is
				// enabled.
				if (wallpaperEnabled || shareEnabled) {
					view.setOnCreateContextMenuListener(this);
				}

				// find the image view control for thumbnail resize later
				this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
				if (this.thumbnail != null) {
					// resize thumbnail
					this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			@Override
			public void onClick(final View view) {
				if (this.clickListener != null) {
					// get position from parent view
					int position = getAdapterPosition();
					// call on created listener instance
					this.clickListener.onPhotoSelected(position);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// get position from parent view
				int position = getAdapterPosition();

				// set title
				menu.setHeaderTitle(R.string.photo_context_menu_title);

				if (wallpaperEnabled) {
					// Group 1 and group 3 are decoded by onContextItemSelected into wallpaper and
					// share.
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}
}
