package attrs;

import app.res.e_2;
import app.res.i_2;

/**
 * Resource attribute ids grouped per set. Entry order is the index order, so inserting or
 * reordering shifts every later index.
 */
public class AttributeArrays {


    public static final int[] frameAttrs = new int[]{
            i_2.A,
            i_2.T,
            i_2.W,
            i_2.B,
            i_2.x,
            i_2.y,
            i_2.z,
            i_2.t
    };

    public static final int[] cycleAttrs =
            {
                    e_2.A,
                    e_2.B,
                    e_2.z,
                    e_2.C
            };

    public static final int[] transitionAttrs =
            {
                    e_2.d,
                    e_2.c,
                    e_2.b,
                    e_2.a
            };

}
