// Stand-in for the GPUImage 1.x library (jp.co.cyberagent.android.gpuimage), which is not served:
// filters are kept but not applied; the image is shown and saved as it is.
package jp.co.cyberagent.android.gpuimage;

/**
 * A filter of the image. The stand-in draws nothing, so every filter leaves the image as it is.
 */
public class GPUImageFilter {
    public GPUImageFilter() {
    }
}
