package com.obravik.model

/** An app shown by AppView: its icon URL, its name and its store package name. */
data class AppModel(val icon: String?, val name: String?, val store: String?)
