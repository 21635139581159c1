/*
 * Runs the sketch editor screen. It opens a photo, or a generated plain-colour canvas when no path
 * arrives, and lets the user draw strokes, apply filters, choose a background frame, and place
 * stickers and text balloons before saving. onCreate reads the intent, measures the photo and
 * starts a scale-and-save thread. onWindowFocusChanged then loads the photo at a size fitted to
 * the layout and, once the photo is set, inserts the draw area and layer cache views. Palette,
 * Draw and LayerManager hold the editing state that the touch listener and the save task use, and
 * that state survives recreation through the saved-instance bundle.
 */
package com.calmetra.wmc.sketch.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.ContentActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.HorizontalListView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.sketch.AndroidFileIO;
import com.calmetra.wmc.sketch.Draw;
import com.calmetra.wmc.sketch.LayerManager;
import com.calmetra.wmc.sketch.OnTouchViewListener;
import com.calmetra.wmc.sketch.OnTransformImageListener;
import com.calmetra.wmc.sketch.PaintBrush;
import com.calmetra.wmc.sketch.Palette;
import com.calmetra.wmc.sketch.Size2D;
import com.calmetra.wmc.sketch.TouchManager;
import com.calmetra.wmc.sketch.components.DrawArea;
import com.calmetra.wmc.sketch.components.DrawAttributes;
import com.calmetra.wmc.sketch.components.ImageComponent;
import com.calmetra.wmc.sketch.components.LimitedEditText;
import com.calmetra.wmc.sketch.components.Sticker;
import com.calmetra.wmc.sketch.components.TextBalloon;
import com.calmetra.wmc.sketch.components.TransformationImage;
import com.calmetra.wmc.sketch.tasks.BitmapPhotoEffects;
import com.calmetra.wmc.sketch.tasks.BitmapTaskLoad;
import com.calmetra.wmc.sketch.tasks.BitmapThreadScaleSavePhoto;
import com.calmetra.wmc.sketch.tasks.PrepareImageToSaveTask;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import pt.vodafone.ephoneonenet.R;

/**
 * This class is responsible to implement all functions in media sketch
 * 
 */
public class Sketch extends ContentActivity {

    private static final String TAG = "Sketch";

    private static final int INDEX_SKICKER_LAYER = 2;

    /**
     * Corner radius of the rounded swatch that shows the selected brush colour in the brushes
     * toolbox; it is passed to PaintDrawable as given.
     */
    private static final float VIEW_COLOR_RADIUS = 10f;
    /**
     * Both popup margins are in dp. setupView converts them to pixels and adds them to the photo
     * view's left and top offsets.
     */
    private static final float POPUP_MESSAGE_TOP_MARGIN = 10f;
    private static final float POPUP_MESSAGE_RIGHT_MARGIN = 20f;

    /**
     * Asset folder behind the backgrounds adapter. applyBackground loads the chosen entry name as
     * an asset bitmap, and a fresh adapter is built from this folder when none exists yet.
     */
    private static final String SKETCH_BACKGROUNDS_CATEGORY = "sketch/backgrounds";

    /**
     * Prefix for balloon bitmap files in internal storage. onBallonCreateDone appends
     * BALLOON_NAME_COUNT, so the first balloon of a process is stored as balloon0 and the next as
     * balloon1.
     */
    public static final String INTENT_BALLOON_BITMAP_NAME = "balloon";

    public static final int TEXT_SCALE_FACTOR = 10;

    /**
     * Longest side, in pixels, that the photo is scaled to in onWindowFocusChanged, plus the size
     * of a generated canvas. updateMaxImageSize lowers these three to smaller tiers on small
     * heaps. Because they are static, a lowered value stays for the rest of the process.
     */
    public static int MAXIMUM_PHOTO_SIZE = 1024;
    public static int EMPTY_PHOTO_SIZE_WIDTH = 768;
    public static int EMPTY_PHOTO_SIZE_HEIGHT = 1024;
    /**
     * First thumbnail name of each sticker category. It is filled once per process by the
     * background thread in setupView and handed to StickersAdapter each time the sticker list is
     * built.
     */
    private static String[] imageNames;

    /**
     * Seek bar range for brush size, 0 to 10. The stamp width is the progress and the stroke width
     * is twice the progress.
     */
    private final int SEEK_BAR_MAX_STROKE_WIDTH = 10;

    // photo constants
    public final static String photoEmptyDirectory = Utils.getExternalStorageDirectory()
            + "/.pics/sketch/";
    /**
     * photoName is the file name that the scale thread and the save task receive. The three keys
     * name intent extras: the photo path, the empty flag written back after a canvas is generated,
     * and the filter index read in createComponents.
     */
    private final String photoName = "photoSaved";
    private final String photoUrlKey = "path";
    private final String photoEmptyKey = "isEmpty";
    private final String photoFilterKey = "filter";
    /**
     * Appended to photoEmptyDirectory, so the generated canvas lives in the hidden .pics/sketch
     * folder of external storage under this file name.
     */
    private final String photoEmptyName = "/sketch.PNG";

    // global variables
    public static AndroidFileIO androidFileIO = null;
    /**
     * Static counter that numbers balloon files. It starts at 0 whenever the process starts.
     */
    public static int BALLOON_NAME_COUNT = 0;

    // layout
    private RelativeLayout relativeLayout = null;

    // all photo variables
    private String photoPath = null;
    /**
     * Photo dimensions as returned by decodeImageSizeFromFile: element 0 is the size before
     * rotation and element 1 the size after it. Both feed the fit calculation in
     * onWindowFocusChanged.
     */
    private Size2D unrotatedOriginalPhotoSize = null;
    private Size2D rotatedOriginalPhotoSize = null;
    private Size2D photoSize = null;
    /**
     * isEmptyImage is true when no path was passed, so the canvas colour must be picked.
     * photoScaled stops a second scale thread after recreation. The portrait and landscape flags
     * make each orientation load the photo at most once per activity instance.
     */
    private Boolean isEmptyImage = false;
    private boolean photoScaled = false;
    private boolean photoScaledAndSavedToInternalStorage = false;
    private boolean portraitPhotoScaled = false;
    private boolean landscapePhotoScaled = false;

    /**
     * 
     * The enumeration BUTTONS provides all possible values of buttons that can
     * be selected at the time of the editor toolbox
     * 
     */
    public enum BUTTONS {
        /**
         * Order matters: the selected tool is saved by ordinal and restored by indexing values().
         * Reordering or inserting constants changes which tool a saved state brings back.
         */
        FILTERS, BRUSH,

        PENCIL, RUBBER, IMAGE, TEXT, BACKGROUND
    }

    // view variables
    protected BitmapPhotoEffects mBitmapPhotoEffect;
    /**
     * Photo view that shows the loaded photo and receives the filter effects. onDestroy swaps its
     * image for a 1x1 alpha-only bitmap.
     */
    private GPUImageView imageViewPhoto;
    private ImageButton imageButtonCustomBrush = null;
    private ImageButton imageButtonFilers = null;
    private ImageButton imageButtonText = null;
    private ImageButton imageButtonAddSticker = null;
    private ImageButton imageButtonBackgrounds = null;
    private ImageButton imageButtonHideToolBox = null;
    private ImageButton imageButtonTrash = null;
    private Animation animation;
    private TableLayout mPaletteItems;
    private View imageViewColor = null;
    private LinearLayout llChooseBrush = null;
    private LinearLayout llChooseRubber = null;

    private LinearLayout llChoosePen = null;
    private LinearLayout llClearAll = null;
    private ImageView imageViewBackground = null;
    private String backgroundName = new String();
    private TextView mTextPopUp = null;
    private LinearLayout layoutTrash = null;
    /**
     * Last orientation recorded by orientationDidChange, or restored from the bundle. -1 matches
     * no Configuration orientation value, so until it is set every sticker choice is deferred to
     * onWindowFocusChanged.
     */
    private int lastOrientation = -1;
    /**
     * Top-most view over the canvas. Its touch listener is normally onTouchViewListener and is
     * swapped for a one-shot listener while a balloon is being typed.
     */
    private View touchView = null;
    private SeekBar seekBarStampWidth = null;

    private SeekBar seekBarOpacityBrush = null;

    // Draw variables
    private Draw draw = null;
    private DrawAttributes drawAttributes = null;
    private Palette palette = null;
    private DrawArea drawArea = null;
    /**
     * referenceImageSize is captured once, at the first save, from the photo view size.
     * lastImageSize is refreshed at every save. Both are exposed through getters.
     */
    private Size2D referenceImageSize = null;
    private Size2D lastImageSize = null;
    /**
     * drawAreaBitmap is the blank bitmap made by the clear-all action. mBackgroundFrame is the
     * chosen background asset and is recycled in onDestroy.
     */
    private Bitmap drawAreaBitmap = null;
    private Bitmap mBackgroundFrame = null;

    private TouchManager touchManager = null;

    private OnTouchViewListener onTouchViewListener = null;

    // cache variables
    private ImageView imageViewCache = null;
    private RelativeLayout topLayout = null;
    /**
     * Holds stickers and balloons as image components and renders them into the bitmap shown by
     * imageViewCache. It is parcelled across recreation and replaced in onRestoreInstanceState.
     */
    private LayerManager layerManager = null;

    // exchange between landscape and portrait
    private boolean photoSet = false;
    /**
     * Overlay that shows and manipulates the placed components. Every code path here inserts it
     * two children after drawArea in relativeLayout.
     */
    private TransformationImage transformationImage = null;
    /**
     * Set at save time when an overlay exists, so that onWindowFocusChanged rebuilds the overlay
     * after recreation.
     */
    private boolean loadTransformationImageView = false;
    /**
     * imageCacheSet makes the first placed component bind the layer cache bitmap to
     * imageViewCache. layerResized makes the layer setup in onWindowFocusChanged run once per
     * instance.
     */
    private boolean imageCacheSet = false;
    private boolean layerResized = false;
    /**
     * Sticker asset chosen while the current orientation did not match lastOrientation.
     * onWindowFocusChanged loads it once the photo view is laid out, then clears it.
     */
    private String imageTransformationPath = null;

    // selected item of toolbox
    public BUTTONS selectedItem;

    // stickers objects adapter and item path from intent
    private boolean allowSelectImage = false;

    /**
     * Adapters for the horizontal lists. The filter and background adapters also supply the
     * selected positions that are stored at save time.
     */
    private SimpleImageAdapter mBackgroundsAdapter = null;
    private BrushesAdapter mBrushesAdapter = null;
    private PhotoFilterAdapter mPhotoFilterAdapter = null;
    private SimpleImageAdapter mStikersObjectsAdapter = null;

    private ColorPickerDialogView mColorPickerView;
    /**
     * Rounded drawable painted in the selected colour and set as the swatch background by
     * refreshPickerColorView.
     */
    private PaintDrawable mDrawable = new PaintDrawable();

    // tool boxes
    private RelativeLayout mToolboxBrushes;
    private LinearLayout mToolBoxPhotoEffects;
    private LinearLayout mToolBoxBrushesEffects;
    private LinearLayout mToolBoxStickers;
    private LinearLayout mToolBoxStickersObjects;
    private LinearLayout mToolBoxBallons;
    private LinearLayout mToolBoxBackgrounds;
    /**
     * Every toolbox panel, filled in createComponents. closeAllToolBoxes hides each entry whose id
     * differs from the panel kept open.
     */
    private ArrayList<View> mToolBoxesReferences = new ArrayList<View>();

    /**
     * Builds the screen in a fixed order. The photo path and sizes come first, so that
     * createComponents and the later fit in onWindowFocusChanged have sizes to work with. Views,
     * listeners and the action bar follow, and the colour picker comes last when the canvas is
     * empty. photoScaled is read here rather than in onRestoreInstanceState because the scale
     * thread must be skipped before it would start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sketch);

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onCreate");

        // photoPath stays null or empty when the caller sent no photo. createEmptyBackground then
        // replaces it with the generated file's path.
        this.photoPath = getIntent().getStringExtra(photoUrlKey);

        androidFileIO = new AndroidFileIO(this.getAssets());

        // Adjusts the static size limits to the heap before any image is measured or generated.
        updateMaxImageSize();

        if (TextUtils.isEmpty(this.photoPath)) {
            this.isEmptyImage = true;
            // -1 is the ARGB int 0xFFFFFFFF, opaque white, so an empty sketch starts on a white
            // canvas until the user confirms a colour.
            int finalColor = -1;
            createEmptyBackground(finalColor);
        }

        ArrayList<Size2D> sizes;
        try {
            // Returns two sizes: index 0 unrotated and index 1 rotated.
            sizes = BitmapUtilities.decodeImageSizeFromFile(photoPath);
        } catch (Exception e) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Could not open image " + e);
            // When the photo cannot be read, a white canvas is generated in its place and measured
            // instead. The user is told, and the intent is rewritten to point at the canvas as a
            // non-empty image.
            createEmptyBackground(-1);
            sizes = BitmapUtilities.decodeImageSizeFromFile(photoPath);

            // display error
            createDialogErrorMessage();
            getIntent().putExtra(photoUrlKey, photoPath);
            getIntent().putExtra(photoEmptyKey, false);
        }
        this.unrotatedOriginalPhotoSize = sizes.get(0);
        this.rotatedOriginalPhotoSize = sizes.get(1);

        // if the activity is been recreated didn't do any scale
        if (savedInstanceState != null) {
            // On recreation the scale thread has already run for this path, so the saved flag
            // suppresses another run.
            photoScaled = savedInstanceState.getBoolean("photoScaled");
        }

        if (this.photoScaled == false) {
            // Scales the photo on a separate thread and saves it under photoName, so onCreate does
            // not wait for the decode.
            BitmapThreadScaleSavePhoto t = new BitmapThreadScaleSavePhoto(this, androidFileIO, this.photoPath, this.photoName);
            t.start();

            this.photoScaled = true;
        }

        // Must run before setListeners, which attaches listeners to the views and objects created
        // here.
        createComponents();

        setListeners();

        setActionbar();

        if (this.isEmptyImage) {
            // An empty canvas opens with the colour picker. Confirming it regenerates the canvas
            // in the chosen colour.
            createBackgroundPickerDialog();
        }

    }

    /*
     * Start application variables
     */
    /**
     * Create all components
     */
    private void createComponents() {
        // Every lookup here relies on setContentView having run in onCreate.
        this.relativeLayout = (RelativeLayout) this.findViewById(R.id.relativeLayout);
        this.imageViewPhoto = (GPUImageView) findViewById(R.id.gpuimage_preview);
        this.mToolBoxPhotoEffects = (LinearLayout) this.findViewById(R.id.hlv_photo_filters);
        this.mToolBoxBrushesEffects = (LinearLayout) this.findViewById(R.id.hlv_brushes_effects);
        this.mToolBoxStickers = (LinearLayout) this.findViewById(R.id.hlv_stikers_list);
        this.mToolBoxStickersObjects = (LinearLayout) this.findViewById(R.id.hlv_stikers_list_objects);
        this.mToolBoxBallons = (LinearLayout) this.findViewById(R.id.hlv_balloons_list);
        this.mToolBoxBackgrounds = (LinearLayout) this.findViewById(R.id.hlv_backgrounds_list);

        mBitmapPhotoEffect = new BitmapPhotoEffects();

        // layoutTrash gives the drop area returned by getTrashRegion and recoloured by
        // highlightTrash.
        this.layoutTrash = (LinearLayout) this.findViewById(R.id.linearLayoutTrash);
        this.imageButtonTrash = (ImageButton) this.findViewById(R.id.imageButtonTrash);
        this.mPaletteItems = (TableLayout) this.findViewById(R.id.ll_palette);
        this.imageButtonCustomBrush = (ImageButton) this.findViewById(R.id.imageButtonBrush);
        this.imageButtonFilers = (ImageButton) this.findViewById(R.id.imageButtonFilters);
        this.imageButtonText = (ImageButton) this.findViewById(R.id.imageButtonType);
        this.imageButtonAddSticker = (ImageButton) this.findViewById(R.id.imageButtonAddSticker);
        this.imageButtonTrash = (ImageButton) this.findViewById(R.id.imageButtonTrash);
        this.imageViewBackground = (ImageView) this.findViewById(R.id.imageViewBackground);
        this.imageButtonBackgrounds = (ImageButton) this.findViewById(R.id.imageButtonBackgrounds);
        this.imageButtonHideToolBox = (ImageButton) this.findViewById(R.id.imageButtonHideToolBox);
        this.mTextPopUp = (TextView) this.findViewById(R.id.tv_popup_message);
        this.mToolboxBrushes = (RelativeLayout) findViewById(R.id.rl_brushesToolbox);
        // Colour picker view shared by the brush colour dialog and the empty-canvas dialog.
        this.mColorPickerView = new ColorPickerDialogView(Sketch.this);

        this.mToolboxBrushes.setClickable(true);

        // The brush tool is selected by default; onRestoreInstanceState overwrites it from the
        // bundle.
        this.selectedItem = BUTTONS.BRUSH;

        // touch view
        touchView = findViewById(R.id.touchView);

        // values of default stroke
        seekBarStampWidth = (SeekBar) this.findViewById(R.id.seekBarStrokeWidthBrush);
        // Progress starts at 1, so picking pen or rubber before any adjustment gives a stamp width
        // of 1 and a stroke width of 2.
        seekBarStampWidth.setMax(SEEK_BAR_MAX_STROKE_WIDTH);
        seekBarStampWidth.setProgress(1);

        seekBarOpacityBrush = (SeekBar) this.findViewById(R.id.seekBarOpacityBrush);

        // draw view
        draw = new Draw();
        palette = new Palette();
        // DrawArea is created here but only added to the layout in setupView, after the photo is
        // set and the photo view has a size.
        drawArea = new DrawArea(this);
        // DrawAttributes ties the draw area to the Draw figure list and the Palette. Restore
        // re-points it at the restored objects.
        drawAttributes = new DrawAttributes(this, this.draw, this.palette);

        // landscape and portrait
        touchManager = new TouchManager(2);

        // A 1x1 placeholder until onSaveInstanceState records the photo view size.
        this.lastImageSize = new Size2D(1, 1);

        // cache
        this.topLayout = (RelativeLayout) this.findViewById(R.id.topLayout);
        this.layerManager = new LayerManager();
        // The touch listener receives its transformation overlay and layer manager later through
        // setters, as those are created or restored.
        onTouchViewListener = new OnTouchViewListener(this, null);
        this.imageViewCache = new ImageView(this);

        // The toolbox lists are built on the UI thread. applyFilter and applyBackground create
        // their own adapter when it is missing.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // onCreate runs on the UI thread, where runOnUiThread runs the block at once. All
                // five lists and their adapters therefore exist before the toolbox list below is
                // filled and before applyFilter.
                createFiltersList();
                createBrushesToolBox();
                createBrushesList();
                createBackgroundsList();
                createBalloonsList();
            }
        });

        mToolBoxesReferences.add(mToolboxBrushes);
        mToolBoxesReferences.add(mToolBoxBallons);
        mToolBoxesReferences.add(mToolBoxBrushesEffects);
        mToolBoxesReferences.add(mToolBoxPhotoEffects);
        mToolBoxesReferences.add(mToolBoxStickers);
        mToolBoxesReferences.add(mToolBoxStickersObjects);
        mToolBoxesReferences.add(mToolBoxBackgrounds);

        // The filter index comes from the intent, with -1 when absent, which applyFilter ignores.
        applyFilter(getIntent().getIntExtra(photoFilterKey, -1));
    }

    /**
     * Set all listeners (button, layout)
     * 
     */
    private void setListeners() {
        // touch view
        touchView.setOnTouchListener(onTouchViewListener);

        // draw view
        drawArea.setOnDrawAttributes(drawAttributes);

        // Width is pushed to the palette only when the user lifts the finger; dragging alone
        // changes nothing. Example: progress 4 gives a stamp width of 4 and a stroke width of 8.
        seekBarStampWidth.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                palette.setStampWidth(seekBarStampWidth.getProgress());
                palette.setStrokeWidth(seekBarStampWidth.getProgress() * 2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        // Opacity is likewise applied only on release, as the raw progress value; the bar's range
        // comes from the layout.
        seekBarOpacityBrush.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                palette.setStampOpacity(seekBarOpacityBrush.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });
    }

    /**
     * Set all views layout parameters
     * 
     */
    private void setupView() {
        // image components margins
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = this.imageViewPhoto.getLeft();
        lp.topMargin = this.imageViewPhoto.getTop();

        // draw
        drawArea.setLayoutParams(this.imageViewPhoto.getLayoutParams());
        // The cache view and the draw area share the photo view's layout parameters, so both
        // layers lie exactly over the photo.
        imageViewCache.setLayoutParams(this.imageViewPhoto.getLayoutParams());

        // add layers to right order
        int[] index = {
            this.relativeLayout.indexOfChild(this.imageViewPhoto)
        };
        Arrays.sort(index);
        // The cache view is appended at the end of the child list, while the draw area is inserted
        // directly after the photo view. The background frame and then touchView are brought to
        // front afterwards, so touchView ends on top and receives the touches.
        this.relativeLayout.addView(this.imageViewCache);
        this.relativeLayout.addView(drawArea, index[0] + 1);

        // component or droid drawable
        this.imageViewBackground.setLayoutParams(this.imageViewPhoto.getLayoutParams());
        this.imageViewBackground.bringToFront();
        this.touchView.bringToFront();

        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The popup is pinned to the top-right corner, offset by the photo's left and top
        // positions plus the dp margins.
        lp3.rightMargin = this.imageViewPhoto.getLeft() + (int) Utils.convertDpToPixel(Sketch.this, POPUP_MESSAGE_RIGHT_MARGIN);
        lp3.topMargin = this.imageViewPhoto.getTop() + (int) Utils.convertDpToPixel(Sketch.this, POPUP_MESSAGE_TOP_MARGIN);

        this.mTextPopUp.setLayoutParams(lp3);

        // Builds imageNames once per process off the UI thread. For each category in the dev
        // category array it keeps the first asset name under that category's image_thumbnails
        // folder.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (imageNames == null) {
                    String[] values_dev = getResources().getStringArray(R.array.categoryList_dev);
                    imageNames = new String[values_dev.length];

                    for (int i = 0; i < values_dev.length; i++) {
                        imageNames[i] = getImageNames(values_dev[i])[0];
                    }
                }

            }
        }).start();

        // Repaints the colour swatch on the UI thread, now that the brushes toolbox views exist.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshPickerColorView();

            }
        });

    }

    /**
     * Lists the asset files in the category's image_thumbnails folder. It returns null when the
     * listing throws.
     */
    private String[] getImageNames(String category) {
        String[] names = null;
        try {
            names = getAssets().list(category + File.separator + "image_thumbnails");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return names;

    }

    /**
     * Set action bar
     * 
     */
    private void setActionbar() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar_top);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.setDisplayShowTitleIconEnabled(false);

        // left side - one back icon
        TypedValue typedValue = new TypedValue();
        // typedValue is reused for the done icon below, so the back icon id is copied into
        // backIconId first. Reading typedValue later would give the done icon instead.
        getTheme().resolveAttribute(R.attr.actionBarBackIcon, typedValue, true);

        final int backIconId = typedValue.resourceId;
        actionBar.setBackIcon(typedValue.resourceId);
        actionBar.setBackAction(new IAction() {

            @Override
            public void performAction(View view) {
                // Back reports RESULT_CANCELED with an empty intent and closes the editor.
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }

            @Override
            public int getDrawable() {
                return backIconId;
            }
        });

        // center - title

        actionBar.setTitle(R.string.sketch);

        // right side - one done icon
        getTheme().resolveAttribute(R.attr.actionBarDoneIconSketch, typedValue, true);

        // Done starts the save task through onClickSave.
        actionBar.addAction(new IAction() {

            @Override
            public void performAction(View view) {
                onClickSave();

            }

            @Override
            public int getDrawable() {
                // Read when the action bar asks for it, after the second resolveAttribute has run,
                // so it yields the done icon.
                return typedValue.resourceId;
            }
        });
    }

    /*
     * End application variables
     */

    /*
     * Start orientations changes
     */
    /**
     * This method is responsible to detect changes of orientation
     * 
     * @param actualOrientation
     *            - new orientation
     * @return true if orientation it is different from actual
     */
    public boolean orientationDidChange(int actualOrientation) {
        // Example: with lastOrientation at -1, a portrait value is recorded and true is returned;
        // calling again with portrait returns false.
        if (this.lastOrientation == actualOrientation) {
            return false;
        } else {
            this.lastOrientation = actualOrientation;

            return true;
        }
    }

    /**
     * Does two jobs, each guarded by a flag because focus events repeat. Per orientation, it
     * starts BitmapTaskLoad with the photo fitted first to MAXIMUM_PHOTO_SIZE and then to the
     * layout. Once the photo is marked set and the photo view is measured, it builds the layer
     * views and rescales the placed components.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ReportManagerAPI.debug("Sketch", "portraitPhotoScaled: " + portraitPhotoScaled);
        ReportManagerAPI.debug("Sketch", "landscapePhotoScaled: " + landscapePhotoScaled);

        switch (getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            // gets orientation and set photo
            if (this.portraitPhotoScaled == false) {
                // original
                float unrotatedOriginalPhotoWidth = unrotatedOriginalPhotoSize.getWidth();
                float unrotatedOriginalPhotoHeight = unrotatedOriginalPhotoSize.getHeight();
                // original
                float rotatedOriginalPhotoWidth = rotatedOriginalPhotoSize.getWidth();
                float rotatedOriginalPhotoHeight = rotatedOriginalPhotoSize.getHeight();
                // screen
                float relativeLayoutWidth = relativeLayout.getWidth();
                float relativeLayoutHeight = relativeLayout.getHeight();

                // Scales the photo so its longer side becomes MAXIMUM_PHOTO_SIZE, whether that
                // means shrinking or enlarging. With 1024, a 3000x2000 photo gives min(0.341,
                // 0.512) = 0.341, so about 1024x683. A 500x400 photo is enlarged by 2.048 to
                // 1024x819. The unrotated size is handled the same way.
                float unrotatedRatio = Math.min(MAXIMUM_PHOTO_SIZE / unrotatedOriginalPhotoWidth, MAXIMUM_PHOTO_SIZE / unrotatedOriginalPhotoHeight);
                float ratio = Math.min(MAXIMUM_PHOTO_SIZE / rotatedOriginalPhotoWidth, MAXIMUM_PHOTO_SIZE / rotatedOriginalPhotoHeight);

                // unrotated original
                float unrotatedWith = unrotatedOriginalPhotoWidth * unrotatedRatio;
                float unrotatedHeight = unrotatedOriginalPhotoHeight * unrotatedRatio;

                // rotated original
                float newWidth = rotatedOriginalPhotoWidth * ratio;
                float newHeight = rotatedOriginalPhotoHeight * ratio;

                // set ratio
                float viewScaleFactor = Math.min(relativeLayoutWidth / newWidth, relativeLayoutHeight / newHeight);

                // The task receives both scaled sizes and the view scale factor. The casts
                // truncate, so 682.67 becomes 682.
                BitmapTaskLoad task = new BitmapTaskLoad(Sketch.this, imageViewPhoto, drawArea, this.photoPath, (int) unrotatedWith, (int) unrotatedHeight,
                        (int) newWidth, (int) newHeight, viewScaleFactor);
                task.execute();

                // Set as soon as the task starts, so a later focus event in portrait does not
                // start a second load.
                this.portraitPhotoScaled = true;
            }
            break;
        // Same computation as portrait, guarded by its own flag so each orientation loads at most
        // once per instance.
        case Configuration.ORIENTATION_LANDSCAPE:
            // gets orientation and set photo
            if (this.landscapePhotoScaled == false) {

                // original
                float unrotatedOriginalPhotoWidth = unrotatedOriginalPhotoSize.getWidth();
                float unrotatedOriginalPhotoHeight = unrotatedOriginalPhotoSize.getHeight();
                // original
                float rotatedOriginalPhotoWidth = rotatedOriginalPhotoSize.getWidth();
                float rotatedOriginalPhotoHeight = rotatedOriginalPhotoSize.getHeight();
                // screen
                float relativeLayoutWidth = relativeLayout.getWidth();
                float relativeLayoutHeight = relativeLayout.getHeight();

                float unrotatedRatio = Math.min(MAXIMUM_PHOTO_SIZE / unrotatedOriginalPhotoWidth, MAXIMUM_PHOTO_SIZE / unrotatedOriginalPhotoHeight);
                float ratio = Math.min(MAXIMUM_PHOTO_SIZE / rotatedOriginalPhotoWidth, MAXIMUM_PHOTO_SIZE / rotatedOriginalPhotoHeight);

                // unrotated original
                float unrotatedWith = unrotatedOriginalPhotoWidth * unrotatedRatio;
                float unrotatedHeight = unrotatedOriginalPhotoHeight * unrotatedRatio;

                // rotated original
                float newWidth = rotatedOriginalPhotoWidth * ratio;
                float newHeight = rotatedOriginalPhotoHeight * ratio;

                // set ratio
                float viewScaleFactor = Math.min(relativeLayoutWidth / newWidth, relativeLayoutHeight / newHeight);

                BitmapTaskLoad task = new BitmapTaskLoad(Sketch.this, imageViewPhoto, drawArea, this.photoPath, (int) unrotatedWith, (int) unrotatedHeight,
                        (int) newWidth, (int) newHeight, viewScaleFactor);
                task.execute();
                this.landscapePhotoScaled = true;
            }
            break;
        default:
            break;
        }

        // The layer setup waits until setPhotoSet(true) has been called and the photo view has a
        // non-zero size.
        if (this.isPhotoSet()) {
            if (this.layerResized == false && this.imageViewPhoto.getWidth() > 0 && this.imageViewPhoto.getHeight() > 0) {
                // landscape and portrait
                setupView();

                ReportManagerAPI.debug("Sketch", "imageViewPhotoSize w: " + this.imageViewPhoto.getWidth() + " h: " + this.imageViewPhoto.getHeight());
                ReportManagerAPI.debug("Sketch", "lef: " + this.imageViewPhoto.getLeft() + " top: " + this.imageViewPhoto.getTop());
                // Placed components are rescaled to the new photo size and offset. The cache
                // bitmap is then cleared, redrawn and shown in imageViewCache.
                this.layerManager.scaleImageComponentsToOrientationChange(new Size2D(this.imageViewPhoto.getWidth(), this.imageViewPhoto.getHeight()), this.imageViewPhoto.getLeft(),
                        this.imageViewPhoto.getTop());
                this.layerManager.setImagePhotoSize(new Size2D(this.imageViewPhoto.getWidth(), this.imageViewPhoto.getHeight()));
                this.layerManager.clearBitmapCache();
                this.layerManager.updateLayerCache();
                this.imageViewCache.setImageBitmap(this.layerManager.getBitmapCache());

                // Guarding with layerResized keeps setupView from adding drawArea and the cache
                // view a second time.
                this.layerResized = true;

                // if activity is recreated draw image again
                if (this.loadTransformationImageView) {
                    // Rebuilds the overlay after recreation when components were on screen, wiring
                    // it to the restored layer manager through the touch listener.
                    this.transformationImage = new TransformationImage(Sketch.this, this.imageViewPhoto.getWidth(), this.imageViewPhoto.getHeight(), this.imageViewPhoto.getLeft(),
                            this.imageViewPhoto.getTop());
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    this.transformationImage.setLayoutParams(lp);
                    this.transformationImage.setOnTransformImage(new OnTransformImageListener(this.layerManager, this.transformationImage));

                    this.onTouchViewListener.setTransformationImage(this.transformationImage);
                    this.onTouchViewListener.setLayerManager(this.layerManager);

                    // Inserted two positions after drawArea, the same slot used when the overlay
                    // is created on placing a component.
                    this.relativeLayout.addView(this.transformationImage, this.relativeLayout.indexOfChild(this.drawArea) + 2);
                    this.transformationImage.invalidate();
                    this.loadTransformationImageView = false;
                }

                // Loads a sticker chosen while the orientation did not match, now that the photo
                // view has its final size and offset.
                if (this.imageTransformationPath != null) {
                    loadTransformationImage(this.imageTransformationPath);
                    this.imageTransformationPath = null;
                }
            }
        }
    }

    /*
     * Start Activity Lifecycle methods
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The filter and background adapters are created in createComponents. Their selected
        // positions are stored under lastFilter and backgroundName.
        super.onSaveInstanceState(outState);

        // Captured only the first time, so it keeps the photo view size from the first save.
        if (referenceImageSize == null) {
            referenceImageSize = new Size2D(this.imageViewPhoto.getWidth(), this.imageViewPhoto.getHeight());
        }

        // Flags the overlay for rebuilding on recreation; the overlay view itself is not put in
        // the bundle.
        if (transformationImage != null) {
            this.loadTransformationImageView = true;
        }

        this.lastImageSize.setWidth(this.imageViewPhoto.getWidth());
        this.lastImageSize.setHeight(this.imageViewPhoto.getHeight());

        outState.putInt("lastOrientation", this.lastOrientation);
        outState.putBoolean("photoScaled", this.photoScaled);
        outState.putBoolean("photoScaledAndSavedToInternalStorage", this.photoScaledAndSavedToInternalStorage);
        outState.putParcelable("photoSize", this.photoSize);
        outState.putParcelable("palette", palette);
        outState.putParcelable("draw", draw);
        outState.putParcelable("referenceSize", referenceImageSize);
        outState.putParcelable("lastSize", this.lastImageSize);
        outState.putParcelable("layerManager", this.layerManager);
        outState.putBoolean("loadTransformationImageView", loadTransformationImageView);
        outState.putBoolean("allowSelectImage", this.allowSelectImage);
        outState.putInt("lastFilter", mPhotoFilterAdapter.getSelectedPosition());
        outState.putInt("backgroundName", mBackgroundsAdapter.getSelectedPosition());
        // Stored by ordinal. Restore indexes BUTTONS.values(), so the enum order must stay stable.
        outState.putInt("selectedItem", selectedItem.ordinal());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so drawAttributes and onTouchViewListener already exist. They are
        // pointed at the restored Palette, Draw and LayerManager rather than the fresh ones made
        // in createComponents.
        super.onRestoreInstanceState(savedInstanceState);
        this.lastOrientation = savedInstanceState.getInt("lastOrientation");
        this.photoScaledAndSavedToInternalStorage = savedInstanceState.getBoolean("photoScaledAndSavedToInternalStorage");
        this.photoSize = savedInstanceState.getParcelable("photoSize");
        this.draw = savedInstanceState.getParcelable("draw");
        palette = savedInstanceState.getParcelable("palette");
        this.drawAttributes.setPalette(palette);
        this.drawAttributes.setDraw(this.draw);
        this.referenceImageSize = savedInstanceState.getParcelable("referenceSize");
        this.lastImageSize = savedInstanceState.getParcelable("lastSize");
        this.layerManager = savedInstanceState.getParcelable("layerManager");
        this.loadTransformationImageView = savedInstanceState.getBoolean("loadTransformationImageView");
        this.allowSelectImage = savedInstanceState.getBoolean("allowSelectImage");
        selectedItem = BUTTONS.values()[savedInstanceState.getInt("selectedItem")];
        int lastFilter = savedInstanceState.getInt("lastFilter");
        // applyFilter and applyBackground post their work to the UI thread and create their
        // adapter first if it is missing.
        applyFilter(lastFilter);
        int bgPosition = savedInstanceState.getInt("backgroundName");
        applyBackground(bgPosition);
        this.onTouchViewListener.setLayerManager(this.layerManager);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repaints the swatch from the palette, which restore may have replaced.
        refreshPickerColorView();

    }

    @Override
    protected void onPause() {
        super.onPause();

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onPause");

        // All dialogs in this screen share the id share_sketch, so this closes whichever one is
        // open.
        DialogManager.dismissDialog("share_sketch");
    }

    @Override
    protected void onDestroy() {
        // Releases the bitmaps held by the views before the activity goes. The background view
        // drops its bitmap before mBackgroundFrame is recycled, so the view is not left holding a
        // recycled bitmap.
        if (imageViewCache != null) {
            imageViewCache.setImageBitmap(null);
            imageViewCache = null;
        }
        if (imageViewPhoto != null) {
            imageViewPhoto.setImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
            imageViewPhoto = null;
        }
        if (imageViewBackground != null) {
            imageViewBackground.setImageBitmap(null);
        }
        if (mBackgroundFrame != null) {
            mBackgroundFrame.recycle();
            mBackgroundFrame = null;
        }
        super.onDestroy();
    }

    /*
     * End Activity Lifecycle methods
     */

    /*
     * Start variables listeners
     */

    /**
     * Saves in bitmap to storage
     */
    public void onClickSave() {
        // Hands the photo name, layer manager, draw area, recorded figures, filter state and
        // background name to PrepareImageToSaveTask and starts it.
        PrepareImageToSaveTask taskImage = new PrepareImageToSaveTask(this, this.photoName, androidFileIO, this.layerManager, this.drawArea, this.draw,
                this.mBitmapPhotoEffect, this.backgroundName);
        taskImage.execute();
    }

    /**
     * Tool-tab handlers. Each one selects its tab through updateBackground, sets whether placed
     * components may be selected (readable through isAllowSelectImage), and redraws the overlay:
     * the selection is shown for stickers and text and hidden for the other tools.
     */
    public void onClickFilters(View v) {
        updateBackground(BUTTONS.FILTERS);

        ReportManagerAPI.debug("Sketch", "onClickFilters");

        this.allowSelectImage = true;

        if (this.transformationImage != null) {
            this.transformationImage.setSelected(false);
            this.transformationImage.invalidateOnlyImage();
        }

    }

    public void onClickCustomBrush(View v) {
        updateBackground(BUTTONS.BRUSH);

        ReportManagerAPI.debug("Sketch", "onClickCustomBrush");

        this.allowSelectImage = false;

        if (this.transformationImage != null) {
            this.transformationImage.setSelected(false);
            this.transformationImage.invalidateOnlyImage();
        }
    }

    public void onClickBackgrounds(View v) {
        updateBackground(BUTTONS.BACKGROUND);

        this.allowSelectImage = true;

        if (this.transformationImage != null) {
            this.transformationImage.setSelected(false);
            this.transformationImage.invalidateOnlyImage();
        }
    }

    public void onClickStamp(View v) {
        updateBackground(BUTTONS.IMAGE);
        // The sticker category list is rebuilt on every tap, so it uses the current imageNames
        // array.
        createStikersList();

        this.allowSelectImage = true;

        if (this.transformationImage != null) {
            this.transformationImage.setSelected(true);
            this.transformationImage.invalidateOnlyImage();
        }
    }

    public void onClickType(View v) {
        updateBackground(BUTTONS.TEXT);

        this.allowSelectImage = true;

        if (this.transformationImage != null) {
            this.transformationImage.setSelected(true);
            this.transformationImage.invalidateOnlyImage();
        }
    }

    /**
     * Toggles the panel of the current tool, since updateBackground hides that panel when it is
     * visible.
     */
    public void onClickHideToolBox(View v) {
        updateBackground(this.selectedItem);
    }

    /*
     * End variables listeners
     */

    /*
     * Start all methods for show/hide componentes methods
     */
    /**
     * Show or hide layout trash
     * 
     * @param visibility
     *            - state of visibility
     */
    public void showDeletePalette(int visibility) {
        this.layoutTrash.setVisibility(visibility);
    }

    /**
     * Show or hide layout palette
     * 
     * @param visibility
     *            - state of visibility
     */
    public void showPaletteItems(int visibility) {
        this.mPaletteItems.setVisibility(visibility);
    }

    /**
     * Updates the background selected and visible of editor toolbox
     * 
     * @param button
     *            - the button that was selected
     */
    private void updateBackground(BUTTONS button) {
        // Hides the popup, records the tool, closes the other panels and toggles this tool's
        // panel, so a second tap on the same tab hides it. Each tab then gets a background from
        // its position relative to the selected tab.
        this.mTextPopUp.setVisibility(View.GONE);
        this.selectedItem = button;
        View selectedButton = null;

        switch (button) {
        case FILTERS:
            selectedButton = imageButtonFilers;
            closeAllToolBoxes(mToolBoxPhotoEffects);
            if (this.mToolBoxPhotoEffects.getVisibility() == View.VISIBLE) {
                setToolboxVisibility(View.GONE, mToolBoxPhotoEffects);
            } else {
                setToolboxVisibility(View.VISIBLE, mToolBoxPhotoEffects);
            }
            break;
        case BRUSH:
            selectedButton = imageButtonCustomBrush;
            closeAllToolBoxes(mToolboxBrushes);
            if (mToolboxBrushes.getVisibility() == View.VISIBLE) {
                setToolboxVisibility(View.GONE, mToolboxBrushes);
            } else {
                setToolboxVisibility(View.VISIBLE, mToolboxBrushes);
            }
            break;
        case IMAGE:
            selectedButton = imageButtonAddSticker;
            closeAllToolBoxes(mToolBoxStickers);
            if (mToolBoxStickers.getVisibility() == View.VISIBLE) {
                setToolboxVisibility(View.GONE, mToolBoxStickers);
            } else {
                setToolboxVisibility(View.VISIBLE, mToolBoxStickers);
            }
            break;
        case TEXT:
            selectedButton = imageButtonText;
            closeAllToolBoxes(mToolBoxBallons);
            if (mToolBoxBallons.getVisibility() == View.VISIBLE) {
                setToolboxVisibility(View.GONE, mToolBoxBallons);
            } else {
                setToolboxVisibility(View.VISIBLE, mToolBoxBallons);
            }
            break;
        case BACKGROUND:
            selectedButton = imageButtonBackgrounds;
            closeAllToolBoxes(mToolBoxBackgrounds);
            if (mToolBoxBackgrounds.getVisibility() == View.VISIBLE) {
                setToolboxVisibility(View.GONE, mToolBoxBackgrounds);
            } else {
                setToolboxVisibility(View.VISIBLE, mToolBoxBackgrounds);
                // Opening the background panel installs the reset action on the popup. The popup
                // is brought forward only when a background is already chosen.
                updatePopUpMessage(BUTTONS.BACKGROUND);

                if (this.backgroundName != null && this.backgroundName.length() > 0) {
                    mTextPopUp.bringToFront();
                    mTextPopUp.invalidate();
                }
            }
            break;

        default:
            break;
        }

        // Every tab, including the hide button, is restyled against the selected tab. For PENCIL
        // and RUBBER, selectedButton stays null and setTabsBackground falls back to a selected
        // position of 0.
        setTabsBackground(imageButtonFilers, selectedButton);
        setTabsBackground(imageButtonCustomBrush, selectedButton);
        setTabsBackground(imageButtonBackgrounds, selectedButton);
        setTabsBackground(imageButtonAddSticker, selectedButton);
        setTabsBackground(imageButtonText, selectedButton);
        setTabsBackground(imageButtonHideToolBox, selectedButton);

    }

    /**
     * Set the background of editor toolbox
     * 
     * @param vPosition
     *            - The view position set of toolbox
     * @param vSelectedTab
     *            - The view selected in toolbox
     */
    private void setTabsBackground(View vPosition, View vSelectedTab) {
        // Tabs carry integer tags that give their order. Example with selected tag 3: tag 3 gets
        // the selected style, tag 2 the left-of-selected style, tag 4 the right-of-selected style
        // and all others the plain style. A missing or non-numeric tag throws; the exception is
        // swallowed and the value not yet parsed stays 0.
        int position = 0;
        int selectedPosition = 0;

        try {
            position = Integer.parseInt(vPosition.getTag().toString());
            selectedPosition = Integer.parseInt(vSelectedTab.getTag().toString());
        } catch (Exception e) {
        }

        if (position == selectedPosition) {
            vPosition.setBackgroundResource(R.drawable.joyn_black_tab_emoticons_selected);
        } else if (position == selectedPosition - 1) {
            vPosition.setBackgroundResource(R.drawable.joyn_black_tab_sketch_left_selected);
        } else if (position == selectedPosition + 1) {
            vPosition.setBackgroundResource(R.drawable.joyn_black_tab_sketch_right_selected);
        } else {
            vPosition.setBackgroundResource(R.drawable.joyn_black_tab_sketch_not_selected);
        }
    }

    private void updatePopUpMessage(BUTTONS button) {
        switch (button) {
        case BACKGROUND:
            this.mTextPopUp.setText(R.string.reset);
            this.mTextPopUp.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reset clears the background name, so the save task gets an empty name. It
                    // also removes the frame image, hides the popup and clears the adapter's
                    // highlight.
                    backgroundName = "";
                    imageViewBackground.setImageBitmap(null);
                    mTextPopUp.setVisibility(View.GONE);
                    mBackgroundsAdapter.setAlphaPosition(-1);
                }
            });
            break;
        default:
            break;
        }
    }

    public void closeAllToolBoxes(View toolbox) {
        // A null toolbox maps to id 0, so every panel with a non-zero id is hidden. Panels are
        // compared by id, not by reference.
        int id = toolbox == null ? 0 : toolbox.getId();

        for (View v : mToolBoxesReferences) {
            if (id != v.getId()) {
                setToolboxVisibility(View.GONE, v);
            }
        }
    }

    /**
     * Updates the toolbox visibility
     * 
     * @param visibility
     *            - The visibility of toolbox
     * @param toolBox
     *            - The toolbox view
     */
    private void setToolboxVisibility(int visibility, View toolBox) {

        // if the requested visibility is not VISIBLE we hide the view
        if (visibility != View.VISIBLE) {
            // Hiding animates only a panel that is visible: it plays out_from_top and shows the
            // show-toolbox icon. A request matching the current state does nothing.
            if (toolBox.getVisibility() == View.VISIBLE) {
                this.imageButtonHideToolBox.setImageResource(R.drawable.sketch_show_toolbox);

                this.animation = AnimationUtils.loadAnimation(Sketch.this, R.anim.out_from_top);
                toolBox.startAnimation(animation);

                toolBox.setVisibility(View.GONE);
            }
        } else {
            // Showing animates only a hidden panel: it plays in_from_bottom, switches to the hide
            // icon and brings the panel to front above the other layers.
            if (toolBox.getVisibility() != View.VISIBLE) {
                this.imageButtonHideToolBox.setImageResource(R.drawable.sketch_hide_toolbox);

                this.animation = AnimationUtils.loadAnimation(Sketch.this, R.anim.in_from_bottom);
                toolBox.startAnimation(animation);
                toolBox.setVisibility(View.VISIBLE);
                toolBox.bringToFront();
            }
        }
    }

    /*
     * End all methods for show/hide componentes methods
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // check return
        if (requestCode == Values.REQUEST_CODE_SAVE_PICTURE) {
            // The save screen's result is forwarded. OK passes its file path extra back and
            // finishes; cancel finishes without a result set here.
            if (resultCode == RESULT_OK) {
                String path = data.getStringExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_PATH");

                Intent intent = new Intent();
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_PATH", path);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }

        // A name extra from another screen is treated as a sticker asset. It is loaded now when
        // the recorded orientation matches the current one, and otherwise kept for
        // onWindowFocusChanged.
        if (data != null && data.getStringExtra("name") != null) {
            this.allowSelectImage = true;
            updateBackground(BUTTONS.IMAGE);
            this.imageTransformationPath = data.getStringExtra("name");

            if (this.lastOrientation == getResources().getConfiguration().orientation) {
                loadTransformationImage(this.imageTransformationPath);
                this.imageTransformationPath = null;
                updateBackground(BUTTONS.IMAGE);

                // The brush panel is hidden once the sticker is placed.
                mToolboxBrushes.setVisibility(View.GONE);
            }
        }

    }

    /*
     * Start objects methods
     */

    /**
     * Loads sticker - used after choose sticker/text or when orientation
     * changes.
     * 
     * @param imagePath
     *            - image name to load
     */
    public void loadTransformationImage(String imagePath) {
        Bitmap image = null;
        String imageName = imagePath;

        try {
            // decode input
            Size2D stickerSize = BitmapUtilities.decodeImageSizeFromStream(androidFileIO.readAsset(imageName));

            // The sticker is sized so its shorter side equals half the photo view's shorter side.
            // Example: an 800x600 view gives min(400, 300) = 300; a 200x150 sticker has a shorter
            // side of 150, so the ratio is 0.5 and it is scaled to 400x300. Integer division
            // rounds odd view halves down.
            float minSizeImageViewPhoto = Math.min(this.imageViewPhoto.getWidth() / 2, this.imageViewPhoto.getHeight() / 2);
            float minSizeSticker = Math.min(stickerSize.getWidth(), stickerSize.getHeight());

            float ratio = minSizeSticker / minSizeImageViewPhoto;

            float scaledWidth = stickerSize.getWidth() / ratio;
            float scaledHeight = stickerSize.getHeight() / ratio;

            // The asset stream is read twice: once for the size and once here, to decode a sampled
            // RGB_565 bitmap near the target size.
            image = BitmapUtilities.decodeSampledBitmapFromStream(androidFileIO.readAsset(imageName), (int) (scaledWidth), (int) (scaledHeight), Bitmap.Config.RGB_565);

            // Sampling only lands near the target, so a second ratio fits the decoded bitmap
            // within the target box. A 512x384 decode for 400x300 gives min(0.781, 0.781) = 0.781.
            ratio = Math.min(scaledWidth / image.getWidth(), scaledHeight / image.getHeight());

            image = BitmapUtilities.scaleWithRatio(image, ratio);
            // The component gets the photo view size and offset so that it is placed relative to
            // the photo.
            ImageComponent imageComponent = new Sticker(image, imageName, new Size2D(this.imageViewPhoto.getWidth(), this.imageViewPhoto.getHeight()), this.imageViewPhoto.getLeft(),
                    this.imageViewPhoto.getTop());

            if (imageComponent != null) {
                this.layerManager.addImageComponent(imageComponent);

                // The first component placed binds the layer cache bitmap to imageViewCache and
                // sets the photo size on the manager.
                if (this.imageCacheSet == false) {
                    this.layerManager.setImagePhotoSize(new Size2D(imageViewPhoto.getWidth(), imageViewPhoto.getHeight()));
                    this.imageViewCache.setImageBitmap(layerManager.getBitmapCache());
                    this.imageCacheSet = true;
                }

                // The overlay is created and inserted two children after drawArea only when the
                // manager reports a count of zero. Otherwise the existing overlay, if any, is just
                // invalidated.
                if (this.layerManager.getTotalComponentCount() == 0) {
                    this.transformationImage = new TransformationImage(Sketch.this, this.imageViewPhoto.getWidth(), this.imageViewPhoto.getHeight(), this.imageViewPhoto.getLeft(),
                            this.imageViewPhoto.getTop());
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    this.transformationImage.setLayoutParams(lp);
                    this.transformationImage.setOnTransformImage(new OnTransformImageListener(this.layerManager, this.transformationImage));

                    this.onTouchViewListener.setTransformationImage(this.transformationImage);

                    this.relativeLayout.addView(this.transformationImage, this.relativeLayout.indexOfChild(this.drawArea) + 2);
                }

                if (this.transformationImage != null) {
                    this.transformationImage.invalidate();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads a text balloon into the layers.
     * 
     * @param balloon
     *            - balloon bitmap
     * @param balloonName
     *            - balloon name
     */
    public void loadBalloon(Bitmap balloon, String balloonName) {

        // Follows the same placement steps as loadTransformationImage, but the bitmap is already
        // rendered from the balloon text field and is wrapped in a TextBalloon.
        ImageComponent imageComponent = new TextBalloon(balloon, balloonName, new Size2D(this.imageViewPhoto.getWidth(), this.imageViewPhoto.getHeight()), this.imageViewPhoto.getLeft(),
                this.imageViewPhoto.getTop());

        if (imageComponent != null) {
            this.layerManager.addImageComponent(imageComponent);

            if (this.imageCacheSet == false) {
                this.layerManager.setImagePhotoSize(new Size2D(imageViewPhoto.getWidth(), imageViewPhoto.getHeight()));
                this.imageViewCache.setImageBitmap(layerManager.getBitmapCache());
                this.imageCacheSet = true;
            }

            if (this.layerManager.getTotalComponentCount() == 0) {
                this.transformationImage = new TransformationImage(Sketch.this, this.imageViewPhoto.getWidth(), this.imageViewPhoto.getHeight(), this.imageViewPhoto.getLeft(),
                        this.imageViewPhoto.getTop());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                this.transformationImage.setLayoutParams(lp);
                this.transformationImage.setOnTransformImage(new OnTransformImageListener(this.layerManager, this.transformationImage));

                this.onTouchViewListener.setTransformationImage(this.transformationImage);

                this.relativeLayout.addView(this.transformationImage, this.relativeLayout.indexOfChild(this.drawArea) + 2);
            }

            if (transformationImage != null) {
                transformationImage.invalidate();
            }
        }

    }

    /*
     * End objects methods
     */

    /*
     * Start set methods for saved photo
     */
    /**
     * Sets photo scaled and saved to internal storage.
     * 
     * @param photoScaledAndSavedToInternalStorage
     *            - true if was done scale and false otherwise
     */
    public void setPhotoScaledAndSavedToInternalStorage(boolean photoScaledAndSavedToInternalStorage) {
        // This flag and photoSize are written to the bundle at save time and read back on restore.
        this.photoScaledAndSavedToInternalStorage = photoScaledAndSavedToInternalStorage;
    }

    /**
     * Sets photo size.
     * 
     * @param photoSize
     *            - photo size
     */
    public void setPhotoSize(Size2D photoSize) {
        this.photoSize = photoSize;
    }

    /*
     * End set methods for saved photo
     */

    /*
     * Start get methods for all variables
     */
    /**
     * Gets touch manager variable
     * 
     * @return the touchManager
     */
    public TouchManager getTouchManager() {
        return touchManager;
    }

    /**
     * Gets draw view variable
     * 
     * @return the drawArea
     */
    public DrawArea getDrawArea() {
        return drawArea;
    }

    /**
     * Gets image view photo variable
     * 
     * @return the imageViewPhoto
     */
    public GPUImageView getImageViewPhoto() {
        return imageViewPhoto;
    }

    /**
     * Gets reference image size variable
     * 
     * @return the referenceImageSize
     */
    public Size2D getReferenceImageSize() {
        return this.referenceImageSize;
    }

    /**
     * Gets draw variable
     * 
     * @return the draw
     */
    public Draw getDraw() {
        return draw;
    }

    /**
     * Gets last image size variable
     * 
     * @return the lastImageSize
     */
    public Size2D getLastImageSize() {
        return this.lastImageSize;
    }

    /**
     * Gets layer manager variable
     * 
     * @return the layerManager
     */
    public LayerManager getLayerManager() {
        return this.layerManager;
    }

    /**
     * Gets photo status
     * 
     * @return the photoSet variable
     */
    public synchronized boolean isPhotoSet() {
        // Both accessors lock the activity, so a value written on one thread is seen by reads on
        // another.
        return this.photoSet;
    }

    /**
     * Sets the photo status
     * 
     * @param photoSet
     *            - photo boolean variable
     */
    public synchronized void setPhotoSet(boolean photoSet) {
        this.photoSet = photoSet;
    }

    /**
     * Gets android file variable
     * 
     * @return AndroidFileIO variable
     */
    public AndroidFileIO getAndroidFileIO() {
        return androidFileIO;
    }

    /**
     * Gets a delete Region for transformation images
     * 
     * @return the Region variable
     */
    public Region getTrashRegion() {
        // The bounds are in the coordinates of the trash layout's parent, taken from its edges.
        Rect r = new Rect();
        r.left = this.layoutTrash.getLeft();
        r.top = this.layoutTrash.getTop();
        r.right = this.layoutTrash.getRight();
        r.bottom = this.layoutTrash.getBottom();

        Region region = new Region(r);
        return region;
    }

    /**
     * 
     * Highlight trash item
     * 
     * @param highlight
     *            - true if highlight to draw attention and false to default
     */
    public void highlightTrash(boolean highlight) {
        // Highlighting paints both the layout and the button red. Clearing removes the button
        // background and restores the plain tab drawable.
        if (highlight) {
            this.layoutTrash.setBackgroundColor(Color.RED);
            this.imageButtonTrash.setBackgroundColor(Color.RED);
        } else {
            this.imageButtonTrash.setBackgroundResource(0);
            this.layoutTrash.setBackgroundResource(R.drawable.joyn_black_tab_sketch_not_selected);
        }
    }

    /**
     * Gets relative layout variable
     * 
     * @return the relativeLayout variable
     */
    public RelativeLayout getRelativeLayout() {
        return this.relativeLayout;
    }

    /**
     * Gets palette variable
     * 
     * @return the palette variable
     */
    public Palette getPalette() {
        return this.palette;
    }

    /**
     * Gets allow select image variable
     * 
     * @return the boolean value
     */
    public boolean isAllowSelectImage() {
        return this.allowSelectImage;
    }

    /*
     * End get methods for all variables
     */

    /*
     * Start methods for filters/stickers and objects
     */

    /**
     * Create filters and adds it to horizontal list
     */
    private void createFiltersList() {
        // Tapping a filter goes through applyFilter, which highlights it and applies it to the
        // photo view.
        mPhotoFilterAdapter = new PhotoFilterAdapter(this);

        HorizontalListView hlv = (HorizontalListView) mToolBoxPhotoEffects.findViewById(R.id.hlv_list_objects);
        hlv.setAdapter(mPhotoFilterAdapter);
        hlv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                applyFilter(position);
            }
        });
    }

    private OnClickListener onClickColor = new OnClickListener() {

        @Override
        public void onClick(View v) {
            createColorPickerDialog();

        }
    };

    private OnClickListener onClickChooseBrush = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Figure type 2 with CUSTOM_BRUSH draws stamps. When no stamp is chosen yet (id 0),
            // the first brush in the adapter is picked and highlighted.
            palette.setFigureType(2);
            palette.setBrushType(PaintBrush.CUSTOM_BRUSH);

            if (palette.getStampId() == 0) {
                palette.setStampId(mBrushesAdapter.getItem(0).getEffectBrush());
                mBrushesAdapter.setAlphaPosition(0);
            }

            llChooseBrush.setBackgroundResource(R.drawable.sketch_object_border);
            llChooseRubber.setBackgroundResource(R.drawable.sketch_object_no_border);
            llChoosePen.setBackgroundResource(R.drawable.sketch_object_no_border);

            // Hides the filter panel and opens the brush list. The list's back button returns to
            // the main brush panel.
            setToolboxVisibility(View.GONE, mToolBoxPhotoEffects);
            setToolboxVisibility(View.VISIBLE, mToolBoxBrushesEffects);
        }
    };
    private OnClickListener onClickPen = new OnClickListener() {

        @Override
        public void onClick(View v) {
            llChooseBrush.setBackgroundResource(R.drawable.sketch_object_no_border);
            llChooseRubber.setBackgroundResource(R.drawable.sketch_object_no_border);
            llChoosePen.setBackgroundResource(R.drawable.sketch_object_border);
            // Figure type 0 with PENCIL draws strokes, sized from the seek bar with the same rule
            // as its release handler.
            palette.setFigureType(0);
            palette.setBrushType(PaintBrush.PENCIL);
            palette.setStampWidth(seekBarStampWidth.getProgress());
            palette.setStrokeWidth(seekBarStampWidth.getProgress() * 2);

        }
    };
    private OnClickListener onClickChooseRubber = new OnClickListener() {

        @Override
        public void onClick(View v) {
            llChooseBrush.setBackgroundResource(R.drawable.sketch_object_no_border);
            llChooseRubber.setBackgroundResource(R.drawable.sketch_object_border);
            llChoosePen.setBackgroundResource(R.drawable.sketch_object_no_border);
            // The rubber uses the same figure type and width rule as the pen, with the RUBBER
            // brush type.
            palette.setFigureType(0);
            palette.setBrushType(PaintBrush.RUBBER);
            palette.setStampWidth(seekBarStampWidth.getProgress());
            palette.setStrokeWidth(seekBarStampWidth.getProgress() * 2);

        }
    };
    private OnClickListener onClickClearAll = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Replaces the draw area's bitmap with a new transparent ARGB bitmap the size of the
            // layer cache. It then clears and redraws the layer cache and drops the recorded
            // figures.
            drawAreaBitmap = Bitmap.createBitmap(layerManager.getBitmapCache().getWidth(), layerManager.getBitmapCache().getHeight(), Bitmap.Config.ARGB_8888);

            layerManager.clearBitmapCache();
            layerManager.updateLayerCache();

            draw.getFigureList().clear();

            drawArea.setmBitmap(drawAreaBitmap);
        }
    };

    /**
     * Creates all click listeners of views on toolbox brushes
     */
    private void createBrushesToolBox() {
        // Resolves the brush panel views and attaches the shared listeners. refreshPickerColorView
        // does nothing until imageViewColor is set here.
        imageViewColor = Sketch.this.findViewById(R.id.sketch_brushes_color);
        llChooseBrush = (LinearLayout) Sketch.this.findViewById(R.id.sketch_brushes_choose);
        llChooseRubber = (LinearLayout) Sketch.this.findViewById(R.id.sketch_brushes_eraser);
        llChoosePen = (LinearLayout) Sketch.this.findViewById(R.id.sketch_brushes_pen);
        llClearAll = (LinearLayout) Sketch.this.findViewById(R.id.sketch_brushes_clear_all);

        imageViewColor.setOnClickListener(onClickColor);
        llChooseBrush.setOnClickListener(onClickChooseBrush);
        llChooseRubber.setOnClickListener(onClickChooseRubber);
        llChoosePen.setOnClickListener(onClickPen);
        llClearAll.setOnClickListener(onClickClearAll);
    }

    /**
     * Create brushes and adds it to horizontal list
     */
    private void createBrushesList() {
        // The adapter starts with the palette colour. The colour dialog updates it when a new
        // colour is confirmed.
        mBrushesAdapter = new BrushesAdapter(this, palette.getColorSelected());

        final HorizontalListView hlv = (HorizontalListView) mToolBoxBrushesEffects.findViewById(R.id.hlv_list_objects);
        LinearLayout ll_back = (LinearLayout) mToolBoxBrushesEffects.findViewById(R.id.ll_back_button);
        TextView tv_back = (TextView) mToolBoxBrushesEffects.findViewById(R.id.tv_back);
        ll_back.setVisibility(View.VISIBLE);
        tv_back.setText(R.string.brushes);

        // Back hides the brush list and reopens the main brush panel without animation.
        ll_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mToolBoxBrushesEffects.setVisibility(View.GONE);
                mToolboxBrushes.setVisibility(View.VISIBLE);
            }
        });

        hlv.setAdapter(mBrushesAdapter);
        hlv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each item sets the palette by its effect type. BRUSH takes the item's stamp,
                // PENCIL takes twice the seek bar progress, and RUBBER takes twice the seek bar
                // maximum, which is 20 with the range of 10. Any other type only moves the
                // highlight.
                switch (mBrushesAdapter.getItem(position).getEffectType()) {
                case BRUSH:
                    palette.setFigureType(2);
                    palette.setBrushType(PaintBrush.CUSTOM_BRUSH);
                    palette.setStampId(mBrushesAdapter.getItem(position).getEffectBrush());
                    break;
                case PENCIL:
                    palette.setFigureType(0);
                    palette.setBrushType(PaintBrush.PENCIL);
                    palette.setStrokeWidth(seekBarStampWidth.getProgress() * 2);
                    break;
                case RUBBER:
                    palette.setFigureType(0);
                    palette.setBrushType(PaintBrush.RUBBER);
                    palette.setStrokeWidth(seekBarStampWidth.getMax() * 2);
                    break;
                default:
                    break;
                }

                mBrushesAdapter.setAlphaPosition(position);
            }

        });
    }

    /**
     * Create stickers and adds it to horizontal list
     */
    private void createStikersList() {
        final HorizontalListView hlv = (HorizontalListView) mToolBoxStickers.findViewById(R.id.hlv_list_objects);
        // Categories come from imageNames. Picking one swaps to the objects panel and fills it
        // with that category's path and name.
        final StickersAdapter mStikersAdapter = new StickersAdapter(this, imageNames);
        hlv.setAdapter(mStikersAdapter);
        hlv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                setToolboxVisibility(View.GONE, mToolBoxStickers);
                setToolboxVisibility(View.VISIBLE, mToolBoxStickersObjects);

                createStikersObjectsList((String) mStikersAdapter.getItem(position), mStikersAdapter.getCategoryName(position));
            }
        });
    }

    /**
     * Create sticker objects and adds it to horizontal list
     * 
     * @param categoryPath
     *            - category path
     * @param categoryName
     *            - category name
     */
    private void createStikersObjectsList(String categoryPath, String categoryName) {
        HorizontalListView hlv = (HorizontalListView) mToolBoxStickersObjects.findViewById(R.id.hlv_list_objects);

        LinearLayout ll_back = (LinearLayout) mToolBoxStickersObjects.findViewById(R.id.ll_back_button);
        TextView tv_back = (TextView) mToolBoxStickersObjects.findViewById(R.id.tv_back);
        ll_back.setVisibility(View.VISIBLE);
        tv_back.setText(categoryName);
        ll_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mToolBoxStickersObjects.setVisibility(View.GONE);
                mToolBoxStickers.setVisibility(View.VISIBLE);
            }
        });

        // A new adapter replaces the previous one each time a category is opened; its items are
        // asset paths.
        mStikersObjectsAdapter = new SimpleImageAdapter(this, categoryPath);
        hlv.setAdapter(mStikersObjectsAdapter);
        hlv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a sticker follows the same load-now-or-defer rule as onActivityResult,
                // keyed on lastOrientation.
                allowSelectImage = true;
                updateBackground(BUTTONS.IMAGE);
                imageTransformationPath = mStikersObjectsAdapter.getItem(i);

                if (lastOrientation == getResources().getConfiguration().orientation) {
                    loadTransformationImage(imageTransformationPath);
                    imageTransformationPath = null;
                    updateBackground(BUTTONS.IMAGE);

                    mToolboxBrushes.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Create background and adds it to horizontal list
     */
    private void createBackgroundsList() {
        HorizontalListView hlv = (HorizontalListView) mToolBoxBackgrounds.findViewById(R.id.hlv_list_objects);

        // Items are asset paths from the backgrounds folder; tapping one goes through
        // applyBackground.
        mBackgroundsAdapter = new SimpleImageAdapter(this, SKETCH_BACKGROUNDS_CATEGORY);
        hlv.setAdapter(mBackgroundsAdapter);
        hlv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                applyBackground(position);

            }
        });
    }

    /**
     * Create balloons and adds it to horizontal list
     */
    private void createBalloonsList() {
        HorizontalListView hlv = (HorizontalListView) mToolBoxBallons.findViewById(R.id.hlv_list_objects);
        final BalloonAdapter mBalloonsAdapter = new BalloonAdapter(Sketch.this);
        hlv.setAdapter(mBalloonsAdapter);
        hlv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Tapping a balloon hides the list and opens a centred text field drawn on that
                // balloon shape, then requests the soft keyboard.
                mToolBoxBallons.setVisibility(View.GONE);

                final LimitedEditText editText =  (LimitedEditText) getNewEditTextBalloon();
                editText.setBackgroundResource(mBalloonsAdapter.getResourceID(position));
                topLayout.addView(editText);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                editText.clearFocus();

                // touchView gets a one-shot listener. The next touch restores the normal listener,
                // hides the keyboard, renders the field to a stored PNG, adds the balloon to the
                // sketch and removes the field. That touch is consumed and does not reach the
                // drawing listener.
                touchView.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        touchView.setOnTouchListener(onTouchViewListener);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        String name = onBallonCreateDone(editText);
                        addBallonToSketch(Sketch.this, name);
                        topLayout.removeView(editText);

                        return true;
                    }
                });

            }
        });
    }

    private View getNewEditTextBalloon() {
        // Centred in the parent. The hint is removed on the first text change and is not set back
        // if the text is later cleared.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);


        final LimitedEditText mBallonEditText = new LimitedEditText(this);
        mBallonEditText.setFocusable(true);
        mBallonEditText.setHint(R.string.sketch_balloon_insert_text);

        mBallonEditText.setGravity(Gravity.CENTER_HORIZONTAL);
        mBallonEditText.setTextColor(Color.BLACK);
        mBallonEditText.setVisibility(View.VISIBLE);
        mBallonEditText.bringToFront();
        mBallonEditText.requestFocus();

        mBallonEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mBallonEditText.setHint(null);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mBallonEditText.setLayoutParams(lp);

        return mBallonEditText;
    }

    public String onBallonCreateDone(LimitedEditText mEditText) {
        // Disables editing before copying the field's drawing into a bitmap at scale 1.
        mEditText.clearComposingText();
        mEditText.setEnabled(false);
        mEditText.buildDrawingCache();
        Bitmap balloon = BitmapUtilities.getBitmapFromView(mEditText, 1f, 1f);

        if (balloon != null) {

            try {
                // Names count up per process: balloon0, balloon1 and so on. The counter is
                // incremented before writing, so a failed write still uses up a number.
                String name = INTENT_BALLOON_BITMAP_NAME + BALLOON_NAME_COUNT++;
                FileOutputStream stream = androidFileIO.writeFileInternalStorage(this, name);

                try {
                    // Returns the name only when the PNG was written, and the stream is closed in
                    // every case. On any failure the method returns an empty string.
                    if (balloon.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        return name;
                    }
                } finally {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return "";

    }

    private void addBallonToSketch(Context context, String balloonName) {
        Bitmap balloonBitmap = null;

        // Only a null name is skipped. The file is then read back from internal storage and must
        // decode to a bitmap before loadBalloon runs.
        if (balloonName != null) {

            try {
                InputStream in = androidFileIO.readFileInternalStorage(context, balloonName);
                try {
                    balloonBitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (balloonBitmap != null) {
                // updateBackground toggles the sticker panel, so calling it before and after
                // loading leaves the panel as it was, with the image tab selected.
                updateBackground(BUTTONS.IMAGE);
                this.allowSelectImage = true;
                loadBalloon(balloonBitmap, balloonName);
                updateBackground(BUTTONS.IMAGE);

            }
        }
    }

    /**
     * Applies the filter selected in editor toolbox
     * 
     * @position The position of filter
     */
    private void applyFilter(final int position) {
        // Posted through runOnUiThread, so restore and list taps share one path, and -1 does
        // nothing. The adapter is created if missing so that the position can be resolved.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (position != -1) {
                    if (mPhotoFilterAdapter == null) {
                        mPhotoFilterAdapter = new PhotoFilterAdapter(Sketch.this);
                    }

                    mPhotoFilterAdapter.setAlphaPosition(position);

                    mBitmapPhotoEffect.applyPhotoEffect(imageViewPhoto, mPhotoFilterAdapter.getItem(position));
                }
            }
        });
    }

    /**
     * Applies the background selected in editor toolbox
     * 
     * @position The position of background
     */
    private void applyBackground(final int position) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (position != -1) {
                    if (mBackgroundsAdapter == null) {
                        mBackgroundsAdapter = new SimpleImageAdapter(Sketch.this, SKETCH_BACKGROUNDS_CATEGORY);
                    }

                    // The position is turned into an asset name; when that name is null nothing
                    // changes. The loaded frame replaces the previous one in mBackgroundFrame and
                    // in the background view.
                    backgroundName = mBackgroundsAdapter.getItem(position);

                    if (backgroundName != null) {

                        mBackgroundsAdapter.setAlphaPosition(position);

                        mBackgroundFrame = BitmapUtilities.getBitmapFromAsset(Sketch.this, backgroundName);

                        imageViewBackground.setImageBitmap(mBackgroundFrame);
                    }
                }
            }
        });
    }

    private void createColorPickerDialog() {
        // Any open share_sketch dialog is closed first, because every dialog in this screen uses
        // that id.
        if (DialogManager.isDialogVisible("share_sketch")) {
            DialogManager.dismissDialog("share_sketch");
        }

        mColorPickerView.setColor(palette.getColorSelected());

        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("share_sketch")
                .title(getString(R.string.pick_color)).externalView(mColorPickerView.getView()).viewType(DialogParams.ViewType.CUSTOM)
                .addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                }).addButton(getString(R.string.sketch_balloon_confirmation), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Confirming stores the colour in the palette, repaints the swatch and
                        // recolours the brush list.
                        palette.setColorSelected(mColorPickerView.getSelectedColor());
                        refreshPickerColorView();
                        DialogManager.dismissDialog(dialog);

                        mBrushesAdapter.setBrushesColor(palette.getColorSelected());

                    }
                }).setCancelAction(new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                }).setDismissAction(new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                }).build();

        DialogManager.createDialog(params);
    }

    private void refreshPickerColorView() {
        // Does nothing until the swatch view exists. Otherwise it repaints the shared drawable in
        // the palette colour and sets it as the swatch background.
        if (imageViewColor != null && mDrawable != null && palette != null) {
            mDrawable.getPaint().setColor(palette.getColorSelected());
            mDrawable.setCornerRadius(VIEW_COLOR_RADIUS);

            Utils.setBackgroundDrawable(imageViewColor, mDrawable);
        }
    }

    private void createDialogErrorMessage() {
        if (DialogManager.isDialogVisible("share_sketch")) {
            DialogManager.dismissDialog("share_sketch");
        }

        // Shown from onCreate when the photo could not be read. It only informs the user and
        // offers a single cancel button.
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("share_sketch")
                .title(getString(R.string.sketch)).message(getString(R.string.sketch_open_image_failed))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareSketch))
                .addButton(WmcApplication.getContext().getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                }).setCancelAction(new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                }).setDismissAction(new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                }).build();

        DialogManager.createDialog(params);
    }

    private void createBackgroundPickerDialog() {
        if (DialogManager.isDialogVisible("share_sketch")) {
            DialogManager.dismissDialog("share_sketch");
        }

        // The picker opens on white, matching the canvas generated in onCreate.
        mColorPickerView.setColor(Color.WHITE);

        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("share_sketch")
                .title(getString(R.string.pick_color)).externalView(mColorPickerView.getView()).viewType(DialogParams.ViewType.CUSTOM)
                .addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                }).addButton(getString(R.string.sketch_balloon_confirmation), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Confirming regenerates the canvas file in the chosen colour, marks the
                        // image as not empty in the intent and starts a new scale thread for it.
                        createEmptyBackground(mColorPickerView.getSelectedColor());

                        isEmptyImage = false;

                        getIntent().putExtra(photoUrlKey, photoPath);
                        getIntent().putExtra(photoEmptyKey, isEmptyImage);

                        BitmapThreadScaleSavePhoto t = new BitmapThreadScaleSavePhoto(Sketch.this, androidFileIO, photoPath, photoName);
                        t.start();

                        photoScaled = true;

                        DialogManager.dismissDialog(dialog);
                    }
                }).setCancelAction(new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                }).setDismissAction(new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                }).build();

        DialogManager.createDialog(params);
    }

    private void createEmptyBackground(int color) {
        FileOutputStream fout = null;
        Bitmap bitmap = null;

        // Creates the folder if needed and deletes any previous canvas file before writing.
        File whiteBackgroundFolder = new File(photoEmptyDirectory);
        whiteBackgroundFolder.mkdirs();

        File whiteBackground = new File(whiteBackgroundFolder.getPath() + photoEmptyName);

        if (whiteBackground.exists()) {
            whiteBackground.delete();
        }

        try {
            fout = new FileOutputStream(whiteBackground);
            // RGB_565 stores no alpha channel, so the canvas is opaque whatever alpha the colour
            // has.
            bitmap = Bitmap.createBitmap(EMPTY_PHOTO_SIZE_WIDTH, EMPTY_PHOTO_SIZE_HEIGHT, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(color);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
        } catch (IOException e) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Could not create an empty background: " + e.getMessage());

            if (whiteBackgroundFolder.exists()) {
                whiteBackgroundFolder.delete();
            }
        } catch (OutOfMemoryError e) {
            // retry with a background of half the size
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Out of memory: " + e.getMessage());
            // With the default sizes, half size is 384x512.
            bitmap = Bitmap.createBitmap(EMPTY_PHOTO_SIZE_WIDTH / 2, EMPTY_PHOTO_SIZE_HEIGHT / 2, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(color);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
        } finally {
            if (fout != null) {
                try {
                    fout.flush();
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // photoPath is set to the file path whatever the outcome, so the caller measures that
            // file next.
            photoPath = whiteBackground.getPath();

            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    private static void updateMaxImageSize() {
        // Heap tiers: up to 24 MB gives 256 and a 192x256 canvas; 25 to 32 MB gives 512 and
        // 384x512. Above 32 MB the fields keep their current values, which are 1024 and 768x1024
        // unless lowered earlier. Example: a 32 MB heap selects the middle tier.
        long heapSize = Runtime.getRuntime().maxMemory();
        int heapSizeMB = (int) (heapSize / (1024 * 1024));

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Heap Size: " + heapSizeMB + "MB");

        if (heapSizeMB <= 24) {
            // low memory
            MAXIMUM_PHOTO_SIZE = 256;
            EMPTY_PHOTO_SIZE_WIDTH = 192;
            EMPTY_PHOTO_SIZE_HEIGHT = 256;
        } else if (heapSizeMB <= 32 && heapSizeMB > 24) {
            // mid memory
            MAXIMUM_PHOTO_SIZE = 512;
            EMPTY_PHOTO_SIZE_WIDTH = 384;
            EMPTY_PHOTO_SIZE_HEIGHT = 512;
        }
    }

    /**
     * Refreshes the tiers before returning, so callers get the limit that fits the current heap.
     */
    public static int getMaxPhotoSize() {
        updateMaxImageSize();
        return MAXIMUM_PHOTO_SIZE;
    }
}
