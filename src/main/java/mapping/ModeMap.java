package mapping;

import table.DspTypeTable;

/** DspTypeTable under the name AP3768EQActivity_FY6 uses. */
public class ModeMap extends DspTypeTable {
    public static int[] map = indexMap;
}
