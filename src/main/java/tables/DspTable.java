package tables;

import table.DspTypeTable;

/** DspTypeTable under the name FY5_EQActivity uses. */
public class DspTable extends DspTypeTable {
    public static int[] indices = indexMap;
}
