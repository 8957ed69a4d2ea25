package com.garvalio.archive.adapter

/**
 * State of a paged list, shown by the adapters' footer row.
 */
enum class LoadState { IDLE, LOADING, ERROR, END }
