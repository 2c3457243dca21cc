/*
 * Stages of a panorama: taking, stitching, displaying, or none.
 */
package panorama;

public enum PanoramaState {
    PANO_TAKING,
    PANO_STITCHING,
    PANO_DISPLAYING,
    NONE;
    PanoramaState()
    {

    }
}
