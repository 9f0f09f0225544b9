/*
 * Pages through a folder's images and shows one per page, starting at the chosen one. onCreate
 * takes the file list once from FileListCache, resolves the storage from the intent's location
 * extras, and sets up a ViewPager whose adapter creates an ImageView for each page. Each page also
 * starts a loader whose id is the page position, so the views in `pages`, the loaders and the
 * `files` list share that index. Loader results are routed back to the page view by that id, and
 * the Properties menu and the title also follow the pager's current position.
 */
package com.sollavex.filemanager.viewer;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.dialog.ExifInfoDialogFragment;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.ViewerRegistry;

import java.util.List;

/**
 * Shows the images of a folder one page at a time, starting at the chosen one. The list comes from
 * FileListCache under EXTRA_CACHE_KEY; "location" and "location_key" name the storage it is read
 * from. Each page is loaded by a ViewerImageLoader.
 */
public class ImageViewerActivity extends AppCompatActivity {
    public static final String EXTRA_CACHE_KEY = "cache_key";

    private List<FileObject> files;
    private FileStorage storage;
    private ViewPager pager;
    /**
     * Page views by position, kept only while the pager holds the page; loader callbacks look
     * views up here.
     */
    private final SparseArray<ImageView> pages = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        StorageLocation location = (StorageLocation) getIntent().getSerializableExtra("location");
        int locationKey = getIntent().getIntExtra("location_key", 0);
        String cacheKey = getIntent().getStringExtra(EXTRA_CACHE_KEY);
        // The cached list is handed out once; a recreated activity finds nothing and closes.
        FileListCache.CachedFileList cached = cacheKey == null ? null
                : FileListCache.getInstance().removeFiles(cacheKey);
        // An activity without a location, or with no cached list or an empty one, closes at once.
        // This is also what happens after recreation, since the list has already been removed from
        // the cache.
        if (location == null || cached == null || cached.files == null || cached.files.isEmpty()) {
            finish();
            return;
        }
        files = cached.files;
        storage = ViewerRegistry.getByType(location, locationKey);

        pager = findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
        // Clamps the cached start into the list's range: with 5 files a start of 7 becomes 4, and
        // a start of -2 becomes 0.
        int start = Math.max(0, Math.min(cached.startIndex, files.size() - 1));
        pager.setCurrentItem(start, false);
        // The title is set directly because selecting the page that is already current, such as
        // page 0, may fire no onPageSelected.
        showTitle(start);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_viewer, menu);
        return true;
    }

    /** Properties: the media info (EXIF, size, date) of the image shown. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_properties) {
            FileObject file = files.get(pager.getCurrentItem());
            ExifInfoDialogFragment.newInstance(storage, file, file).show(getSupportFragmentManager(), "exif_info");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showTitle(int position) {
        setTitle(files.get(position).getName());
    }

    /**
     * A page that was destroyed before its loader finished has no view here, so the result is
     * dropped. A result with neither a drawable nor a bitmap shows the placeholder photo icon.
     */
    private void showResult(int position, BitmapResult result) {
        ImageView view = pages.get(position);
        if (view == null || result == null) {
            return;
        }
        if (result.drawable != null) {
            view.setImageDrawable(result.drawable);
        } else if (result.bitmap != null) {
            view.setImageBitmap(result.bitmap);
        } else {
            view.setImageResource(R.drawable.ic_photo);
        }
    }

    private final LoaderManager.LoaderCallbacks<BitmapResult> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<BitmapResult>() {
        @NonNull
        @Override
        public Loader<BitmapResult> onCreateLoader(int id, Bundle args) {
            // The loader id is the page position, which is how it maps back to `files` and to
            // `pages`.
            FileObject item = files.get(id);
            // Local files are read by path; anything else through its location Uri and the storage.
            boolean localPath = FileUtils.isLocalFileInfo(item);
            // Local files are passed by absolute path, and the flag tells the loader which form
            // `source` has.
            String source = localPath ? item.getAbsolutePath() : item.getLocationUri();
            return new ViewerImageLoader(ImageViewerActivity.this, storage, item, source, localPath, false);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<BitmapResult> loader, BitmapResult data) {
            showResult(loader.getId(), data);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<BitmapResult> loader) {
            // The page's view, if it still exists, stops showing the old image once its loader is
            // reset.
            ImageView view = pages.get(loader.getId());
            if (view != null) {
                view.setImageDrawable(null);
            }
        }
    };

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView view = new ImageView(container.getContext());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            pages.put(position, view);
            // initLoader reuses an existing loader with this id, and that loader delivers any
            // result it already has. A page that is rebuilt therefore gets its image without a
            // second load.
            LoaderManager.getInstance(ImageViewerActivity.this).initLoader(position, null, loaderCallbacks);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
            pages.remove(position);
            // Dropping the loader along with the page keeps a finished load from reaching a view
            // that is gone, and lets a later initLoader for this position start fresh.
            LoaderManager.getInstance(ImageViewerActivity.this).destroyLoader(position);
        }
    }
}
