package com.soltera.utils;

/**
 * Class handles normal command line output messages and error messages
 */
public class CliOutputHandler {

    /**
     * Errors go to stderr, keeping them apart from normal stdout output.
     */
    public static void writeError(String err) {
        System.err.println(err);
    }

    public static void writeOutput(String out) {
        System.out.println(out);
    }

}
