/*
 * Raises an int to a whole power by repeated multiplication, wrapping silently on overflow.
 */
package com.dalrevan.NabisWarCN;

import java.util.Random;

class MathUtil {

    static int power(int base, int n)
    {
        if (n == 0) return 1;
        int x = base;
        n -= 2;
        while (n >= 0) {
            x *= base;
            n--;
        }
        return x;
    }

    static {
        new Random();
    }

}
