package com.syvemex.common.ui;

/**
 * Holds a value delivered through LiveData as a one-shot event: getContentIfNotHandled hands it
 * out once, peekContent reads it without consuming it.
 */
public class EventWrapper<T> {
    private final T content;
    private boolean hasBeenHandled = false;

    public EventWrapper(T content) {
        this.content = content;
    }

    public T getContentIfNotHandled() {
        if (hasBeenHandled) {
            return null;
        }
        // The event is marked before it is returned, so any later call gets null, even one from
        // another observer.
        hasBeenHandled = true;
        return content;
    }

    public T peekContent() {
        return content;
    }
}
