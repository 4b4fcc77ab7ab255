package zalsaro.common.util;

/**
 * XArray.compress only tests compare() for zero, so the sign of the result is ignored.
 */
public interface XArrayCompressor {
    /**
     * 配列要素を比較する処理。一致する場合は 0 を返す。
     */
    int compare(Object vA, Object vB);
    /**
     * 比較の結果、一致した場合に呼び出される。
     * @param rec 一致した比較候補
     * @param recResidue 残される要素
     */
    void onCompress(Object rec, Object recResidue);
}
