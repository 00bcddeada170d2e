/*
 * Describes one capture input: size, input format, output formats, in-memory flag and two edges,
 * fixed at construction, plus surfaces that are assigned afterwards.
 */
package imagepipeline;

import android.util.Size;
import camera.FixedSurface;
import edge.Edge;
import java.util.List;

public class CaptureInput {
    public final Size size;
    public final int inputFormat;
    public final List<Integer> outputFormats;
    public final boolean isInMemoryEnabled;
    public final Edge primaryEdge;
    public final Edge secondaryEdge;
    /**
     * Null until assigned after construction; the secondary surface may stay null.
     */
    public FixedSurface surface;
    public FixedSurface secondarySurface;
    public FixedSurface postviewSurface;

    public CaptureInput(Size size, int inputFormat, List<Integer> outputFormats, boolean isInMemoryEnabled,
            Edge primaryEdge, Edge secondaryEdge) {
        this.size = size;
        this.inputFormat = inputFormat;
        this.outputFormats = outputFormats;
        this.isInMemoryEnabled = isInMemoryEnabled;
        this.primaryEdge = primaryEdge;
        this.secondaryEdge = secondaryEdge;
    }
}
