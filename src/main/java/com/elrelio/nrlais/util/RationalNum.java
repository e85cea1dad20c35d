/*
 * Holds a fraction, 0/1 by default, printed as numerator/denominator; values are stored as given,
 * so 2/4 stays 2/4.
 */
package com.elrelio.nrlais.util;

public class RationalNum {
    public long numerator;
    public long denominator = 1;

    public RationalNum() {
    }

    public RationalNum(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }
}
