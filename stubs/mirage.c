/* Stand-in for the native AR engine library "Mirage": an empty library, so that System.loadLibrary("Mirage") succeeds. */
