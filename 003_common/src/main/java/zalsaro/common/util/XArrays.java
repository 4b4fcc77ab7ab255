/*
 * Static helpers that build a new array for each copy, insert or removal and leave the argument
 * array unchanged. The add methods treat a null array as empty.
 */
package zalsaro.common.util;

import java.lang.reflect.Array;

public class XArrays {
    /**
     * 指定された配列を Object 型の配列コピーを生成する
     */
    public static Object[] copyOf(Object[] src) {
        return copyOf(src, Object.class, 0, src.length);
    }

    public static <T> T[] copyOf(Object[] src, Class<? extends T> type) {
        return copyOf(src, type, 0, src.length);
    }
    
    /**
     * 指定された配列の offset から length 個を、指定型の配列にコピーして生成する
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] copyOf(Object[] src, Class<? extends T> type, final int offset,
        final int length) {
        // Array.newInstance gives the result the requested runtime type, so the cast to T[] holds.
        // An element not of that type makes arraycopy throw ArrayStoreException.
        Object[] newArray   = (Object[])Array.newInstance(type, length);
        System.arraycopy(src, offset, newArray, 0, length);
        return (T[])newArray;
    }
    
    public static int indexOf(Object[] array, Object v) {
        if(array == null)
            return -1;
        int ii      = array.length - 1;
        // Matches by identity, not equals, and returns the last matching index.
        while(ii >= 0 && array[ii] != v)
            ii--;
        return ii;
    }

    public static Object[] add(Object[] array, Object v) {
        return add(array, (array == null) ? 0 : array.length, new Object[] { v });
    }
    
    public static Object[] add(Object[] array, Object[] vs) {
        return add(array, (array == null) ? 0 : array.length, vs);
    }

    public static Object[] add(Object[] array, int index, Object v) {
        return add(array, index, new Object[] { v });
    }
    
    public static Object[] add(Object[] array, int index, Object[] vs) {
        final int n = (array == null) ? 0 : array.length;
        if(index > n || index < 0)
            throw new IndexOutOfBoundsException("n=" + n + " index=" + index);
        // With nothing to insert, the same array, or null, is returned rather than a copy.
        if(vs.length == 0)
            return array;
        Object[] newArray   = new Object[n + vs.length];
        // Example: [a, b] with index 1 and [x] gives [a, x, b].
        if(n != 0)
            System.arraycopy(array, 0, newArray, 0, index);
        System.arraycopy(vs, 0, newArray, index, vs.length);
        if(n != 0)
            System.arraycopy(array, index, newArray, index + vs.length, n - index);
        return newArray;
    }
    
    public static Object[] remove(Object[] array, int index) {
        return removeRange(array, index, index + 1);
    }
    
    /**
     * 指定範囲の要素を削除した新しい配列を返す。
     * 
     * @param array
     * @param from インデックス開始値。この値の要素は削除される。
     * @param to インデックス終了値。この値の要素は削除せず、以降の要素を前詰めする。
     */
    public static Object[] removeRange(Object[] array, int from, int to) {
        if(from < 0 || (from >= to))
            throw new IndexOutOfBoundsException("from=" + from + " to=" + to);
        final int n = (array == null) ? 0 : array.length;
        if(to > n)
            throw new IndexOutOfBoundsException("n=" + n + " to=" + to);
        // Example: [a, b, c, d] with from 1 and to 3 gives [a, d]. A null array always throws
        // above, since to must exceed from >= 0.
        Object[] newArray   = new Object[n - (to - from)];
        System.arraycopy(array, 0, newArray, 0, from);
        System.arraycopy(array, to, newArray, from, n - to);
        return newArray;
    }
}
