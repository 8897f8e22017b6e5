package com.torrelio.youtu.variable;

import androidx.lifecycle.ViewModel;

/**
 * View model of the phone-binding screen; the screen talks to BindingHandler directly.
 */
public class ValidateNumberViewModel extends ViewModel {
}
