package res;

/**
 * Attribute id arrays and the indices of their entries.
 */
public final class ResourceIds {
    /**
     * Each *_INDEX_n constant is the position of an entry in the array of the same prefix;
     * reordering an array without renumbering its indices reads the wrong attribute.
     */
    public static final int ATTRS_SIX_INDEX_0 = 0;

    public static final int ATTRS_SIX_INDEX_1 = 1;

    public static final int ATTRS_SIX_INDEX_2 = 2;

    public static final int ATTRS_SIX_INDEX_3 = 3;

    public static final int ATTRS_SIX_INDEX_4 = 4;

    public static final int ATTRS_SIX_INDEX_5 = 5;

    public static final int ATTRS_PAIR_INDEX_0 = 0;

    public static final int ATTRS_PAIR_INDEX_1 = 1;

    public static final int ATTRS_FOUR_INDEX_0 = 0;

    public static final int ATTRS_FOUR_INDEX_1 = 1;

    public static final int ATTRS_FOUR_INDEX_2 = 2;

    public static final int ATTRS_FOUR_INDEX_3 = 3;

    /**
     * Ids below 2130903040 come from the platform and those from 2130903040 up are app attributes,
     * so arrays mixing both must keep their order in step with the index constants.
     */
    public static final int[] ATTRS_SIX = {
        16843036,
        16843156,
        16843157,
        16843158,
        16843532,
        16843533,
    };

    public static final int[] ATTRS_PAIR = {
        16842960,
        16843161,
    };

    public static final int[] ATTRS_FOUR = {
        16843161,
        16843849,
        16843850,
        16843851,
    };

    /**
     * Platform ids come first and app ids last, an ascending order that attribute lookups rely on.
     */
    public static final int[] ATTRS_FIVE = {
        16843173,
        16843551,
        16844359,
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
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130903191,
        2130903200,
        2130903201,
        2130903202,
        2130903389,
    };

    public static final int[] ATTRS_TWELVE = {
        16843165,
        16843166,
        16843169,
        16843170,
        16843171,
        16843172,
        16843265,
        16843275,
        16844048,
        16844049,
        16844050,
        16844051,
    };

    public static final int[] ATTRS_BODY_PAIR = {
        16843173,
        16844052,
    };

    /**
     * Same six ids and order as ATTRS_SIX, so ATTRS_SIX_INDEX_n constants apply to this array too.
     */
    public static final int[] ATTRS_SIX_ALT = {
        16843036,
        16843156,
        16843157,
        16843158,
        16843532,
        16843533,
    };

    /**
     * One entry only, so the only valid index into it is 0.
     */
    public static final int[] ATTRS_SINGLE = {
        16843161,
    };
}
