/*
 * Parses an optional JSON label style for a table object and supplies the geometry used to size
 * and place that label. parse turns a JSON string into an immutable instance, or null when nothing
 * usable is present. jsonText pulls the "label_style" object's text out of a styles object, in the
 * form parse accepts. font, exit, outsideOffset and rotate work out the label's size and offset,
 * and outsideOffset uses exit to measure how far a ray from a box's center travels before it
 * leaves the box.
 */
package pos.bralato.tablelayout;

import org.json.JSONObject;

public final class TableLabelStyle {
    public final String position;
    public final float angle;
    public final int distance;
    /**
     * A null value means font() derives the size from the object's dimensions.
     */
    public final Integer fontSize;

    private TableLabelStyle(String position, float angle, int distance, Integer fontSize) {
        this.position = position;
        this.angle = angle;
        this.distance = distance;
        this.fontSize = fontSize;
    }

    /**
     * Returns null on blank input, malformed JSON, or when none of the four keys yields a usable
     * value. Example: {"angle":400,"distance":-5} gives angle 360, distance 0, position null and
     * fontSize null.
     */
    public static TableLabelStyle parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(json);
            Object rawPosition = root.opt("position");
            // Position is kept only when it is exactly "inside" or "outside"; any other value,
            // including other types, counts as absent.
            String position = ("inside".equals(rawPosition) || "outside".equals(rawPosition))
                    ? (String) rawPosition
                    : null;
            Double angle = number(root.opt("angle"));
            Double distance = number(root.opt("distance"));
            Double fontSize = number(root.opt("font_size"));
            // Returns null rather than an all-default style, so a style with no usable keys is
            // treated like no style at all.
            if (position == null && angle == null && distance == null && fontSize == null) {
                return null;
            }
            return new TableLabelStyle(position,
                    angle == null ? 270f : (float) clamp(angle, 0.0, 360.0),
                    distance == null ? 6 : (int) Math.round(clamp(distance, 0.0, 300.0)),
                    fontSize == null ? null : (int) Math.round(clamp(fontSize, 6.0, 120.0)));
        } catch (Exception ignored) {
            // Any parse or cast failure also yields null instead of propagating.
            return null;
        }
    }

    public static String jsonText(JSONObject styles) {
        JSONObject labelStyle = styles == null ? null : styles.optJSONObject("label_style");
        return labelStyle == null ? null : labelStyle.toString();
    }

    /**
     * Accepts only JSON numbers. Numeric strings such as "12", NaN and infinities all return null.
     */
    private static Double number(Object value) {
        if (!(value instanceof Number)) return null;
        double number = ((Number) value).doubleValue();
        return Double.isNaN(number) || Double.isInfinite(number) ? null : number;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public boolean outside() {
        return "outside".equals(position);
    }

    /**
     * Angle and distance alone never make this true; only a position or an explicit font size
     * does.
     */
    public boolean affectsExactLabel() {
        return position != null || fontSize != null;
    }

    /**
     * The default is 24% of the smaller side, clamped to 7–18. A 92×92 object gives 22.08, clamped
     * to 18, and a 130×42 object gives 10.08.
     */
    public float font(float width, float height) {
        return fontSize == null
                ? Math.max(7f, Math.min(18f, Math.min(width, height) * .24f))
                : fontSize;
    }

    /**
     * Returns the distance along the direction (x, y) from a box's center to its edge, which is
     * the length of that path for a unit vector. A component below 1e-9 never hits that pair of
     * edges, so it counts as infinite, and negative half sizes clamp to 0. Example: halves 46,46
     * with direction (0.7071, 0.7071) give 46/0.7071 ≈ 65.05.
     */
    public static float exit(float halfWidth, float halfHeight, double x, double y) {
        double tx = Math.abs(x) < 1e-9
                ? Double.POSITIVE_INFINITY
                : Math.max(0f, halfWidth) / Math.abs(x);
        double ty = Math.abs(y) < 1e-9
                ? Double.POSITIVE_INFINITY
                : Math.max(0f, halfHeight) / Math.abs(y);
        return (float) Math.min(tx, ty);
    }

    /**
     * Returns the center-to-center offset for a child box placed outside the rotated object along
     * edgeAngle: object exit plus gap plus child exit. Example: 92×42 at angle 0, edgeAngle 90,
     * gap 6, child 40×20 gives 21 + 6 + 10 = 37, so the offset is about (0, 37).
     */
    public static float[] outsideOffset(float width, float height, float angle,
                                        float edgeAngle, float gap, float childWidth, float childHeight) {
        double objectAngle = Math.toRadians(angle);
        double direction = Math.toRadians(edgeAngle);
        // These are the half extents of the rotated rectangle's axis-aligned bounds; at 90° width
        // and height swap.
        float boundsHalfWidth = (float) (Math.abs(width / 2.0 * Math.cos(objectAngle))
                + Math.abs(height / 2.0 * Math.sin(objectAngle)));
        float boundsHalfHeight = (float) (Math.abs(width / 2.0 * Math.sin(objectAngle))
                + Math.abs(height / 2.0 * Math.cos(objectAngle)));
        double x = Math.cos(direction);
        double y = Math.sin(direction);
        double distance = exit(boundsHalfWidth, boundsHalfHeight, x, y)
                + gap
                + exit(childWidth / 2f, childHeight / 2f, x, y);
        return new float[]{(float) (x * distance), (float) (y * distance)};
    }

    /**
     * Applies the standard 2D rotation matrix by angle degrees. Example: (1, 0) rotated by 90
     * gives about (0, 1).
     */
    public static float[] rotate(float x, float y, float angle) {
        double radians = Math.toRadians(angle);
        return new float[]{
                (float) (x * Math.cos(radians) - y * Math.sin(radians)),
                (float) (x * Math.sin(radians) + y * Math.cos(radians))
        };
    }
}
