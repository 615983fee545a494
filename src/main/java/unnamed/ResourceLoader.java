/*
 * Maps a resource name to a numeric id by hashing the name and scanning hashTable, a flat list of
 * (hash, id) pairs. The id is then read through ResourceStream as a length, an image, raw bytes,
 * or an array of shorts or ints in either byte order. hashTable and hashCount must be filled
 * before any lookup. Each loader returns -1 or null when the name is not found.
 */
package unnamed;

final class ResourceLoader {
    static int[] hashTable;
    static int hashCount;

    private static int readCharPair( final String s, final int n ) {
        // Packs the low bytes of two chars, little-endian, into 16 bits. Any char above 0xFF loses
        // its high byte.
        return ( s.charAt( n ) & 0xFF ) | ( s.charAt( n + 1 ) & 0xFF ) << 8;
    }
    
    // hashes the name and looks the hash up in the table of (hash, id) pairs
    static int findResourceId( final String name ) {
        try {
            final int length = name.length();
            int i = 0;
            int hash = length;
            final int tail = length & 3;
            int pos = 0;
            // Mixes four chars per round. The 0 to 3 leftover chars are folded in by the switch; a
            // 6-char name does one round, then the two-char tail case.
            for ( int j = length >>> 2; j > 0; --j ) {
                final int summed = hash + readCharPair( name, pos );
                final int mixed = summed << 16 ^ ( readCharPair( name, pos + 2 ) << 11 ^ summed );
                pos += 4;
                hash = mixed + ( mixed >>> 11 );
            }
            switch ( tail ) {
                case 1: {
                    hash += ( name.charAt( pos ) & 0xFF );
                    hash ^= hash << 10;
                    hash += ( hash >>> 1 );
                    break;
                }
                case 2: {
                    hash += readCharPair( name, pos );
                    hash ^= hash << 11;
                    hash += ( hash >>> 17 );
                    break;
                }
                case 3: {
                    hash += readCharPair( name, pos );
                    hash ^= hash << 16;
                    hash ^= ( name.charAt( pos + 2 ) & 0xFF ) << 18;
                    hash += ( hash >>> 11 );
                    break;
                }
            }
            // Final shift-and-add steps spread the last bits across the whole word. A name is
            // found only if its stored hash equals this result exactly.
            hash ^= hash << 3;
            hash += ( hash >>> 5 );
            hash ^= hash << 4;
            hash += ( hash >>> 17 );
            hash ^= hash << 25;
            hash += ( hash >>> 6 );
            // Linear scan over hashCount pairs: even slots hold hashes, odd slots ids. The first
            // matching hash wins, so names with colliding hashes share an id.
            while ( i < hashCount ) {
                if ( hashTable[ i << 1 ] == hash ) return hashTable[ ( i << 1 ) + 1 ];
                ++i;
            }
            return -1;
        } catch ( Exception ex ) {
            System.out.println( "failed getResIDFromFilename " + ex );
            return -1;
        }
    }
    
    public static int getResourceLength( final String s ) {
        final int resourceId = findResourceId( s );
        if ( resourceId == -1 ) {
            return -1;
        }
        try {
            return new ResourceStream( resourceId ).getLength();
        } catch ( Exception ex ) {
            ex.printStackTrace();
            return -1;
        }
    }
    
    public static Image2 loadImageByName( final String s ) {
        Image2 image = null;
        final int resourceId;
        if ( ( resourceId = findResourceId( s ) ) == -1 ) {
            return null;
        }
        try {
            // Load errors are swallowed, so null covers both a missing name and a failed load.
            image = ResourceStream.loadFrame( resourceId );
        } catch ( Exception ex ) {
        }
        return image;
    }
    
    public static byte[] loadBytesByName( final String s ) {
        int resourceId;
        if ( ( resourceId = findResourceId( s ) ) == -1 ) {
            return null;
        }
        return ResourceStream.loadEntry( resourceId );
    }
    
    public static short[] loadShortArray( final String s, final boolean bigEndian ) {
        short[] array = null;
        final int resourceId;
        if ( ( resourceId = findResourceId( s ) ) == -1 ) {
            return null;
        }
        try {
            final ResourceStream resourceStream = new ResourceStream( resourceId );
            // The byte length is halved, so a trailing odd byte is skipped. If reading fails
            // midway, the partly filled array is still returned.
            array = new short[ resourceStream.getLength() >> 1 ];
            for ( int i = 0; i < array.length; ++i ) {
                if ( bigEndian ) {
                    array[ i ] = resourceStream.readBigEndianShort();
                }
                else {
                    array[ i ] = resourceStream.readShort();
                }
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
        return array;
    }
    
    public static int[] loadInts( final String s, final boolean bigEndian ) {
        int[] array = null;
        final int resourceId;
        if ( ( resourceId = findResourceId( s ) ) == -1 ) {
            return null;
        }
        try {
            final ResourceStream resourceStream = new ResourceStream( resourceId );
            // The byte length is divided by 4, dropping up to 3 trailing bytes. A failure after
            // allocation returns the partly filled array.
            array = new int[ resourceStream.getLength() >> 2 ];
            for ( int i = 0; i < array.length; ++i ) {
                if ( bigEndian ) {
                    array[ i ] = resourceStream.readBigEndianInt();
                }
                else {
                    array[ i ] = resourceStream.readInt();
                }
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
        return array;
    }
}
