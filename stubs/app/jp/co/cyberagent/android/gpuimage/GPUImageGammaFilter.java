// Stand-in for the GPUImage 1.x library (jp.co.cyberagent.android.gpuimage), which is not served:
// filters are kept but not applied; the image is shown and saved as it is.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGammaFilter extends GPUImageFilter {
    public GPUImageGammaFilter(float gamma) {
    }
}
