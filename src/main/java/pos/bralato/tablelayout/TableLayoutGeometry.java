/*
 * Static geometry for table layout objects: which types are explicit shapes, their default sizes,
 * how rotated local points map to layout coordinates, hit testing, and chair placement. point and
 * contains share one pivot rule. Explicit types rotate about their local origin at (tx, ty), and
 * all other types rotate about their center. contains undoes point's transform and then checks
 * bounds. chairs returns positions in the same unrotated local coordinates that point takes.
 */
package pos.bralato.tablelayout;

import java.util.ArrayList;
import java.util.List;

/** Geometry helpers for table layout objects. */
public final class TableLayoutGeometry {
    private TableLayoutGeometry() {}

    public static boolean explicit(String type) {
        return "square".equals(type) || "rectangle".equals(type)
                || "circle".equals(type) || "oval".equals(type)
                || "separator".equals(type);
    }

    public static boolean round(String type) {
        return "circle".equals(type) || "oval".equals(type);
    }

    /**
     * Explicit shapes default to a 92×92 square; other types default to 130 wide by 42 high.
     */
    public static float baseWidth(boolean explicit) {
        return explicit ? 92f : 130f;
    }

    public static float baseHeight(boolean explicit) {
        return explicit ? 92f : 42f;
    }

    /**
     * Rotates the local point about the pivot (left, top) and then translates it by (tx, ty).
     * Example: a non-explicit 130×42 at 90° with local (0, 0) has pivot (65, 21). The offset (-65,
     * -21) rotates to (21, -65), giving (tx+86, ty-44).
     */
    public static float[] point(float tx, float ty, float width, float height,
                                float angle, String type, float x, float y) {
        float left = explicit(type) ? 0f : width / 2f;
        float top = explicit(type) ? 0f : height / 2f;
        double radians = Math.toRadians(angle);
        return new float[]{
                tx + left + (float) ((x - left) * Math.cos(radians)
                        - (y - top) * Math.sin(radians)),
                ty + top + (float) ((x - left) * Math.sin(radians)
                        + (y - top) * Math.cos(radians))
        };
    }

    public static boolean contains(float tx, float ty, float width, float height,
                                   float angle, String type, float x, float y) {
        float left = explicit(type) ? 0f : width / 2f;
        float top = explicit(type) ? 0f : height / 2f;
        // The negated angle inverts the rotation that point applies.
        double radians = Math.toRadians(-angle);
        float localX = left + (float) ((x - tx - left) * Math.cos(radians)
                - (y - ty - top) * Math.sin(radians));
        float localY = top + (float) ((x - tx - left) * Math.sin(radians)
                + (y - ty - top) * Math.cos(radians));
        // A non-positive size never contains anything. Rejecting it here also keeps the ellipse
        // test below from dividing by zero.
        if (width <= 0f || height <= 0f || localX < 0f
                || localY < 0f || localX > width || localY > height) {
            return false;
        }
        if (!round(type)) return true;
        // Maps the ellipse onto the unit circle. The 1.00001 tolerance accepts rim points despite
        // float rounding.
        float normalizedX = (localX - width / 2f) / (width / 2f);
        float normalizedY = (localY - height / 2f) / (height / 2f);
        return normalizedX * normalizedX + normalizedY * normalizedY <= 1.00001f;
    }

    /**
     * Each entry is {x, y, facing degrees}, and count is clamped to 0..24. Round shapes get evenly
     * spaced chairs 10 units outside the ellipse, starting at the top with facing 0. For
     * rectangles, each chair goes to the side whose spacing would stay widest after adding it, and
     * ties keep the lower side index: top, right, bottom, left. Example: 130×42 with 4 chairs
     * fills top, bottom, top, bottom, so each of those sides gets 2.
     */
    public static List<float[]> chairs(float width, float height, String type, int count) {
        List<float[]> result = new ArrayList<>();
        int chairCount = Math.max(0, Math.min(24, count));
        if (round(type)) {
            for (int i = 0; i < chairCount; i++) {
                // chairCount is at least 1 inside this loop, so the division is safe.
                double angle = -Math.PI / 2 + 2 * Math.PI * i / chairCount;
                result.add(new float[]{
                        width / 2f + (width / 2f + 10f) * (float) Math.cos(angle),
                        height / 2f + (height / 2f + 10f) * (float) Math.sin(angle),
                        (float) Math.toDegrees(angle) + 90f
                });
            }
            return result;
        }
        int[] sideCounts = new int[4];
        float[] sideLengths = {width, height, width, height};
        for (int i = 0; i < chairCount; i++) {
            int side = 0;
            for (int index = 1; index < 4; index++) {
                // The strict > keeps the earlier side on ties, which makes the distribution
                // deterministic.
                if (sideLengths[index] / (sideCounts[index] + 1)
                        > sideLengths[side] / (sideCounts[side] + 1)) {
                    side = index;
                }
            }
            sideCounts[side]++;
        }
        for (int side = 0; side < sideCounts.length; side++) {
            for (int index = 0; index < sideCounts[side]; index++) {
                // Spaces chairs evenly with equal end margins; two chairs land at 1/3 and 2/3 of
                // the side.
                float step = (index + 1f) / (sideCounts[side] + 1f);
                float[] position = side == 0
                        ? new float[]{step * width, -10f, 0f}
                        : side == 1
                        ? new float[]{width + 10f, step * height, 90f}
                        : side == 2
                        ? new float[]{step * width, height + 10f, 180f}
                        : new float[]{-10f, step * height, 270f};
                result.add(position);
            }
        }
        return result;
    }
}
