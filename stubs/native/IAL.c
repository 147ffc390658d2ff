/* Stand-in for the imager's native library libIAL.so: empty, so that Barcode2DWithSoft's static block can load it. */
