/*
 * Base for pinpad commands: each runs with a Cordova callback, and RegisterError logs an exception
 * and sends its message as that callback's error.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import org.apache.cordova.CallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Command{
    protected static final Logger logger = LoggerFactory.getLogger(Command.class);
    protected void RegisterError(Exception e, CallbackContext callbackContext){logger.error(e.getMessage(), e); callbackContext.error(e.getMessage());}
    public abstract void execute(CallbackContext callbackContext);
}
