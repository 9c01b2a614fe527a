/*
 * Keeps one observable string: updateText sets it through setValue, which must run on the main
 * thread, and text exposes it read-only.
 */
package com.zalnovo.yunxi.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

    private val _text = MutableLiveData<String>()
    val text: LiveData<String> = _text

    fun updateText(text: String) {
        _text.value = text
    }
}
