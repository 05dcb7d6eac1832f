/*
 * Global flag, off by default. While it is true, messages and stack traces go to standard error;
 * otherwise both calls do nothing.
 */
package com.obroren.web.secsan;

public class Debug
{
    public static boolean debug = false;

    public static void print(Object message)
    {
        if (debug) {
            System.err.println(message);
        }
    }

    public static void printTrace(Throwable t)
    {
        if (debug) {
            t.printStackTrace();
        }
    }
}
