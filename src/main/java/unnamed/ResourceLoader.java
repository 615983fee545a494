package unnamed;

final class ResourceLoader {
    static int[] hashTable;
    static int hashCount;

    private static int readCharPair( final String s, final int n ) {
        return ( s.charAt( n ) & 0xFF ) | ( s.charAt( n + 1 ) & 0xFF ) << 8;
    }
    
    // hashes the name and looks the hash up in the table of (hash, id) pairs
    static int findResourceId( final String s ) {
        try {
            final String value = s;
            final int length = value.length();
            int i = 0;
            int n = length;
            final int n2 = length & 3;
            int n3 = 0;
            for ( int j = length >>> 2; j > 0; --j ) {
                final int n4 = n + readCharPair( value, n3 );
                final int n6 = n4 << 16 ^ ( readCharPair( value, n3 + 2 ) << 11 ^ n4 );
                n3 += 4;
                n = n6 + ( n6 >>> 11 );
            }
            switch ( n2 ) {
                case 1: {
                    n += ( value.charAt( n3 ) & 0xFF );
                    n ^= n << 10;
                    n += ( n >>> 1 );
                    break;
                }
                case 2: {
                    n += readCharPair( value, n3 );
                    n ^= n << 11;
                    n += ( n >>> 17 );
                    break;
                }
                case 3: {
                    n += readCharPair( value, n3 );
                    n ^= n << 16;
                    n ^= ( value.charAt( n3 + 2 ) & 0xFF ) << 18;
                    n += ( n >>> 11 );
                    break;
                }
            }
            n ^= n << 3;
            n += ( n >>> 5 );
            n ^= n << 4;
            n += ( n >>> 17 );
            n ^= n << 25;
            n += ( n >>> 6 );
            while ( i < hashCount ) {
                if ( hashTable[ i << 1 ] == n ) return hashTable[ ( i << 1 ) + 1 ];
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
        Image2 loadFrame = null;
        final int resourceId;
        if ( ( resourceId = findResourceId( s ) ) == -1 ) {
            return null;
        }
        try {
            loadFrame = ResourceStream.loadFrame( resourceId );
        } catch ( Exception ex ) {
        }
        return loadFrame;
    }
    
    public static byte[] loadBytesByName( final String s ) {
        int resourceId;
        if ( ( resourceId = findResourceId( s ) ) == -1 ) {
            return null;
        }
        return ResourceStream.loadEntry( resourceId );
    }
    
    public static short[] loadShortArray( final String s, final boolean b ) {
        short[] array = null;
        final int resourceId;
        if ( ( resourceId = findResourceId( s ) ) == -1 ) {
            return null;
        }
        try {
            final ResourceStream resourceStream = new ResourceStream( resourceId );
            array = new short[ resourceStream.getLength() >> 1 ];
            for ( int i = 0; i < array.length; ++i ) {
                if ( b ) {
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
    
    public static int[] loadInts( final String s, final boolean b ) {
        int[] array = null;
        final int resourceId;
        if ( ( resourceId = findResourceId( s ) ) == -1 ) {
            return null;
        }
        try {
            final ResourceStream resourceStream = new ResourceStream( resourceId );
            array = new int[ resourceStream.getLength() >> 2 ];
            for ( int i = 0; i < array.length; ++i ) {
                if ( b ) {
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
