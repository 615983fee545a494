/*
 * Static integer math: angles on a 256-step circle via lookup tables, a linear congruential random
 * generator, an integer square root, distances, clamps, and a segment intersection test that works
 * through shared static arrays. sinTable and atanTable must be loaded before sin, cos or atan2 are
 * used. Angles wrap with & 0xFF, so 64 is a quarter turn and 128 a half.
 */
package unnamed;

public final class MathUtil {

	// fields
    static int[] sinTable;
    static byte[] atanTable;
    public static int[][] segments;
    public static int[] intersectionPoint;
    private static long randomSeed;

	/**
	 * Creating an instance discards both shared tables.
	 */
	public MathUtil() {
        MathUtil.sinTable = null;
        MathUtil.atanTable = null;
    }
    
    // methods
	
    // 256 steps per full turn
    public static int sin( final int n ) {
        return MathUtil.sinTable[ n & 0xFF ];
    }
    
    public static int cos( final int n ) {
        // Adding 64, a quarter turn, reads the sine table as cosine.
        return MathUtil.sinTable[ n + 64 & 0xFF ];
    }
    
    // table-based angle (0..255) of the vector (n, n2)
    public static int atan2( int n, int n2 ) {
        try {
            int n3 = 0;
            if ( n < 0 ) {
                n3 = 256;
                n = -n;
            }
            if ( n2 < 0 ) {
                n3 |= 0x80;
                n2 = -n2;
            }
            if ( n == n2 ) {
                // Equal magnitudes read from a diagonal block after the first 512 entries, indexed
                // by the sign bits in n3.
                return MathUtil.atanTable[ 512 + ( n3 >> 6 ) ] & 0xFF;
            }
            // The swap keeps n below n2, so (n << 6) / n2 stays in 0..63. The sign and swap bits
            // select one of eight 64-entry blocks. Example: atan2(3, -5) gives n3 = 0x80 and index
            // 192 / 5 + 128 = 166.
            if ( n2 < n ) {
                n3 |= 0x40;
                final int n4 = n;
                n = n2;
                n2 = n4;
            }
            if ( n2 == 0 ) return MathUtil.atanTable[ n3 ] & 0xFF;
            return MathUtil.atanTable[ ( n << 6 ) / n2 + n3 ] & 0xFF;
        } catch ( Exception ex ) {
            return 0;
        }
    }
    
    public static int nextRandom() {
        // One linear congruential step on a 64-bit seed. The result is the seed shifted right by
        // 16 and truncated to int, so it can be negative.
        MathUtil.randomSeed = 1103515245L * MathUtil.randomSeed + 12345L;
        return ( int ) ( MathUtil.randomSeed >> 16 );
    }
    
    public static int randomRange( final int n, final int n2 ) {
        // Spreads |nextRandom()| over n2 - n values starting at n. n2 must exceed n, because equal
        // bounds divide by zero.
        return n + abs( nextRandom() ) % ( n2 - n );
    }
    
    public static int nextRandomPositive() {
        MathUtil.randomSeed = 1103515245L * MathUtil.randomSeed + 12345L;
        // Same step and shared seed as nextRandom, masked to 30 bits so the result is
        // 0..0x3FFFFFFF.
        return ( int ) ( MathUtil.randomSeed >> 16 ) & 0x3FFFFFFF;
    }
    
    public static int sqrt( final int n ) {
        if ( n <= 0 ) return 1;
        int n2 = n;
        // Newton iteration starting from n, stopping once the estimate no longer falls. For 10 the
        // estimates run 10, 5, 3, 3, returning 3.
        do {
            final int n3 = n2;
            n2 = ( n2 + n / n2 >> 1 );
            if ( n2 >= n3 || n2 <= 0 ) {
                break;
            }
        } while ( true );
        return n2;
    }
    
    public static int max( final int n, final int n2 ) {
        if ( n > n2 ) return n;
        return n2;
    }
    
    public static int min( final int n, final int n2 ) {
        if ( n < n2 ) return n;
        return n2;
    }
    
    public static int clamp( final int n, final int n2, final int n3 ) {
        // n2 is the low bound and n3 the high. If n2 > n3, the result is n2.
        return max( min( n, n3 ), n2 );
    }
    
    public static int angleDiff( final int n, final int n2 ) {
        int n3 = n - n2;
        if ( n3 < 0 ) {
            n3 = -n3;
        }
        // Expects both angles in 0..255 and returns the unsigned gap 0..128. For example, 10 and
        // 250 give 16.
        if ( n3 > 128 ) {
            n3 = 256 - n3;
        }
        return n3;
    }
    
    public static boolean inRangeWrapped( final int n, final int n2, final int n3 ) {
        // True when n lies on the arc going upward from n2 to n3, wrapping past 255. Example: n2
        // 240, n3 16, n 5 gives 21 <= 32.
        final int n4 = n - n2 & 0xFF;
        if ( n4 <= ( n3 - n2 & 0xFF ) ) {
            return true;
        }
        return false;
    }
    
    public static int abs( final int n ) {
        if ( n > 0 ) {
            return n;
        }
        return -n;
    }

    /**
     * Rows 0-1 of segments are one segment's endpoints and rows 2-3 the other's. Longs keep the
     * cross products from overflowing int.
     */
    public static boolean lineIntersect( final int n ) {
        final long n2 = MathUtil.segments[ 0 ][ 0 ];
        final long n3 = MathUtil.segments[ 0 ][ 1 ];
        final long n4 = MathUtil.segments[ 1 ][ 0 ];
        final long n5 = MathUtil.segments[ 1 ][ 1 ];
        final long n6 = MathUtil.segments[ 2 ][ 0 ];
        final long n7 = MathUtil.segments[ 2 ][ 1 ];
        final long n8 = MathUtil.segments[ 3 ][ 0 ];
        final long n9 = MathUtil.segments[ 3 ][ 1 ];
        final long n10 = ( n2 - n4 ) * ( n7 - n9 ) - ( n3 - n5 ) * ( n6 - n8 );
        // A zero determinant means parallel or collinear lines. Mode 1 stops after this test,
        // checking only that the lines cross somewhere.
        if ( n10 == 0L ) {
            return false;
        }
        if ( n == 1 ) {
            return true;
        }
        final long n11 = n2 * n5 - n3 * n4;
        final long n12 = n6 * n9 - n7 * n8;
        final long n13 = n11 * ( n6 - n8 ) - n12 * ( n2 - n4 );
        final long n14 = n11 * ( n7 - n9 ) - n12 * ( n3 - n5 );
        // Stores where the infinite lines cross, truncated toward zero, even when the result turns
        // out false. That point must then lie within both segments' coordinate ranges.
        MathUtil.intersectionPoint[ 0 ] = ( int ) ( n13 / n10 );
        MathUtil.intersectionPoint[ 1 ] = ( int ) ( n14 / n10 );
        if ( ( ( MathUtil.intersectionPoint[ 0 ] >= MathUtil.segments[ 0 ][ 0 ] && MathUtil.intersectionPoint[ 0 ] <= MathUtil.segments[ 1 ][ 0 ] ) || ( MathUtil.intersectionPoint[ 0 ] <= MathUtil.segments[ 0 ][ 0 ] && MathUtil.intersectionPoint[ 0 ] >= MathUtil.segments[ 1 ][ 0 ] ) ) && ( ( MathUtil.intersectionPoint[ 1 ] >= MathUtil.segments[ 0 ][ 1 ] && MathUtil.intersectionPoint[ 1 ] <= MathUtil.segments[ 1 ][ 1 ] ) || ( MathUtil.intersectionPoint[ 1 ] <= MathUtil.segments[ 0 ][ 1 ] && MathUtil.intersectionPoint[ 1 ] >= MathUtil.segments[ 1 ][ 1 ] ) ) && ( ( MathUtil.intersectionPoint[ 0 ] >= MathUtil.segments[ 2 ][ 0 ] && MathUtil.intersectionPoint[ 0 ] <= MathUtil.segments[ 3 ][ 0 ] ) || ( MathUtil.intersectionPoint[ 0 ] <= MathUtil.segments[ 2 ][ 0 ] && MathUtil.intersectionPoint[ 0 ] >= MathUtil.segments[ 3 ][ 0 ] ) ) && ( ( MathUtil.intersectionPoint[ 1 ] >= MathUtil.segments[ 2 ][ 1 ] && MathUtil.intersectionPoint[ 1 ] <= MathUtil.segments[ 3 ][ 1 ] ) || ( MathUtil.intersectionPoint[ 1 ] <= MathUtil.segments[ 2 ][ 1 ] && MathUtil.intersectionPoint[ 1 ] >= MathUtil.segments[ 3 ][ 1 ] ) ) ) {
            return true;
        }
        return false;
    }

    public static int byteAngleDiff( final int n, final int n2 ) {
        // Signed shortest turn from n to n2, in -128..128. 250 to 10 gives 16; 10 to 250 gives
        // -16.
        int n3 = ( n2 & 0xFF ) - ( n & 0xFF );
        if ( n3 >= 0 ) {
            if ( n3 > 128 ) {
                n3 -= 256;
            }
        }
        else if ( n3 < -128 ) {
            n3 += 256;
        }
        return n3;
    }

    public static int angleBetween( final int[] array, final int[] array2 ) {
        return atan2( array2[ 0 ] - array[ 0 ], array2[ 1 ] - array[ 1 ] );
    }

    public static int angleBetweenPoints( final int n, final int n2, final int n3, final int n4 ) {
        return atan2( n3 - n, n4 - n2 );
    }

    public static int squaredDistance( final int[] array, final int[] array2 ) {
        final int n = array2[ 0 ] - array[ 0 ];
        final int n2 = array2[ 1 ] - array[ 1 ];
        return n * n + n2 * n2;
    }

    public static int squaredDistanceTo( final int[] array, final int n, final int n2 ) {
        final int n3 = n - array[ 0 ];
        final int n4 = n2 - array[ 1 ];
        return n3 * n3 + n4 * n4;
    }

    public static int squaredDistanceXY( final int n, final int n2, final int n3, final int n4 ) {
        final int n5 = n3 - n;
        final int n6 = n4 - n2;
        return n5 * n5 + n6 * n6;
    }

    public static int distance( final int[] array, final int[] array2 ) {
        return sqrt( squaredDistance( array, array2 ) );
    }

    public static int distanceTo( final int[] array, final int n, final int n2 ) {
        return sqrt( squaredDistanceTo( array, n, n2 ) );
    }

    public static boolean pointInRect( final int n, final int n2, final int n3, final int n4, final int n5, final int n6 ) {
        // Edges are inclusive: x runs from n3 to n3 + n5 and y from n4 to n4 + n6.
        if ( n >= n3 && n <= n3 + n5 && n2 >= n4 && n2 <= n4 + n6 ) {
            return true;
        }
        return false;
    }
}
