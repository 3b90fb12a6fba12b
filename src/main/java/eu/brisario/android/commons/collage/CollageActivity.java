/*
 * Abstract activity that arranges the photo URIs from its launching intent into a collage whose
 * template tiles become photo galleries, text labels and a map. initViews, which onCreate does not
 * call, sets the content and waits for the first layout so the container has a size; it then
 * builds a template's views and fills the template strip. buildCollage bumps a generation counter
 * before each build, so background threads and posted callbacks can drop work that belongs to a
 * collage that has since been replaced. Saving draws each tile's current content onto one bitmap,
 * waits for a map snapshot when there is a map tile, and writes a JPEG that sharing then hands to
 * a send intent. Subclasses supply the templates, caption, popup menu and lock state.
 */
package eu.brisario.android.commons.collage;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import eu.brisario.commons.geo.GeoPoint;
import eu.brisario.android.commons.R;
import eu.brisario.android.commons.gallery.GalleryListener;
import eu.brisario.android.commons.gallery.GalleryView;
import eu.brisario.android.commons.image.UriImageSource;
import eu.brisario.android.commons.metadata.ImageMetadata;
import eu.brisario.android.commons.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CollageActivity extends Activity implements GalleryListener {
    /**
     * Threshold at or above which a template other than the first one is shown as locked
     */
    private static final double PROBABILITY_RANDOM = 0.5;
    /**
     * View id given to the map's FrameLayout, and the key that applyTemplate, onPause, onResume
     * and buildCollageView pass to findFragmentById to find the MapFragment again.
     */
    private static final int MAP_FRAGMENT_ID = 11534335;
    /**
     * Passed to setContentView in initViews; the layout must contain the collage, shuffle,
     * collagePopup and collageTemplateView views used below.
     */
    private final int layoutResId;
    /**
     * When true, the first collage and each newly applied template set start with a random layout
     * instead of the first one.
     */
    private final boolean randomTemplate;
    /**
     * Set by loadPhotoUris in initViews; its size decides which templates getTemplatesForCount
     * offers.
     */
    private ArrayList<Uri> photoUris;
    /**
     * Null until a MapAreaInitializer callback stores the ready map.
     */
    private GoogleMap map = null;
    /**
     * Replaced by each buildCollage; read for background colour, ratio and tile kinds.
     */
    private CollageRow collage = null;
    /**
     * Current content for each tile: a MapFragment for kind 0, a GalleryView for kind 1 and a
     * TextView for kind 2. It is cleared at the start of each buildCollageView and read by
     * saveCollage and onIndexChanged.
     */
    private final Map<CollageTile, Object> mediaViews = new HashMap<>();
    /**
     * Markers currently on the map, so onIndexChanged can remove them before adding new ones.
     */
    private List<Marker> markers = new ArrayList<>();
    private Polyline routeLine = null;
    /**
     * Shared by saveCollage and the snapshot callback. Whichever reaches getAndSet first finds
     * false, sets it and does nothing more; the second finds true, saves and resets it to false
     * for the next save.
     */
    private final AtomicBoolean snapshotPending = new AtomicBoolean(false);
    /**
     * Tracks whether the map fragment is attached, so detach and attach are each done only once
     * per state change.
     */
    private boolean mapAttached = false;
    /**
     * Becomes true after the first buildCollage and is checked by onResume.
     */
    private boolean collageShown = false;
    /**
     * Pixel size of the collage computed in buildCollage and reused for the tile layout, the saved
     * bitmap and the caption.
     */
    private int collageWidth;
    private int collageHeight;
    /**
     * Incremented on each buildCollage. It is volatile so the reader threads see the new value;
     * each background task keeps the value it started with and stops when the two differ.
     */
    private volatile int generation = 0;
    /**
     * Shared source for random template choice, template locking and the shuffle button.
     */
    private static final Random random = new Random();

    public CollageActivity(final boolean randomTemplate, final int layoutResId) {
        // Subclasses fix the template mode and content layout here, since onCreate and initViews
        // read both fields.
        super();
        this.randomTemplate = randomTemplate;
        this.layoutResId = layoutResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before any content is set, which here happens later in
        // initViews.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // The same transparent colour is used for the main, stacked and split action bars, so the
        // collage shows through all three.
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
        actionBar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The flag defaults to true and is written false right after the dialog is shown, so the
        // dialog appears only on the first run. setCancelable(false) stops back or an outside tap
        // from closing it.
        if (prefs.getBoolean("showGeoPhotoCollageDialog", true)) {
            DialogFragment dialogFragment = GeoCollageDialog.newInstance();
            dialogFragment.setCancelable(false);
            dialogFragment.show(getFragmentManager(), "Geo Photo Collage Dialog");
            prefs.edit().putBoolean("showGeoPhotoCollageDialog", false).apply();
        }
    }

    protected void initViews() {
        setContentView(layoutResId);
        // Alpha 150 of 255 makes both buttons' backgrounds partly see-through over the collage.
        findViewById(R.id.shuffle).getBackground().setAlpha(150);
        findViewById(R.id.collagePopup).getBackground().setAlpha(150);
        findViewById(R.id.collagePopup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPopupMenu(v).show();
            }
        });
        photoUris = loadPhotoUris();
        final ViewGroup collage = (ViewGroup) findViewById(R.id.collage);
        // The container has no width or height until it is laid out, and buildCollage reads both.
        // So the first build waits for the first global layout, and the listener removes itself at
        // the end so it runs only once; later builds go through applyTemplate.
        collage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Template set 1 is used until a "templateSet" preference is stored.
                final int templateSet = getPreferences(MODE_PRIVATE).getInt("templateSet", 1);
                final List<CollageLayout> layouts = getTemplatesForCount(templateSet);
                if (randomTemplate) {
                    // layouts must not be empty here: nextInt(0) and get(0) both throw on an empty
                    // list.
                    buildCollage(layouts.get(random.nextInt(layouts.size())));
                } else {
                    buildCollage(layouts.get(0));
                }
                // Recreates the options menu now that a collage exists.
                invalidateOptionsMenu();
                showTemplates(layouts);
                collage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    protected ArrayList<Uri> loadPhotoUris() {
        // Expects a Serializable ArrayList of Uri under "uris"; the cast is unchecked, so another
        // type fails only where an element is used.
        return (ArrayList<Uri>) getIntent().getExtras().getSerializable("uris");
    }

    protected GoogleMap getMap() {
        // Null until the map fragment has reported ready through MapAreaInitializer.
        return map;
    }

    /**
     * Returns true as soon as any tile has kind 0, and false when no collage has been built
     * yet.
     */
    protected boolean hasOnlyMapItems() {
        if (collage == null) {
            return false;
        }
        for (final CollageTile tile : collage.getPhotoIndices().keySet()) {
            if (tile.getType().kind() == 0) {
                return true;
            }
        }
        return false;
    }

    protected List<CollageLayout> getTemplatesForCount(final int templateSet) {
        // Example: with three photos, a layout with four photo tiles is dropped, while layouts
        // with three or fewer are kept.
        final List<CollageLayout> result = new ArrayList<>();
        for (final CollageLayout layout : getTemplates(templateSet)) {
            // Only layouts with no more photo tiles (kind 1) than there are photos are kept.
            // Otherwise buildCollageView would run out of distinct photos.
            if (layout.countType(1) <= photoUris.size()) {
                result.add(layout);
            }
        }
        return result;
    }

    /**
     * Splits the layouts into available and locked ones, points the shuffle button at the
     * available ones, and rebuilds the thumbnail strip. Locking is rolled again on every call, so
     * a layout locked now can be available after the next call.
     */
    protected void showTemplates(final List<CollageLayout> layouts) {
        final List<CollageLayout> available = new ArrayList<>();
        final Set<CollageLayout> locked = new HashSet<>();
        int count = 0;
        for (final CollageLayout layout : layouts) {
            count++;
            // The first template is never locked, and none are locked when isUnlocked() is
            // true. So available always holds at least the first layout, and the shuffle button
            // always has something to pick.
            final boolean poorPerforming = !isUnlocked() && count > 1 && random.nextFloat() >= PROBABILITY_RANDOM;
            if (poorPerforming) {
                locked.add(layout);
            } else {
                available.add(layout);
            }
        }
        findViewById(R.id.shuffle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // available is captured from this call, so the shuffle button keeps using this
                // roll until showTemplates runs again.
                applyTemplate(available.get(random.nextInt(available.size())));
            }
        });
        final ViewGroup templateView = (ViewGroup) findViewById(R.id.collageTemplateView);
        templateView.removeAllViews();
        // 48 dp becomes pixels through the display metrics; at a density of 2.0 that is 96 px,
        // which is both the thumbnail size and the render size.
        final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.width = size;
        layoutParams.height = size;
        // These margins are raw pixels, not dp.
        layoutParams.setMargins(5, 0, 5, 0);
        // Each thumbnail is drawn by CollageRenderer at the same square size, so templates with
        // different ratios share one slot size.
        for (final CollageLayout layout : layouts) {
            final ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(CollageRenderer.render(layout, size, size));
            imageView.setBackgroundColor(Color.argb(0, 255, 255, 255));
            templateView.addView(imageView, layoutParams);
            if (locked.contains(layout)) {
                // LightingColorFilter multiplies each colour channel by 120/255 and adds nothing,
                // which dims the locked thumbnails.
                imageView.setColorFilter(new LightingColorFilter(Color.rgb(120, 120, 120), 0));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLockedTemplateClick();
                    }
                });
            } else {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlocked thumbnails rebuild the collage with their own layout.
                        applyTemplate(layout);
                    }
                });
            }
        }
    }

    /**
     * Shows the given template set and applies its first layout, or a random one when the
     * templates are random.
     */
    protected void applyTemplate(final List<CollageLayout> layouts) {
        showTemplates(layouts);
        // showTemplates runs first, so the new set's thumbnails and lock state are in place before
        // the collage is rebuilt.
        applyTemplate(randomTemplate ? layouts.get(random.nextInt(layouts.size())) : layouts.get(0));
    }

    private void applyTemplate(final CollageLayout layout) {
        // Setting mapAttached to false here makes buildCollageView take its attach branch when it
        // finds the fragment again by MAP_FRAGMENT_ID.
        if (mapAttached) {
            final FragmentManager fragmentManager = getFragmentManager();
            final MapFragment fragment = (MapFragment) fragmentManager.findFragmentById(MAP_FRAGMENT_ID);
            if (fragment != null) {
                fragmentManager.beginTransaction().detach(fragment).commit();
                mapAttached = false;
            }
        }
        if (map != null) {
            // Clears the previous collage's markers and route line from the map before the new
            // collage's initializer adds its own.
            map.clear();
        }
        ((ViewGroup) findViewById(R.id.collage)).removeAllViews();
        buildCollage(layout);
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        // The map fragment is detached while the activity is paused. onResume reattaches it only
        // if a collage with a map tile has already been built.
        if (mapAttached) {
            final FragmentManager fragmentManager = getFragmentManager();
            final MapFragment fragment = (MapFragment) fragmentManager.findFragmentById(MAP_FRAGMENT_ID);
            if (fragment != null) {
                fragmentManager.beginTransaction().detach(fragment).commit();
                mapAttached = false;
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reattaches only when a collage exists and has a map tile; a collage with no map tile
        // leaves the fragment detached.
        if (collageShown && hasOnlyMapItems()) {
            if (!mapAttached) {
                final FragmentManager fragmentManager = getFragmentManager();
                final MapFragment fragment = (MapFragment) fragmentManager.findFragmentById(MAP_FRAGMENT_ID);
                if (fragment != null) {
                    fragmentManager.beginTransaction().attach(fragment).commit();
                    mapAttached = true;
                }
            }
        }
        super.onResume();
    }

    /**
     * Builds one collage for a layout, sizes it to the container and inserts its view. It must run
     * after the container has been laid out, because it reads the container's width and height.
     */
    private void buildCollage(final CollageLayout layout) {
        // The increment comes first, so every task already running for the previous collage sees a
        // changed generation and drops its results.
        generation++;
        final Uri[] photoUris = this.photoUris.toArray(new Uri[0]);
        collage = new CollageRow(layout.getRatio(), Color.WHITE, photoUris);
        final ViewGroup container = (ViewGroup) findViewById(R.id.collage);
        collageWidth = container.getWidth();
        // Fits the ratio into the container: with a container of 1080x1500 and ratio 1.5 the
        // height is 720, giving 1080x720. With ratio 0.5 the height would be 2160 > 1500, so it
        // becomes 1500 and the width 750.
        collageHeight = (int) Math.round(collageWidth / collage.getRatio());
        if (collageHeight > container.getHeight()) {
            collageHeight = container.getHeight();
            collageWidth = (int) Math.round(collageHeight * collage.getRatio());
        }

        // Only photo tiles (kind 1) are numbered, 0, 1, 2 in layout order; map and text tiles are
        // stored with -1.
        int index = 0;
        for (CollageTile element : layout.getTiles()) {
            if (element.getType().kind() == 1) {
                collage.putPhotoIndex(element, index);
                index++;
            } else {
                collage.putPhotoIndex(element, -1);
            }
        }
        final View childView = buildCollageView(collage, collageWidth, collageHeight);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(collageWidth, collageHeight);
        // Centred, so any space the ratio leaves over is split evenly on both sides.
        params.gravity = Gravity.CENTER;
        container.addView(childView, params);
        collageShown = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_collage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        final int id = item.getItemId();
        // Home finishes the activity; save writes the file with no follow-up; share writes it and
        // then offers it through a chooser.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_save) {
            saveCollage(null);
        } else if (id == R.id.menu_share) {
            saveCollage(new FileConsumer() {
                @Override
                public void accept(File file) {
                    final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("image/*");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.title_share)));
                }
            });
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Creates one child view per tile inside a RelativeLayout that is positioned by margins. Map
     * tiles are handled in a second loop so that mapUris already holds every photo tile's starting
     * URI when MapAreaInitializer starts, whatever order the tiles are stored in.
     */
    private View buildCollageView(final CollageRow row, final int imageWidth, final int imageHeight) {
        mediaViews.clear();
        final RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setBackgroundColor(row.getBackgroundColor());

        final int uriCount = row.getUris().length;
        final List<Integer> indices = new ArrayList<>(uriCount);
        for (int i = 0; i < uriCount; i++) {
            indices.add(i);
        }
        // Shuffled indices give each photo tile a different starting photo. Example: with three
        // URIs shuffled to [2, 0, 1], the first photo tile starts at URI 2 and the second at URI
        // 0. getTemplatesForCount keeps the number of photo tiles at or below the URI count, so
        // indices.get stays in range.
        Collections.shuffle(indices);

        int indexUris = 0;
        final List<Uri> mapUris = new ArrayList<>();
        for (final Map.Entry<CollageTile, Integer> entry : row.getPhotoIndices().entrySet()) {
            final CollageTile tile = entry.getKey();
            // Tile kind decides the view. 0 is the map, which is placed in the second loop
            // and read as a LocationList. 1 is a photo GalleryView. 2 is a TextElement label.
            switch (tile.getType().kind()) {
                case 0:
                    break;
                case 1:
                    final GalleryView galleryView = new GalleryView(this, 2);
                    // The activity listens to each gallery so page changes reach onIndexChanged.
                    galleryView.addListener(this);
                    final RelativeLayout.LayoutParams imageParams = createItemParams(imageWidth, imageHeight, tile);
                    relativeLayout.addView(galleryView, imageParams);
                    final int currentIndex = indices.get(indexUris);
                    // Every gallery gets the full URI array, so each tile can page through all
                    // photos, starting at its shuffled index.
                    galleryView.setMediaSupplierAt(new UriImageSource(row.getUris()), currentIndex);
                    mediaViews.put(tile, galleryView);
                    // mapUris collects only the starting photo of each tile; MapAreaInitializer
                    // places the first markers from this list.
                    mapUris.add(row.getUris()[currentIndex]);
                    indexUris++;
                    break;
                case 2:
                    // Layouts must use TextElement for every kind-2 type, or this cast throws.
                    final TextElement textElement = (TextElement) tile.getType();
                    final TextView textView = new TextView(this);
                    textView.setTextColor(textElement.getTextColor());
                    textView.setBackgroundColor(textElement.getBackgroundColor());
                    textView.setGravity(textElement.getGravity());
                    textView.setTypeface(textElement.getTypeface());
                    textView.setText(textElement.getText());
                    textView.setTextSize(textElement.getTextSize());
                    relativeLayout.addView(textView, createItemParams(imageWidth, imageHeight, tile));
                    mediaViews.put(tile, textView);
                    break;
            }
        }
        for (final Map.Entry<CollageTile, Integer> entry : row.getPhotoIndices().entrySet()) {
            final CollageTile tile = entry.getKey();
            if (tile.getType().kind() == 0) {
                final FrameLayout frameLayout = new FrameLayout(this);
                // The fixed id lets findFragmentById find this fragment again after the views are
                // rebuilt.
                frameLayout.setId(MAP_FRAGMENT_ID);
                final RelativeLayout.LayoutParams mapParams = createItemParams(imageWidth, imageHeight, tile);
                relativeLayout.addView(frameLayout, mapParams);
                final FragmentManager fragmentManager = getFragmentManager();
                MapFragment mapFragment = (MapFragment) fragmentManager.findFragmentById(frameLayout.getId());
                if (mapFragment == null) {
                    mapFragment = new MapFragment();
                    fragmentManager.beginTransaction().add(frameLayout.getId(), mapFragment).commit();
                } else if (!mapAttached) {
                    // Reattach the fragment detached when the template was changed
                    fragmentManager.beginTransaction().attach(mapFragment).commit();
                }
                mapAttached = true;
                mediaViews.put(tile, mapFragment);
                // new Handler() binds to the thread running this build, so the initializer's map
                // calls are posted back to that thread; the width and height passed are the tile's
                // pixel size, used for the camera fit.
                new MapAreaInitializer(new Handler(), generation, mapFragment, mapUris, mapParams.width, mapParams.height, (LocationList) tile.getType()).start();
            }
        }
        return relativeLayout;
    }

    /**
     * Tile positions and sizes are fractions of the collage. Example: collage width 1000 with tile
     * left 0.25 and width 0.5 gives leftMargin 250 and width 500.
     */
    private RelativeLayout.LayoutParams createItemParams(final int width, final int height, final CollageTile tile) {
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scale(width, tile.getWidth()), scale(height, tile.getHeight()));
        params.leftMargin = scale(width, tile.getLeft());
        params.topMargin = scale(height, tile.getTop());
        return params;
    }

    private static int scale(final int max, final double quota) {
        // Math.round rounds halves upward, so 0.5 px becomes 1 and 1.5 px becomes 2.
        return (int) Math.round(max * quota);
    }

    /**
     * Renders the collage into a collageWidth by collageHeight bitmap filled with the background
     * colour, drawing each tile's current content at its scaled offset. Photos come from
     * GalleryView.toBitmap and labels from drawing the TextView. The map image arrives later
     * through snapshot, so in that case the final save is left to whichever of the two paths
     * finishes second.
     */
    private void saveCollage(final FileConsumer consumer) {
        final Bitmap bitmap = Bitmap.createBitmap(collageWidth, collageHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(collage.getBackgroundColor());
        boolean pending = false;
        for (final Map.Entry<CollageTile, Object> entry : mediaViews.entrySet()) {
            switch (entry.getKey().getType().kind()) {
                case 0:
                    if (map == null) {
                        Toast.makeText(this, "Map not ready.", Toast.LENGTH_LONG).show();
                        // Returning here means nothing is written, not even the tiles already
                        // drawn.
                        return;
                    }
                    // The image is saved by whichever comes second: the map snapshot or the end of this method
                    map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(final Bitmap snapshot) {
                            final CollageTile tile = entry.getKey();
                            // The snapshot is drawn at the map tile's scaled left and top, the
                            // same offsets used for the other tiles.
                            canvas.drawBitmap(snapshot, scale(collageWidth, tile.getLeft()), scale(collageHeight, tile.getTop()), null);
                            if (snapshotPending.getAndSet(true)) {
                                saveCollageImage(canvas, bitmap, consumer);
                                snapshotPending.set(false);
                            }
                        }
                    });
                    pending = true;
                    break;
                case 1:
                    final GalleryView galleryView = (GalleryView) entry.getValue();
                    final Bitmap imageBitmap = galleryView.toBitmap();
                    // A gallery that returns no bitmap leaves its area in the background colour.
                    if (imageBitmap != null) {
                        final CollageTile tile = entry.getKey();
                        canvas.drawBitmap(imageBitmap, scale(collageWidth, tile.getLeft()), scale(collageHeight, tile.getTop()), null);
                    }
                    break;
                case 2:
                    final TextView textLabel = (TextView) entry.getValue();
                    // The label's current on-screen size is used, so it must already be laid out
                    // with a non-zero width and height; createBitmap throws for zero.
                    final Bitmap textBitmap = Bitmap.createBitmap(textLabel.getWidth(), textLabel.getHeight(), Bitmap.Config.ARGB_8888);
                    final Canvas textCanvas = new Canvas(textBitmap);
                    textLabel.draw(textCanvas);
                    if (textBitmap != null) {
                        final CollageTile tile = entry.getKey();
                        canvas.drawBitmap(textBitmap, scale(collageWidth, tile.getLeft()), scale(collageHeight, tile.getTop()), null);
                    }
                    break;
            }
        }
        // With a map tile, this path and the snapshot callback compete through snapshotPending;
        // without one, the bitmap is saved at once.
        if (pending) {
            if (snapshotPending.getAndSet(true)) {
                saveCollageImage(canvas, bitmap, consumer);
                snapshotPending.set(false);
            }
        } else {
            saveCollageImage(canvas, bitmap, consumer);
        }
    }

    private void saveCollageImage(Canvas canvas, Bitmap bitmap, FileConsumer consumer) {
        // A null caption skips drawing. The caption is drawn last, so it lies on top of every
        // tile.
        final String caption = getCaption();
        if (caption != null) {
            drawCaption(canvas, caption);
        }
        // The target file is a new, time-stamped JPEG in the collages title directory from
        // FileUtils. It is passed to the consumer only after the JPEG has been written.
        final Uri uri = FileUtils.toUri(new File(FileUtils.getPublicDirectory(getResources().getString(R.string.title_collages)), "collage_" + System.currentTimeMillis() + ".jpg"));
        // The file is rebuilt from the URI's path so saveJpeg and the consumer receive a File.
        final File file = new File(uri.getPath());
        if (saveJpeg(file, bitmap) && consumer != null) {
            consumer.accept(file);
        }
    }

    /**
     * Text drawn onto saved collages; null means none.
     */
    protected abstract String getCaption();

    /**
     * The left offset and the text size both come from getCaptionSize as fractions. Example: size
     * 0.02, ratio 1.5, a 1080x720 collage: text size 0.03 × 720 = 21.6 px and x = 0.02 × 1080 =
     * 21.6 px. The baseline sits at the height minus bounds.bottom, so descenders end at the
     * bottom edge.
     */
    private void drawCaption(final Canvas canvas, final String caption) {
        final float x = getCaptionSize();
        final float textSize = getCaptionSize() * (float) collage.getRatio();
        final Paint paint = new Paint();
        paint.setTextSize(textSize * collageHeight);
        paint.setColor(Color.GRAY);
        final Rect bounds = new Rect();
        paint.getTextBounds(caption, 0, caption.length(), bounds);
        canvas.drawText(caption, x * collageWidth, collageHeight - bounds.bottom, paint);
    }

    /**
     * Fraction of the collage width used as the caption's left offset; scaled by the ratio, it
     * also sets the text height as a fraction of the collage height.
     */
    protected abstract float getCaptionSize();

    /**
     * Synchronized so that two saves never write a file at the same time. A failed open or
     * compress shows the error and returns false. A failed close returns false without the
     * success toast or the media scan.
     */
    private synchronized boolean saveJpeg(final File file, final Bitmap bitmap) {
        OutputStream out = null;
        try {
            try {
                out = new BufferedOutputStream(new FileOutputStream(file));
                // JPEG at quality 90 of 100, written through a buffered stream.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (final Exception e) {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                return false;
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException ignored) {
                    return false;
                }
            }
        }
        Toast.makeText(this, R.string.message_collage_saved, Toast.LENGTH_LONG).show();
        // Asks the media scanner to index the new file so other apps can list it.
        MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null, null);
        return true;
    }

    @Override
    public void onIndexChanged(int oldIndex, int newIndex) {
        // Every marker is removed, then one marker is added for each photo tile's current image.
        // This keeps the markers matching the visible pages. A tile's first image (no old index)
        // is marked by MapAreaInitializer, which runs for every collage built.
        if (map != null && oldIndex != Integer.MIN_VALUE) {
            for (final Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
            // This Handler is bound to the looper of the thread that calls onIndexChanged.
            // Marker additions are posted back to that thread.
            final Handler handler = new Handler();
            for (final Map.Entry<CollageTile, Object> entry : mediaViews.entrySet()) {
                if (entry.getKey().getType().kind() == 1) {
                    final GalleryView galleryView = (GalleryView) entry.getValue();
                    final Uri uri = galleryView.getMediaSupplier().getUri(galleryView.getCurrentIndex());
                    // Each reader thread keeps the generation it started under and checks it
                    // before reading metadata, after reading, and again on the posting thread. A
                    // rebuild can happen during any of these steps, and any mismatch drops the
                    // marker.
                    final int localGeneration = generation;
                    // One short-lived thread per photo tile per page change, since reading image
                    // metadata does I/O.
                    new Thread("CollageActivity") {
                        @Override
                        public void run() {
                            if (localGeneration == generation) {
                                final GeoPoint geoPoint;
                                try {
                                    geoPoint = ImageMetadata.readLocation(CollageActivity.this, uri);
                                } catch (IOException e) {
                                    // A read error leaves that tile without a marker.
                                    return;
                                }
                                if (geoPoint != null) {
                                    if (localGeneration == generation) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (localGeneration == generation) {
                                                    markers.add(map.addMarker(new MarkerOptions().position(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()))));
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }.start();
                }
            }
        }
    }

    @Override
    public void onTap() {

    }

    /**
     * Called on each click of the collagePopup button to build a new menu for that view.
     */
    protected abstract PopupMenu createPopupMenu(final View v);

    /**
     * Called when a dimmed, locked thumbnail is tapped.
     */
    protected abstract void onLockedTemplateClick();

    /**
     * When true, showTemplates locks no template.
     */
    protected abstract boolean isUnlocked();

    /**
     * Returns every layout of the given set; getTemplatesForCount then drops those needing more
     * photos than there are.
     */
    protected abstract List<CollageLayout> getTemplates(final int templateSet);

    /**
     * Started once for each map tile in each build. It reads the track and the photo locations off
     * the main thread, then posts the route line, the markers and the camera move through the
     * handler. Each step checks that the generation is still current.
     */
    private class MapAreaInitializer extends Thread {

        /**
         * Shadows the activity's field; every comparison reads CollageActivity.this.generation for
         * the current value.
         */
        private final int generation;
        private final MapFragment mapFragment;
        private final List<Uri> uris;
        private final Handler handler;
        private final LocationList track;

        private final int width;
        private final int height;
        /**
         * Stays null when there are no track points and no photo locations, which leads to the
         * branch that sets up the map without moving the camera.
         */
        private LatLngBounds.Builder boundsBuilder = null;

        MapAreaInitializer(final Handler handler, final int generation, final MapFragment mapFragment, final List<Uri> uris, final int width, final int height, final LocationList track) {
            super("MapAreaInitializer");
            this.handler = handler;
            this.generation = generation;
            this.mapFragment = mapFragment;
            this.uris = uris;
            this.width = width;
            this.height = height;
            this.track = track;
        }

        @Override
        public void run() {
            if (generation == CollageActivity.this.generation) {
                final List<Location> locations = track.getLocations();
                // A missing or empty track skips the route line, and the photo locations alone
                // decide the bounds.
                if (locations != null && !locations.isEmpty()) {
                    if (boundsBuilder == null) {
                        boundsBuilder = new LatLngBounds.Builder();
                    }
                    final PolylineOptions polylineOptions = new PolylineOptions();
                    // Every track point goes both into the line and into the camera bounds, so the
                    // whole route fits into view.
                    for (final Location location : locations) {
                        final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        boundsBuilder.include(latLng);
                        polylineOptions.add(latLng);
                    }
                    final int color;
                    // Normal and terrain maps get one line colour and every other map type gets
                    // the other, both at alpha 150 of 255.
                    switch (getPreferences(MODE_PRIVATE).getInt("mapType", GoogleMap.MAP_TYPE_NORMAL)) {
                        case GoogleMap.MAP_TYPE_NORMAL:
                        case GoogleMap.MAP_TYPE_TERRAIN:
                            color = Color.argb(150, 200, 0, 255);
                            break;
                        default:
                            color = Color.argb(150, 0, 255, 255);
                            break;
                    }
                    polylineOptions.color(color).width(5);
                    if (generation != CollageActivity.this.generation) {
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (generation == CollageActivity.this.generation) {
                                mapFragment.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap map) {
                                        if (generation == CollageActivity.this.generation) {
                                            routeLine = map.addPolyline(polylineOptions);
                                            // The route line is visible unless the "showTrack"
                                            // preference has been set to false.
                                            routeLine.setVisible(getPreferences(MODE_PRIVATE).getBoolean("showTrack", true));
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                final List<GeoPoint> geoPoints = new ArrayList<>();
                // One count per URI; each reader counts down even on a read error or a missing
                // location, so await returns once all have finished. With no URIs the latch starts
                // at zero and await returns at once.
                final CountDownLatch latch = new CountDownLatch(uris.size());
                for (final Uri uri : uris) {
                    new Thread() {
                        @Override
                        public void run() {
                            GeoPoint location = null;
                            try {
                                location = ImageMetadata.readLocation(CollageActivity.this, uri);
                            } catch (IOException ignored) {
                            }
                            if (location != null) {
                                // Reader threads add concurrently, so the list is locked for each
                                // add.
                                synchronized (geoPoints) {
                                    geoPoints.add(location);
                                }
                            }
                            latch.countDown();
                        }
                    }.start();
                }
                try {
                    // If interrupted, the thread goes on with whatever locations have been
                    // collected so far.
                    latch.await();
                } catch (final InterruptedException ignored) {
                }
                if (generation == CollageActivity.this.generation) {
                    for (final GeoPoint geoPoint : geoPoints) {
                        final LatLng latLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                        if (boundsBuilder == null) {
                            boundsBuilder = new LatLngBounds.Builder();
                        }
                        boundsBuilder.include(latLng);
                        // Each location gets its own posted task and marker; all of them are also
                        // in boundsBuilder, so the camera fit includes them.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (generation == CollageActivity.this.generation) {
                                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                                        @Override
                                        public void onMapReady(GoogleMap map) {
                                            if (generation == CollageActivity.this.generation) {
                                                markers.add(map.addMarker(new MarkerOptions().position(latLng)));
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    if (generation == CollageActivity.this.generation) {
                        if (boundsBuilder != null) {
                            // Built here, on this thread, so the posted task only moves the
                            // camera.
                            final LatLngBounds bounds = boundsBuilder.build();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (generation == CollageActivity.this.generation) {
                                        mapFragment.getMapAsync(new OnMapReadyCallback() {
                                            @Override
                                            public void onMapReady(GoogleMap googleMap) {
                                                if (generation == CollageActivity.this.generation) {
                                                    // map is set only here, once the fragment reports
                                                    // ready. Until then saveCollage shows "Map not
                                                    // ready." and onIndexChanged does nothing.
                                                    map = googleMap;
                                                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                                                    googleMap.setMapType(getPreferences(MODE_PRIVATE).getInt("mapType", GoogleMap.MAP_TYPE_NORMAL));
                                                    // Padding is a third of the smaller tile side,
                                                    // capped at 120 px. Example: 600x400 gives min(120,
                                                    // 200, 133) = 120; 300x240 gives min(120, 100, 80) =
                                                    // 80.
                                                    final int padding = Math.min(120, Math.min(width / 3, height / 3));
                                                    // newLatLngBounds is given the tile's pixel width
                                                    // and height, so the fit does not depend on the map
                                                    // view's own measured size.
                                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else if (mapFragment != null) {
                            // No points at all: the map is still stored and configured, but the
                            // camera stays where it is.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                                        @Override
                                        public void onMapReady(GoogleMap googleMap) {
                                            if (generation == CollageActivity.this.generation) {
                                                map = googleMap;
                                                googleMap.getUiSettings().setMapToolbarEnabled(false);
                                                googleMap.setMapType(getPreferences(MODE_PRIVATE).getInt("mapType", GoogleMap.MAP_TYPE_NORMAL));
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        }
    }
}
