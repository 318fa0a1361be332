/*
 * The three repeat modes, named OFF, ALL and ONE.
 */
package com.velmetro.music.service

enum class RepeatMode { OFF, ALL, ONE }
