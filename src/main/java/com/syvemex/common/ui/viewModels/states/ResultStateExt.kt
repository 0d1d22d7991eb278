package com.syvemex.common.ui.viewModels.states

/**
 * Runs [action] with the value of a successful result; returns the receiver so calls chain.
 */
@Suppress("UNCHECKED_CAST")
inline fun <T> ResultState.onSuccess(action: (T) -> Unit): ResultState {
    if (this is SuccessResultState<*>) {
        // The cast is unchecked. A value of another type fails only where the action uses it as T,
        // not here.
        action(this.value as T)
    }
    return this
}

/**
 * Runs [action] with the message of a failed result; returns the receiver so calls chain.
 */
inline fun ResultState.onError(action: (String) -> Unit): ResultState {
    if (this is ErrorResultState) {
        action(this.message)
    }
    return this
}
