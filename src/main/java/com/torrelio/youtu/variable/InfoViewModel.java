package com.torrelio.youtu.variable;

import androidx.lifecycle.ViewModel;

/**
 * View model of the account screen; the screen talks to the handlers directly.
 */
public class InfoViewModel extends ViewModel {
}
