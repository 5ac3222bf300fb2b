/*
 * Builds its page from an arguments Bundle (asset path, title, caption, caption flag) and takes
 * the photo from the AdConfig cache. A hit is shown at once, and a miss is filled later through
 * ImageLoadCallback, which checks the view's tag. setCaptionVisible writes the flag back into the
 * arguments and can refresh the host's options menu.
 */
package com.ixlerel.dev864390.app963326;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** One page of the photo viewer: the photo with its title and caption. */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTION_VISIBLE = "captionVisible";

    private AdConfig imageCache;
    /**
     * Null until onCreateView, so an earlier setCaptionVisible only records the flag.
     */
    private TextView captionView;

    /**
     * Use this instead of the constructor: setCaptionVisible writes into getArguments(), which is
     * null for a fragment given no arguments.
     */
    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionVisible, AdConfig imageCache) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTION_VISIBLE, captionVisible);
        fragment.setArguments(args);
        fragment.imageCache = imageCache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        captionView = (TextView) view.findViewById(R.id.photo_caption);
        captionView.setText(args.getString(ARG_CAPTION));
        // False, so building the view does not refresh the options menu.
        setCaptionVisible(args.getBoolean(ARG_CAPTION_VISIBLE), false);

        // The cache cannot go into the arguments: a page restored after recreation fetches it again.
        if (imageCache == null) {
            imageCache = AdConfig.getInstance(getContext());
        }
        String path = args.getString(ARG_PATH);
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        // The tag is set before the request so the callback finds the path it waits for when the
        // image arrives later.
        photo.setTag(path);
        BitmapDrawable image = imageCache.getDrawable(path, new ImageLoadCallback(photo, path));
        if (image != null) {
            photo.setImageDrawable(image);
            // Cleared on a direct hit so a late callback for the same path changes nothing.
            photo.setTag(null);
        }

        // A long press on the page opens the viewer's context menu (wallpaper, share).
        registerForContextMenu(view);
        return view;
    }

    public void setCaptionVisible(boolean visible, boolean invalidateOptions) {
        // Kept in the arguments, so a page restored after recreation shows the last choice.
        getArguments().putBoolean(ARG_CAPTION_VISIBLE, visible);
        if (captionView != null) {
            captionView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // getActivity is null while the fragment is detached; then only the flag is kept.
        if (invalidateOptions && getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }
}
