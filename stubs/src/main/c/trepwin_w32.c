/* filled by the native stand-in work */
