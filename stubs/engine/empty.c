/* Stand-in for the engine's libc++_shared and libpython3.14, which Native loads before libm2w:
 * empty libraries, since the engine stand-in (m2w.c) needs neither. */
