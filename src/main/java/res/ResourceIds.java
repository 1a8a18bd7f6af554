/*
 * Holds fixed arrays of attribute resource ids, plus named positions into three of them. Entries
 * written as bare integers are used as they stand.
 */
package res;

/**
 * Attribute id arrays and the indices of their entries.
 */
public final class ResourceIds {
    /**
     * Each index constant is the position of an entry in its array, so
     * ATTRS_SIX[ATTRS_SIX_INDEX_4] is enterFadeDuration. Reordering an array silently shifts what
     * every index means.
     */
    public static final int ATTRS_SIX_INDEX_0 = 0;

    public static final int ATTRS_SIX_INDEX_1 = 1;

    public static final int ATTRS_SIX_INDEX_2 = 2;

    public static final int ATTRS_SIX_INDEX_3 = 3;

    public static final int ATTRS_SIX_INDEX_4 = 4;

    public static final int ATTRS_SIX_INDEX_5 = 5;

    /**
     * ATTRS_PAIR_INDEX_0 picks id and ATTRS_PAIR_INDEX_1 picks drawable from ATTRS_PAIR.
     */
    public static final int ATTRS_PAIR_INDEX_0 = 0;

    public static final int ATTRS_PAIR_INDEX_1 = 1;

    /**
     * Positions in ATTRS_FOUR: 0 is drawable, 1 is toId, 2 is fromId and 3 is reversible.
     */
    public static final int ATTRS_FOUR_INDEX_0 = 0;

    public static final int ATTRS_FOUR_INDEX_1 = 1;

    public static final int ATTRS_FOUR_INDEX_2 = 2;

    public static final int ATTRS_FOUR_INDEX_3 = 3;

    /**
     * The final modifier fixes only the array reference. The elements of each array can still be
     * changed, and every reader sees the same instance.
     */
    public static final int[] ATTRS_SIX = {
        android.R.attr.dither,
        android.R.attr.visible,
        android.R.attr.variablePadding,
        android.R.attr.constantSize,
        android.R.attr.enterFadeDuration,
        android.R.attr.exitFadeDuration,
    };

    public static final int[] ATTRS_PAIR = {
        android.R.attr.id,
        android.R.attr.drawable,
    };

    public static final int[] ATTRS_FOUR = {
        android.R.attr.drawable,
        android.R.attr.toId,
        android.R.attr.fromId,
        android.R.attr.reversible,
    };

    public static final int[] ATTRS_FIVE = {
        android.R.attr.color,
        android.R.attr.alpha,
        android.R.attr.lStar,
        2130903083,
        2130903226,
    };

    public static final int[] ATTRS_SEVEN = {
        2130903193,
        2130903194,
        2130903195,
        2130903196,
        2130903197,
        2130903198,
        2130903199,
    };

    public static final int[] ATTRS_TEN = {
        android.R.attr.font,
        android.R.attr.fontWeight,
        android.R.attr.fontStyle,
        android.R.attr.ttcIndex,
        android.R.attr.fontVariationSettings,
        2130903191,
        2130903200,
        2130903201,
        2130903202,
        2130903389,
    };

    public static final int[] ATTRS_TWELVE = {
        android.R.attr.startColor,
        android.R.attr.endColor,
        android.R.attr.type,
        android.R.attr.centerX,
        android.R.attr.centerY,
        android.R.attr.gradientRadius,
        android.R.attr.tileMode,
        android.R.attr.centerColor,
        android.R.attr.startX,
        android.R.attr.startY,
        android.R.attr.endX,
        android.R.attr.endY,
    };

    public static final int[] ATTRS_BODY_PAIR = {
        android.R.attr.color,
        android.R.attr.offset,
    };

    /**
     * Holds the same six ids in the same order as ATTRS_SIX, so the ATTRS_SIX_INDEX constants line
     * up with this array too.
     */
    public static final int[] ATTRS_SIX_ALT = {
        android.R.attr.dither,
        android.R.attr.visible,
        android.R.attr.variablePadding,
        android.R.attr.constantSize,
        android.R.attr.enterFadeDuration,
        android.R.attr.exitFadeDuration,
    };

    public static final int[] ATTRS_SINGLE = {
        android.R.attr.drawable,
    };
}
