/*
 * Adapts the current Palette's brush settings to the values DrawArea queries, and turns each
 * finished stroke into a Line or Brush figure added to the Draw. Every query reads the palette
 * afresh, so setPalette and setDraw take effect on the next call.
 */
package com.calmetra.wmc.sketch.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.calmetra.wmc.sketch.Brush;
import com.calmetra.wmc.sketch.Draw;
import com.calmetra.wmc.sketch.Line;
import com.calmetra.wmc.sketch.PaintBrush;
import com.calmetra.wmc.sketch.Palette;
import com.calmetra.wmc.sketch.PointF2D;
import com.calmetra.wmc.sketch.Size2D;
import com.calmetra.wmc.sketch.ui.Sketch;

import java.util.ArrayList;

public class DrawAttributes implements
        DrawArea.onDrawAttributes {

    private static final String TAG = "DrawAttributes";
    private Sketch sketch = null;
    private Palette palette = null;
    private Draw draw = null;

    public DrawAttributes(Sketch sketch, Draw draw, Palette palette) {
        super();
        this.sketch = sketch;
        this.draw = draw;
        this.palette = palette;
    }

    @Override
    public boolean isRubber() {
        return palette.getBrushType() == PaintBrush.RUBBER;
    }

    @Override
    public boolean isCustomBrush() {
        return palette.getBrushType() == PaintBrush.CUSTOM_BRUSH;
    }

    @Override
    public int getStampId() {
        // Brushes other than the custom brush report stamp id 0.
        return palette.getBrushType() == PaintBrush.CUSTOM_BRUSH ? palette.getStampId() : 0;
    }

    @Override
    public int color() {
        // The rubber reports a transparent colour; its erasing comes from the CLEAR mode in
        // DrawArea.
        return palette.getBrushType() == PaintBrush.RUBBER ? Color.TRANSPARENT : palette.getColorSelected();
    }

    @Override
    public int getAlpha() {
        // The marker is fixed at 127, about half opacity, and the rubber at 0; other brushes
        // multiply the stamp opacity by 25.5, so 10 gives 255 and 4 gives 102.
        return palette.getBrushType() == PaintBrush.MARKER ? 127 : (palette.getBrushType() == PaintBrush.RUBBER ? 0
                : ((palette.getBrushType() != PaintBrush.CUSTOM_BRUSH && palette.getBrushType() != PaintBrush.PENCIL) ? (int) (palette.getStampOpacity() * 25.5) : ((int) (palette.getStampOpacity() * 25.5))));
    }

    @Override
    public float strokeWidth() {
        // The rubber is 2.5 times wider than the palette width, e.g. 8 becomes 20.
        return palette.getBrushType() == PaintBrush.RUBBER ? (palette.getStrokeWidth() * 2.5f) : palette.getStrokeWidth();
    }

    @Override
    public int stampWidth() {
        // A stamp size setting n gives (n + 1) × 10 pixels, e.g. 2 gives 30; other brushes get 0.
        return palette.getBrushType() == PaintBrush.CUSTOM_BRUSH ? (palette.getStampWidth() + 1) * 10 : 0;
    }

    @Override
    public Paint.Style getStrokeStyle() {
        return Paint.Style.STROKE;
    }

    @Override
    public Boolean isPainting() {
        // Only custom brushes can be non-painting; every other brush reports true.
        return palette.getBrushType() == PaintBrush.CUSTOM_BRUSH ? palette.getIsPainting() : Boolean.valueOf(true);
    }

    @Override
    public Paint.Join getJoinStyle() {
        return Paint.Join.ROUND;
    }

    @Override
    public void onLineDrawn(ArrayList<PointF2D> points, Paint paint) {
        draw.addFigure(new Line(points, paint));
    }

    @Override
    public void onBrushDrawn(ArrayList<PointF2D> positions, int color, int opacity, int resourceID, int brushSize, Boolean isPainting, Context ctx) {
        draw.addFigure(new Brush(positions, color, opacity, resourceID, brushSize, isPainting, ctx));
    }

    @Override
    public Size2D referenceSize() {
        // The reference size comes from the sketch; DrawArea treats null as no scaling.
        return this.sketch.getReferenceImageSize();
    }

    public void setDraw(Draw draw) {
        this.draw = draw;
    }

    public void setPalette(Palette palette) {
        this.palette = palette;
    }
}
