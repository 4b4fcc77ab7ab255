/*
 * Keeps objects in a backing array whose first count slots are live, with every slot past count
 * null. A resizable instance grows through add and insertItems. A fixed instance takes only append
 * and insert, which never grow and throw an array exception when full. binarySearch, update and
 * compress assume the live elements are sorted in natural order, as Arrays.binarySearch requires,
 * while indexOf and remove(XArray) match by identity.
 */
package zalsaro.common.util;

import java.util.Arrays;

public class XArray {
    private Object[]    items;      //要素を格納する配列
    private int         count;      //配列内のデータ数。0～配列の長さ
    private boolean     resizable;  //リサイズ可能か
    private static final int MAX_GROWTH_STEP = 4096;

    public XArray() {
        this(0, true);
    }

    public XArray(int cap, boolean resizable) {
        items       = new Object[cap];
        count       = 0;
        this.resizable  = resizable;
    }

    /**
     * 格納する要素の数を返す
     */
    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Replaces a match or inserts at the sorted position, which needs a resizable array. Example:
     * with live [1, 3], update(2) gets -2 from the search, inserts at 1 giving [1, 2, 3], and
     * returns -2. A non-negative return means a replace.
     */
    public int update(Object value) {
        final int pos   = binarySearch(value);
        if(pos >= 0)
            set(pos, value);
        else
            add(-pos - 1, value);
        return pos;
    }

    /**
     * 指定インデックス位置の要素を返す。
     */
    public Object get(int index) {
        // The index is not checked against count, so an index between count and capacity yields
        // null.
        return items[index];
    }
    public void set(int index, Object value) {
        if(index >= count) {
            throw new IndexOutOfBoundsException("n=" + count + " index=" + index);
        }
        items[index] = value;
    }

    /**
     * 内部格納配列を返す。
     * 有効データの数は、count で判断すること。 (count<=配列の長さ)
     */
    public Object[] getArray() {
        // This is the live backing array, not a copy. A later growth swaps it out and leaves an
        // old reference stale.
        return items;
    }

    /**
     * 有効な要素のみで新しい配列を作成して返す
     */
    public Object[] toArray() {
        return XArrays.copyOf(items, Object.class, 0, count);
    }
    /**
     * 有効な要素のみで新しい配列を作成して返す
     */
    public <T> T[] toArray(final Class<? extends T> type) {
        // Builds a new array of the given runtime type. An element not of that type makes the copy
        // throw ArrayStoreException.
        return XArrays.copyOf(items, type, 0, count);
    }

    public int indexOf(Object item) {
        int ii = count - 1;
        while(ii >= 0 && items[ii] != item)
            ii--;
        return ii;
    }

    /**
     * 整理済み(ソート済み)の配列で値 k を二分サーチし、見つかればその位置を、
     * なければ -(挿入点) - 1 を返す。
     */
    public int binarySearch(Object target) {
        return Arrays.binarySearch(items, 0, count, target);
    }

    /**
     * from～to 範囲の値を、v に対し二分サーチし、見つかればその位置を、なければ
     * -(挿入点) - 1 を返す。
     */
    public int binarySearch(int from, int to, Object v) {
        if(to > count) {
            throw new IndexOutOfBoundsException("n=" + count + " to=" + to);
        }
        return Arrays.binarySearch(items, from, to, v);
    }

    /**
     * 整列済みに対し、ユーザの提供するcomperへ従い、一致する項目を削除する。
     * (最初に現れるものを残す)
     */
    public void compress(XArrayCompressor compressor) {
        // to marks the last kept item, and current is the item compared with its left neighbour.
        // Each item in a run of equal items is reported through onCompress against items[to]. The
        // run is cut out once a different item appears, and a trailing run is cut after the loop.
        // Example: [a, a, b, c, c] reports the second a and the second c, removes index 1, then
        // the last slot, leaving [a, b, c].
        if(count <= 1)
            return;
        int to          = 0;
        int current        = 0;
        while(true) {
            Object currentItem              = items[++current];
            Object v                    = items[current - 1];
            boolean duplicates          = (compressor.compare(v, currentItem) == 0);
            if(duplicates) {
                compressor.onCompress(currentItem, items[to]);
            }
            else {
                to++;
                if(to < current) {
                    removeRange(to, current);
                    current = to;
                }
            }
            if(current >= count - 1)
                break;
        }
        //末尾に残った一致項目を削除
        if(++to < count)
            removeRange(to, count);
    }

    /**
     * 末尾にデータを追加する。
     *
     * このオプションは、非リサイズモードで使用可能。
     * 本メソッドを使用する場合に呼び出し側はデータ個数上限でIndexOutOfBoundsExceptionが発生しないようにする必要がある。
     */
    public void append(Object v) {
        if(resizable)
            throw new IllegalStateException("Resizable array: use add().");

        // Capacity is never grown here, so a full array throws on the store.
        items[count++]   = v;
    }

    /**
     * 引数の位置に値を挿入
     *
     * 指定位置以降のデータが shift されることに注意。
     *
     * このオプションは、非リサイズモードで使用可能。
     * 本メソッドを使用する場合に呼び出し側はデータ個数上限でIndexOutOfBoundsExceptionが発生しないようにする必要がある。
     *
     * @param index 挿入位置（0～count）
     * @param v 挿入データ
     */
    public void insert(int index, Object v) {
        if(resizable)
            throw new IllegalStateException("Resizable array: use add().");

        // Shifts index..count-1 up one slot. This needs a free slot at the end and 0 <= index <=
        // count.
        System.arraycopy(items, index, items, index+1, count-index);
        items[index] = v;
        ++count;
    }

    public void add(Object v) {
        insertItems(count, new Object[] { v }, 1);
    }

    public void add(Object[] srcs) {
        insertItems(count, srcs, srcs.length);
    }

    public void add(XArray srcs) {
        insertItems(count, srcs.items, srcs.count);
    }

    public void add(int index, Object v) {
        insertItems(index, new Object[] { v }, 1);
    }

    public void add(int index, Object[] srcs) {
        insertItems(index, srcs, srcs.length);
    }

    public void add(int index, XArray srcs) {
        insertItems(index, srcs.items, srcs.count);
    }

    /**
     * 指定されたインデックス位置に挿入する。
     *
     * 配列をリサイズ可能に指定した場合のみ使用可能。
     *
     * @param index 挿入するインデックス値（0は先頭位置への挿入を意味する。count は末尾位置を意味する）
     * @param srcs 挿入するデータの配列
     * @param length srcs の先頭から挿入する要素数
     */
    private void insertItems(int index, Object[] srcs, int length) {

        if(!resizable)
            throw new IllegalStateException("Not resizable array: use append() or insert().");

        if((index < 0) || (index > count))
            throw new IndexOutOfBoundsException("n=" + count + " index=" + index);
        if(length == 0)
            return;

        final int newLength     = count + length;
        if(newLength <= items.length) {
            //
            // 領域を拡張する必要がない場合
            //
            System.arraycopy(items, index, items, index + length, count - index);
        }
        else {
            //
            // 領域を拡張する
            //
            int newCap      = (items.length == 0) ? 1 : items.length;
            // Capacity doubles until it passes 4096, then grows by 4096 per step until it fits.
            // Example: a capacity of 3000 needing 5000 becomes 6000, and 5000 needing 9500 becomes
            // 13192.
            while(newCap < newLength) {
                if(newCap > MAX_GROWTH_STEP)
                    newCap      += MAX_GROWTH_STEP;
                else
                    newCap      <<= 1;
            }
            Object[] newItems   = new Object[newCap];
            // The old elements are copied around a gap of length slots at index, which srcs then
            // fills.
            System.arraycopy(items, 0, newItems, 0, index);
            System.arraycopy(items, index, newItems, index + length, count - index);
            items               = newItems;
        }

        System.arraycopy(srcs, 0, items, index, length);
        count                   = newLength;
    }

    /**
     * Removes every element identical to any live element of the argument, scanning from the end
     * so lower indices stay valid. i0 bounds a pending run of matches, which is removed with one
     * removeRange call when a non-match or the start is reached. Example: [x, a, y, a, a] minus
     * {a} removes 3..5, then 1..2, giving [x, y].
     */
    public void remove(XArray indices) {
        int i0      = count;
        int i1      = i0 - 1;
        while(i0 > 0) {
            int j       = indices.count - 1;
            while(j >= 0 && indices.items[j] != items[i1])
                j--;
            boolean closedRange = (j >= 0);

            if(!closedRange || i1 <= 0) {
                if(closedRange)
                    removeRange(i1, i0);
                else if(i1 + 1 < i0)
                    removeRange(i1 + 1, i0);
                i0  = i1;
            }
            i1--;
        }
    }

    public void remove(int index) {
        removeRange(index, index + 1);
    }

    public void removeRange(int from, int to) {
        if((from < 0) || (from >= to) || (to > count))
            throw new IndexOutOfBoundsException("n=" + count + " from=" + from + " to=" + to);

        System.arraycopy(items, to, items, from, count - to);
        int oldCount  = count;
        count    -= to - from;
        // Clearing the vacated tail keeps the slots past count null and drops references to the
        // removed items.
        clearRange(count, oldCount);
    }

    public void clear() {
        final int count_  = count;
        count = 0;
        clearRange(0, count_);
    }

    private void clearRange(int from, int to) {
        for(int ii = from; ii < to; ii++)
            items[ii] = null;
    }
}
