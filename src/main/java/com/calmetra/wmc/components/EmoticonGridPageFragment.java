/*
 * Shows one pager page: a GridView over the emoticon or sticker list it was given, with taps
 * reported to the selection listener. All state comes from the setters called by newInstance, not
 * from the arguments Bundle. A page built any other way keeps mPosition at -1 and returns no view
 * from onCreateView.
 */
package com.calmetra.wmc.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calmetra.wmc.WmcApplication;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

public class EmoticonGridPageFragment extends Fragment {

    private List<Emoticon> mEmoticons;

    private IEmoticonSelectedListener mEmoticonSelectedListener;

    /**
     * -1 means no position was set, and onCreateView then returns null.
     */
    private int mPosition = -1;

    private EmoticonGrid.EmoticonsGridAdapter mGridAdapter;

    private EmoticonGrid mEmoticonGrid;


    public static EmoticonGridPageFragment newInstance(int position,
                                                       List<Emoticon> list,
                                                       EmoticonGrid.EmoticonsGridAdapter emoticonsGridAdapter,
                                                       EmoticonGrid emoticonGrid,
                                                       IEmoticonSelectedListener emoticonSelectedListener) {


        EmoticonGridPageFragment fragment = new EmoticonGridPageFragment();
        fragment.setEmoticons(list);
        fragment.setPosition(position);
        fragment.setGridAdapter(emoticonsGridAdapter);
        fragment.setEmoticonSelectedListener(emoticonSelectedListener);
        fragment.setEmoticonGrid(emoticonGrid);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView gv = null;


        if(mPosition != -1) {
            // The sticker layout is used only for the adapter's last page while stickers are
            // enabled. With 6 pages, page 5 gets stickers_table. After hideStickers drops the
            // count to 5, page 4 is last but the flag is false, so it gets emoticons_table.
            if (mPosition == getGridAdapter().getCount() - 1 && EmoticonGrid.areStickersEnabled()) {
                gv = (GridView)LayoutInflater.from(WmcApplication.getContext()).inflate(R.layout.stickers_table, container, false);
            } else {
                gv = (GridView) LayoutInflater.from(WmcApplication.getContext()).inflate(R.layout.emoticons_table, container, false);
            }

            if (gv != null) {
                gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                        // Taps past the end of the list, or with no listener, are ignored.
                        // Stickers are reported without refreshing the pager.
                        if (pos < mEmoticons.size() && mEmoticonSelectedListener != null) {
                            if (mEmoticons.get(pos).getExpressions()[0] != null && mEmoticons.get(pos).getExpressions()[0].equals(".png")) {
                                mEmoticonSelectedListener.onSelectSticker(mEmoticons.get(pos));
                            } else {
                                if (mEmoticons != null && getGridAdapter() != null) {

                                    mEmoticonSelectedListener.onSelectEmo(mEmoticons.get(pos));
                                    // Makes the pager ask getItemPosition again, which rebuilds
                                    // the recents page so the chosen emoticon appears there.
                                    getGridAdapter().notifyDataSetChanged();

                                }
                            }


                        }
                    }
                });


                // Cells share the grid's static bitmap cache, so sticker bitmaps decoded on one
                // page are reused by later pages.
                gv.setAdapter(new EmoticonCellGridViewAdapter(mEmoticonGrid.getMemoryCache(), mEmoticons));
            }
        }

        return gv;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    public void setEmoticons(List<Emoticon> emoticons) {
        this.mEmoticons = emoticons;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public void setGridAdapter(EmoticonGrid.EmoticonsGridAdapter mGridAdapter) {
        this.mGridAdapter = mGridAdapter;
    }

    public void setEmoticonSelectedListener(IEmoticonSelectedListener mEmoticonSelectedListener) {
        this.mEmoticonSelectedListener = mEmoticonSelectedListener;
    }

    public void setEmoticonGrid(EmoticonGrid emoticonGrid) {
        this.mEmoticonGrid = emoticonGrid;
    }

    public int getPosition() {
        return mPosition;
    }

    public EmoticonGrid.EmoticonsGridAdapter getGridAdapter() {
        return mGridAdapter;
    }
}
