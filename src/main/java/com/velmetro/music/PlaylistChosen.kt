package com.velmetro.music
