package com.syvemex.common.ui.viewModels.states;

/**
 * Result state carrying the message of a failed operation.
 */
public class ErrorResultState extends ResultState {
    /**
     * Fixed at construction. onError hands it to its action unchanged.
     */
    private final String message;
    public ErrorResultState(String message)
    {
        this.message = message;
    }

    public final String getMessage() {
        return this.message;
    }
}
