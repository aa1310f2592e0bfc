/*
 * A non-retrying exception for authentication failures whose code defaults to
 * AUTHENTICATION_FAILURE. The code-taking constructors first delegate to the matching two-argument
 * constructor, then overwrite that default. getCode returns the stored field instead of the
 * parent's NON_RETRYING.
 */
package com.obtaren.core;

@SuppressWarnings("WeakerAccess")
public class MsmsAUthenticationFailureException extends MsmsNonRetryingError {
    private EXCEPTION_CODE exceptionCode = EXCEPTION_CODE.AUTHENTICATION_FAILURE;
    public static final String  AUTHENTICATION_FAILURE = "Authentication Failure";
    private static final long serialVersionUID = 1L;

    public MsmsAUthenticationFailureException(String msg, String displayMsg) {
        super(msg, displayMsg);
    }

    public MsmsAUthenticationFailureException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MsmsAUthenticationFailureException(EXCEPTION_CODE code, String msg, String displayMsg) {
        this(msg, displayMsg);
        // The field initializer runs inside the delegated constructor, so this assignment must
        // come after this(...) to take effect.
        exceptionCode = code;
    }
    public MsmsAUthenticationFailureException(EXCEPTION_CODE code, String msg, Throwable cause) {
        this(msg, cause);
        exceptionCode = code;
    }

    @Override
    public EXCEPTION_CODE getCode() {
        return exceptionCode;
    }
}
