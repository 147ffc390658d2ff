/* Stand-in for the imager's native library libSDL.so: empty, so that Barcode2DWithSoft's static block can load it. */
