package table;

/** Maps the DSP type of HLPF units to the filter-type icon slot (0..8; slots 5 and 6 have no icon). */
public class DspTypeTable {
    public static int[] indexMap = {0, 1, 2, 3, 4, 5, 6, 7, 8};
}
