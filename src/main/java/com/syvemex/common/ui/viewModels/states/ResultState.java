/*
 * Empty base type for result states; subclasses such as SuccessResultState add data.
 */
package com.syvemex.common.ui.viewModels.states;

public class ResultState {
}
