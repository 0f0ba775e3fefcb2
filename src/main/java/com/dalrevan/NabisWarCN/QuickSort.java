/*
 * Sorts key ascending in place over the inclusive index range p..r, repeating every swap on val so
 * each key keeps its paired value.
 */
package com.dalrevan.NabisWarCN;

class QuickSort {
    static void sort(int[] key, int[] val, int p, int r)
    {
        int x, xv, mid, i, j, tmp;

        if (p >= r) return;
        if (r - p == 1) {
            if (key[p] > key[r]) {
                tmp = key[p];
                key[p] = key[r];
                key[r] = tmp;
                tmp = val[p];
                val[p] = val[r];
                val[r] = tmp;
            }
            return;
        }

        // move the middle element to the front as pivot
        mid = (p + r) / 2;
        x = key[mid];
        key[mid] = key[p];
        key[p] = x;
        xv = val[mid];
        val[mid] = val[p];
        val[p] = xv;
        i = p + 1;
        j = r;
        while (true) {
            if (i <= j && key[i] <= x) {
                i++;
                continue;
            }
            while (key[j] > x) j--;
            if (i < j) {
                tmp = key[i];
                key[i] = key[j];
                key[j] = tmp;
                tmp = val[i];
                val[i] = val[j];
                val[j] = tmp;
            }
            if (i >= j)
                break;
        }
        // key[j] is at most x, so swapping it with the pivot leaves keys that are smaller or equal
        // left of j and larger keys right of it.
        key[p] = key[j];
        key[j] = x;
        val[p] = val[j];
        val[j] = xv;

        sort(key, val, p, j - 1);
        sort(key, val, j + 1, r);
    }
}
