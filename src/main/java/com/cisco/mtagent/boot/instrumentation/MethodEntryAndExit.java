package com.cisco.mtagent.boot.instrumentation;

import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.utils.GeneralUtils;

/**
 * The hooks that an instrumented method calls on its entry and exit: each logs
 * the method's name and the stack of its callers.
 */
public class MethodEntryAndExit {

	private final GeneralUtils generalUtils;
	private final Logger logger;

	public MethodEntryAndExit(GeneralUtils generalUtils, Logger logger) {
		this.generalUtils = generalUtils;
		this.logger = logger;
	}

	public void methodEntryControl(String methodName) {
		// Both hooks log a stack that begins at the instrumented method's frame rather than at the
		// hook. The flag is false on entry and true on exit.
		logger.log("Entering " + methodName + "\n" + generalUtils.stackTraceToStringMethodHandler(false));
	}

	public void methodExitControl(String methodName) {
		logger.log("Exiting " + methodName + "\n" + generalUtils.stackTraceToStringMethodHandler(true));
	}
}
