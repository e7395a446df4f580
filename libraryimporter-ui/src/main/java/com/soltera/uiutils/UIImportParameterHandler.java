/*
 * Supplies a fixed Parameters object to code that works through ParameterHandler, and reports the
 * REST host and port from SpacialUtils, read afresh on every call.
 */
package com.soltera.uiutils;

import com.soltera.parameters.ParameterHandler;
import com.soltera.parameters.Parameters;
import com.soltera.utils.SpacialUtils;

public class UIImportParameterHandler extends ParameterHandler {

    private final Parameters parameters;

    public UIImportParameterHandler(Parameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public Parameters getParameters() {
        return this.parameters;
    }
    
    public String getRestHost(){
        return SpacialUtils.getHost();
    }
    
    public int getRestPort(){
        return SpacialUtils.getPort();
    }
}
