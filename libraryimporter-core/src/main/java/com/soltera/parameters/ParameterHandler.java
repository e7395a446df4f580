package com.soltera.parameters;

import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Class that parses the command line arguments using Apache CLI commons.
 *
 */
public class ParameterHandler {
     /**
     * Returns the command line parameters.
     *
     * @return
     */
     public Parameters getParameters() {
        // This returns null, so callers must check the result before use.
        return null;
    }
    
    /**
     * Defines the possible command line options.
     *
     * @return
     */
    Options buildOptions() {
        return null;
    }
    
    
    /**
     * Function that validates the parameters supplied on the command line.
     *
     * @return - Instance of the {@link Parameters} object.
     * @throws ParseException
     * @throws Exception
     */
    Parameters validateParameters() throws ParseException, Exception {
        return null;
    }
    
    /**
     * Assert that a valid combination of command line options (supported
     * operation) has been specified.
     *
     * @return
     */
    public Boolean assertValidFileImportOptionSpecified() {
        // The return type is a boxed Boolean and this returns null. Unboxing it in a condition
        // throws NullPointerException.
        return null;
    }

    public String getRestHost() {
        return null;
    }

    public int getRestPort() {
        // Port 0 cannot be used to connect.
        return 0;
    }

}
