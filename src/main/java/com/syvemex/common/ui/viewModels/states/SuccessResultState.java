/*
 * A ResultState holding one value of type T, set once in the constructor and returned by getValue.
 */
package com.syvemex.common.ui.viewModels.states;

public class SuccessResultState<T> extends ResultState {
    private final T value;
    public SuccessResultState(T value)
    {
        this.value = value;
    }

    public final T getValue() {
        return this.value;
    }
}
