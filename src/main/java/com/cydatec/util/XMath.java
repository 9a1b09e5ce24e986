package com.cydatec.util;

/*

    generic math functions

*/
public class XMath
{
    public static final double NORM_A1=0.4361836;
    public static final double NORM_A2=-0.1201676;
    public static final double NORM_A3=0.937298;
    public static final double NORM_GM=0.3326700;

// ************************** return cumulative normal distribution

    public static double NormCum(double d1)
    {
        // Uses the symmetry F(-x) = 1 - F(x), so the polynomial is evaluated only for x >= 0.
        if (d1<0)
           return (1-NormCum(-d1));

        double d2=1/(1+NORM_GM*d1);
        return 1-Normale(d1)*
               (NORM_A1*d2+
               NORM_A2*(d2*d2)+
               NORM_A3*(d2*d2*d2));
    }

// ************************** return normal distribution

    public static double Normale(double d1)
    {
         return Math.exp(-(d1*(d1))/2.0)/Math.sqrt(2*Math.PI);
    }

// ************************** return byte as unsigned integer value

    public static int toInt(byte b1)
    {
        // Undoes sign extension, for example byte -1 becomes 255.
        int i1=b1;
        if (i1<0)
            i1+=256;
        return i1;
    }

// ************************** return byte from integer value

    public static byte toByte(int i1)
    {
        // Only the low 8 bits are kept, for example 200 becomes -56 and 300 becomes 44.
        if ((i1&255)>127)
            i1-=256;

        return (byte)(i1&255);
    }

// ************************** return index of lowest set bit (binary log for powers of two), -1 if none

    public static int log2(int i1)
    {
        // For example, 12 gives 2. Bit 31 is never tested, so 0 and Integer.MIN_VALUE both give
        // -1.
        int i2=1;
        for (int i3=0; i3<31; i3++)
        {
            if ((i1&i2)==i2)
                return i3;
            i2<<=1;
        }
        return -1;
    }

// ************************** return binary integer exp of (must be less than 32)

    public static int pow2(int i1)
    {
        // 31 gives Integer.MIN_VALUE. Java masks the shift count, so a negative input shifts by i1
        // mod 32.
        if (i1<32)
            return 1<<i1;
        else
            return -1;
    }

}
