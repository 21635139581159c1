/*
 * Draws an avatar for one or more chat participants, using settings from a Builder: a single
 * contact photo, an initials tile, a group placeholder, or a grid of up to four bays built into
 * one bitmap. applyParams stores the settings and draws at once if the view already has a size;
 * otherwise onSizeChanged starts the drawing when the view first gets laid out. Before drawing
 * photos, ensurePhotosExist counts the photo loads still pending for cached contacts. It runs the
 * drawing step once all of them have resolved, which can happen later on the UI thread through the
 * Builder's activity. Initials tiles take their background from a per-participant color map that
 * is rebuilt on each draw.
 */
package com.calmetra.wmc.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import pt.vodafone.ephoneonenet.R;

public class AvatarImageView extends ImageView {

    /**
     * Default bay cap. Builder has no setter for the maximum, so a grid always shows at most four
     * bays.
     */
    private static final int MAX_PARTICIPANTS = 4;

    /**
     * Text size is half the smaller bay side, so a 100x80 bay gets 40px text.
     */
    private static final float TEXT_SIZE_RATIO = 0.5f;

    /**
     * Shared between the loop in ensurePhotosExist and the photo-load callbacks, and lowered only
     * through the synchronized decrementPending.
     */
    private int mPendingAvatars = 0;

    private Builder mParams;

    private LayoutInflater mInflater;

    /**
     * Keyed by participant username and reallocated in every startParams call.
     */
    private Map<String, Integer> mAvatarColors;

    public AvatarImageView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        // Redraws only on the first change away from a zero dimension, so later resizes keep the
        // bitmap that was already drawn.
        if (mParams != null && (oldHeight == 0 || oldWidth == 0)) {
            startParams();
        }
    }

    public void applyParams(Builder params) {
        mParams = params;
        // Bitmap.createBitmap rejects zero sizes, so before layout the drawing is left to
        // onSizeChanged.
        if (getHeight() > 0 && getWidth() > 0) {
            startParams();
        }
    }

    private void startParams() {
        // Returns without drawing when there is no activity, no mode or no participants, which
        // leaves the current image in place.
        if (mParams == null || mParams.getActivity() == null || mParams.getMode() == null
                || mParams.getParticipantsCount() <= 0) {
            return;
        }

        mAvatarColors = ChatUtils.allocateColors(mParams.getParticipants(),
                                                 mParams.getParticipantsCount(),
                                                 mParams.getMaxParticipants());

        // Letter modes share the plain draw paths; they differ only through allowLetters when a
        // contact's photo is the default one.
        switch (mParams.getMode()) {
            case NORMAL:
            case NORMAL_LETTERS:
                drawNormal();
                break;

            case GRID:
            case GRID_LETTERS:
                drawGrid();
                break;
        }
    }

    private void drawNormal() {
        // In normal mode, several participants show the group placeholder right away, without
        // loading any photos.
        if (mParams.getParticipantsCount() > 1) {
            setImageResource(mParams.getGroupPlaceholder());
        } else {
            ensurePhotosExist(new Runnable() {
                @Override
                public void run() {
                    drawSingleContact();
                }
            });
        }
    }

    private void drawGrid() {
        ensurePhotosExist(new Runnable() {
            @Override
            public void run() {
                // A grid with one participant falls back to drawing that single contact.
                if (mParams.getParticipantsCount() == 1) {
                    drawSingleContact();
                } else {
                    setGridAvatar();
                }
            }
        });
    }

    private void drawSingleContact() {
        // Only the first participant is used.
        URI peer = mParams.getParticipants().get(0);
        Contact contact = ContactUtils.getCachedContact(peer.getUsername());

        if (contact != null) {
            ContactPhotoBitmap avatar = ContactManager.getInstance().getContactPhoto(contact.getId(),
                                                                                     true,
                                                                                     null);
            // Only the cached photo is read here (null callback). Initials are tried when there is
            // no photo, or when the photo is the default and the mode allows letters; otherwise
            // the photo is shown even if it is the default.
            if (avatar == null
                    || (avatar.isDefault() && mParams.getMode().allowLetters())) {
                Bitmap thumb = getLettersAvatar(contact, peer, 0, getHeight(), getWidth());
                if (thumb != null) {
                    setImageBitmap(thumb);
                } else {
                    setImageBitmap(getSinglePlaceholder());
                }
            } else {
                setImageBitmap(avatar.getAvatar());
            }
        } else {
            // Even without a cached contact, the name resolved from the URI may still produce
            // initials.
            Bitmap letters = getLettersAvatar(contact, peer, 0, getHeight(), getWidth());
            if (letters != null) {
                setImageBitmap(letters);
            } else {
                setImageBitmap(getSinglePlaceholder());
            }
        }
    }

    private void ensurePhotosExist(final Runnable postAction) {
        // The counter starts at the number of bays plus one for this loop. It drops for each
        // uncached contact, each photo returned at once, each load callback, and once after the
        // loop. postAction runs here only if everything resolved by the end of the loop.
        // Otherwise it is posted to the UI thread by the callback that reaches zero. Example:
        // 3 bays with one uncached contact, one returned photo and one loading leave 1 pending
        // after the loop, and that callback then runs postAction.
        final int gridBays = Math.min(mParams.getParticipantsCount(), mParams.getMaxParticipants());
        mPendingAvatars = gridBays + 1;

        for (int i = 0; i < gridBays; i++) {
            Contact contact = ContactUtils.getCachedContact(mParams.getParticipants()
                                                                   .get(i)
                                                                   .getUsername());
            if (contact == null) {
                decrementPending();
            } else {
                ContactPhotoBitmap avatar = ContactManager.getInstance()
                                                          .getContactPhoto(contact.getId(),
                                                                           true,
                                                                           new IContactPhotoLoadedCallback() {
                                                                               @Override
                                                                               public void onPhotoLoaded(long contactId) {
                                                                                   // The callback can run off the UI thread, so
                                                                                   // postAction is posted through the activity; with no
                                                                                   // activity it does not run.
                                                                                   if (decrementPending()
                                                                                           && mParams.getActivity() != null) {
                                                                                       mParams.getActivity()
                                                                                              .runOnUiThread(postAction);
                                                                                   }
                                                                               }
                                                                           });
                if (avatar != null) {
                    decrementPending();
                }
            }
        }

        if (decrementPending()) {
            postAction.run();
        }
    }

    /**
     * Returns true only for the decrement that lands exactly on zero, so postAction runs once for
     * each time the counter is reset.
     */
    private synchronized boolean decrementPending() {
        mPendingAvatars--;
        return mPendingAvatars == 0;
    }

    private void setGridAvatar() {
        // Recomputes the same bay count as ensurePhotosExist. The RGB_565 container has no alpha,
        // so any area not covered by a bay stays opaque.
        final int gridBays = Math.min(mParams.getParticipantsCount(), mParams.getMaxParticipants());
        Bitmap container = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(container);

        for (int i = 0; i < gridBays; i++) {
            int[] size = getBaySize(i, gridBays);
            int[] position = getBayPosition(i, gridBays);
            Bitmap thumb;

            // if this is the last bay and we have more participants than other bays
            if (i == gridBays - 1 && mParams.getParticipantsCount() > gridBays) {
                String text = getContext().getString(R.string.recent_more_x_participants,
                                                     (mParams.getParticipantsCount() - gridBays) + 1);
                // White tells getRenderedText to keep the layout's own background.
                thumb = getRenderedText(text, Color.WHITE, size[0], size[1]);
            } else {
                URI peer = mParams.getParticipants().get(i);
                Contact contact = ContactUtils.getCachedContact(peer.getUsername());

                if (contact != null) {
                    ContactPhotoBitmap avatar = ContactManager.getInstance()
                                                              .getContactPhoto(contact.getId(),
                                                                               true,
                                                                               null);
                    if (avatar == null
                            || (avatar.isDefault() && mParams.getMode().allowLetters())) {
                        thumb = getLettersAvatar(contact, peer, i, size[0], size[1]);
                        if (thumb == null) {
                            thumb = scaleCenterCrop(getSinglePlaceholder(), size[0], size[1]);
                        }
                    } else {
                        thumb = scaleCenterCrop(avatar.getAvatar(), size[0], size[1]);
                    }
                } else { // default avatar or letters
                    thumb = getLettersAvatar(null, peer, i, size[0], size[1]);
                    if (thumb == null) {
                        thumb = scaleCenterCrop(getSinglePlaceholder(), size[0], size[1]);
                    }
                }
            }

            canvas.drawBitmap(thumb, position[0], position[1], null);
            // The thumb's pixels are now drawn into the container, so it is recycled at once; only
            // the container is kept.
            thumb.recycle();
        }

        setImageBitmap(container);
    }

    private Bitmap getSinglePlaceholder() {
        // -1 means no custom placeholder was set, and the default photo from ContactManager for id
        // -1 is used instead.
        return mParams.getSinglePlaceholder() != -1
            ? BitmapFactory.decodeResource(getResources(), mParams.getSinglePlaceholder())
            : ContactManager.getInstance().getContactPhoto(-1L, true, null).getAvatar();
    }

    private Bitmap getLettersAvatar(Contact contact, URI peer, int bayIndex, int height, int width) {
        Bitmap bitmap = null;
        // The name comes from the peer URI. A missing name, or one that is a valid phone number,
        // returns null, and the caller falls back to the placeholder.
        String displayName = ContactUtils.getContactName(peer);

        if (displayName != null && !PhoneNumberUtils.isValidNumber(displayName)) {
            // Characters other than ASCII letters, digits and spaces are removed and whitespace is
            // collapsed. For example, "Ana-Maria  de Sousa" becomes "AnaMaria de Sousa" and gives
            // the initials "AS".
            displayName = displayName.replaceAll("[^a-zA-Z0-9 ]", "").replaceAll("\\s+", " ").trim();
            String[] names = displayName.split(" ");

            String firstName = names.length > 0 ? names[0] : null;
            // The surname is the last word, and only when there are at least two words; a single
            // word gives a single initial.
            String surname = names.length > 1 ? names[names.length - 1] : null;

            StringBuilder initials = new StringBuilder();
            // A first word that is itself a valid number adds no initial, but the surname gets no
            // such check.
            if (!TextUtils.isEmpty(firstName) && !PhoneNumberUtils.isValidNumber(firstName)) {
                initials.append(Character.toUpperCase(firstName.charAt(0)));
            }

            if (!TextUtils.isEmpty(surname)) {
                initials.append(Character.toUpperCase(surname.charAt(0)));
            }

            if (initials.length() != 0) {
                int color;
                // The virtual self entry in a group uses the fixed self color instead of an
                // allocated one.
                if (!ChatUtils.isGroupChatVirtualSelf(peer.getUsername())) {
                    color = mAvatarColors.get(peer.getUsername());
                } else {
                    color = WmcApplication.getContext().getResources()
                                          .getColor(R.color.wb_avatar_colors_self);
                }
                bitmap = getRenderedText(initials, color, height, width);
            }
        }

        return bitmap;
    }

    private Bitmap getRenderedText(CharSequence str, int backgroundColor, int height, int width) {
        // Inflates a new layout on each call, lays it out at exactly width by height, and draws it
        // into a new RGB_565 bitmap that the caller owns.
        View container = mInflater.inflate(R.layout.recent_participants_number, null, false);

        if (backgroundColor != Color.WHITE) {
            container.setBackgroundColor(backgroundColor);
        }

        TextView textView = (TextView) container.findViewById(R.id.tv_particpants_number);
        float textSize = Math.min(height, width) * TEXT_SIZE_RATIO;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(str);

        int spec = MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        container.measure(spec, spec);
        // Layout is forced to the target size whatever the measure pass reported.
        container.layout(0, 0, width, height);

        Bitmap bmpTextView = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmpTextView);
        container.draw(canvas);
        return bmpTextView;
    }

    /**
     * Returns {height, width}. Two bays are full height and half width; with three, bay 1 is full
     * height and bays 0 and 2 are quarters; with four, all are quarters; other counts give 0x0.
     * For a 100x100 view with 3 bays, the sizes are 50x50, 100x50 and 50x50.
     */
    private int[] getBaySize(int bayIndex, int gridBays) {
        int[] size;

        switch (gridBays) {
            case 2:
                size = new int[]{
                                 getHeight(), getWidth() / 2
                };
                break;

            case 3:
                if (bayIndex == 1) {
                    size = new int[]{
                                     getHeight(),
                                     getWidth() / 2
                    };
                } else {
                    size = new int[]{
                                     getHeight() / 2,
                                     getWidth() / 2
                    };
                }
                break;

            case 4:
                size = new int[]{
                                 getHeight() / 2,
                                 getWidth() / 2
                };
                break;

            default:
                size = new int[]{
                                 0, 0
                };
                break;
        }

        return size;
    }

    /**
     * The position depends on the bay index: bay 0 at the origin, bay 1 offset by half the height
     * in the first value, bay 2 by half the width in the second, and bay 3 by both. The pair is
     * used as drawBitmap's left and top.
     */
    private int[] getBayPosition(int bayIndex, int gridBays) {
        int[] position;

        switch (bayIndex) {
            case 0:
                position = new int[]{
                                     0, 0
                };
                break;

            case 1:
                position = new int[]{
                                     getHeight() / 2,
                                     0
                };
                break;

            case 2:
                if (bayIndex == 3) {
                    position = new int[]{
                                         getHeight() / 2,
                                         getWidth() / 2
                    };
                } else {
                    position = new int[]{
                                         0,
                                         getWidth() / 2
                    };
                }
                break;

            case 3:
                position = new int[]{
                                     getHeight() / 2,
                                     getWidth() / 2
                };
                break;

            default:
                position = new int[]{
                                     0, 0
                };
                break;
        }

        return position;
    }

    private Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceHeight = source.getHeight();
        int sourceWidth = source.getWidth();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        // For example, a 200 wide by 100 high source cropped to 50x50 gives xScale 0.25 and yScale
        // 0.5, so scale 0.5. That yields a 100x50 image at left -25, which keeps the middle 50
        // columns.
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if
        // the scaled bitmap should be centered in the new size
        // given by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap will now
        // be
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        // The result uses the source's config, and the source itself is not recycled here.
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }

    /**
     * Collects the mode, activity, participants (nulls are skipped) and placeholders. Defaults are
     * no single placeholder (-1) and a group placeholder taken from a theme attribute.
     */
    public static class Builder {

        private Mode mMode = Mode.NORMAL;

        private int mMaxParticipants = MAX_PARTICIPANTS;

        private List<URI> mParticipants = new ArrayList<>();

        private int mSinglePlaceholder = -1;

        /**
         * Resolved when each Builder is created.
         */
        private int mGroupPlaceholder = AbstractFragActivity.getAttributeId(R.attr.groupChatIMAvatar);

        private Activity mActivity;

        /**
         * A null mode or activity makes startParams draw nothing.
         */
        public Builder(Activity activity, Mode mode) {
            this.mActivity = activity;
            this.mMode = mode;
        }

        public Builder addParticipant(URI participant) {
            if (participant != null) {
                mParticipants.add(participant);
            }
            return this;
        }

        public Builder addParticipants(Collection<URI> participants) {
            if (participants != null) {
                mParticipants.addAll(participants);
            }
            return this;
        }

        public Builder setSinglePlaceholder(int placeholder) {
            this.mSinglePlaceholder = placeholder;
            return this;
        }

        public Builder setGroupPlaceholder(int placeholder) {
            this.mGroupPlaceholder = placeholder;
            return this;
        }

        public Activity getActivity() {
            return this.mActivity;
        }

        public Mode getMode() {
            return this.mMode;
        }

        public List<URI> getParticipants() {
            // Returns the live list, so changes made by callers affect later draws.
            return this.mParticipants;
        }

        public int getParticipantsCount() {
            return this.mParticipants != null ? this.mParticipants.size() : 0;
        }

        public int getSinglePlaceholder() {
            return this.mSinglePlaceholder;
        }

        public int getGroupPlaceholder() {
            return this.mGroupPlaceholder;
        }

        public int getMaxParticipants() {
            return this.mMaxParticipants;
        }

    }

    /**
     * allowLetters decides whether a contact's default photo is replaced by an initials tile.
     */
    public enum Mode {
        NORMAL(false),
        NORMAL_LETTERS(true),
        GRID(false),
        GRID_LETTERS(true);

        private boolean mAllowLetters = false;

        Mode(boolean allowLetters) {
            this.mAllowLetters = allowLetters;
        }

        public boolean allowLetters() {
            return mAllowLetters;
        }
    }

}
